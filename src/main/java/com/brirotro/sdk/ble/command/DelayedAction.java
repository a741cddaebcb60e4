/*
 * Runnable posted with a delay that fetches the owning DeviceSession's next queued action and
 * handles it.
 */
package com.brirotro.sdk.ble.command;

public class DelayedAction implements Runnable {

  public final DeviceSession owner;

  public DelayedAction(DeviceSession owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    DeviceSession session = this.owner;
    DeviceSession.dispatchAction(session, DeviceSession.nextActionOf(session));
  }
}
