package com.ralvenex.myco.supervision;

/**
 * Receives supervision callbacks. A client subclasses it (with a public no-arg constructor) and
 * names the subclass in the manifest meta-data read by {@link SupervisionMonitorService}.
 */
public class SupervisionListener {

  /**
   * Called when the supervisor starts supervising this app.
   */
  public void onSupervisionStarted() {
  }
}
