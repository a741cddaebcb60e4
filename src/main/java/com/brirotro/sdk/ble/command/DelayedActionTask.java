package com.brirotro.sdk.ble.command;

// Runs the session's next queued action.
public class DelayedActionTask implements Runnable {
  public final BpmDeviceSession device;
  public DelayedActionTask(BpmDeviceSession session) {
    this.device=session;
  }

  @Override
  public void run() {
    BpmDeviceSession.dispatchAction(device, BpmDeviceSession.getCurrentAction(device));
  }
}
