package com.brirotro.sdk.ble.command;

/**
 * Runs the next queued action of its handler.
 */
public class DelayedTask implements Runnable {

    public final BleCommandHandler owner;

    public DelayedTask(BleCommandHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A null next action is logged as a warning by handleAction.
        BleCommandHandler.dispatchAction(owner, BleCommandHandler.nextActionOf(owner));
    }
}
