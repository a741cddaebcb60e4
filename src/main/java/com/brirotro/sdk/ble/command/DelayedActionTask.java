/*
 * Posted by BpmDeviceSession.onDataProcessed 800 ms after a time-sync or status write, so the next
 * queued action starts on the handler's thread.
 */
package com.brirotro.sdk.ble.command;

// Runs the session's next queued action.
public class DelayedActionTask implements Runnable {
  public final BpmDeviceSession session;
  public DelayedActionTask(BpmDeviceSession session) {
    this.session=session;
  }

  @Override
  public void run() {
    // The next action is taken first and then dispatched; if it is null, handleAction logs it and
    // does nothing.
    BpmDeviceSession.dispatchAction(session, BpmDeviceSession.nextActionOf(session));
  }
}
