/*
 * Plants a recording logger into the log dispatcher under a name and checks which calls reach it
 * by level. Recorder keeps each line prefixed by its level letter and, for errors with a
 * throwable, appends the throwable's message. uproot removes the logger by the same name.
 */
package com.brirotro.sdk.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

  /** Records what Logs hands it, as FileLogger would write it. */
  static class Recorder implements Logger {
    final List<String> lines = new ArrayList<>();
    LogLevel.Level level;

    Recorder(LogLevel.Level level) {
      this.level = level;
    }

    @Override public void close() {}
    @Override public void setConfig(LogLevel.Level l) { level = l; }
    @Override public LogLevel.Level getConfig() { return level; }
    @Override public void logDebug(String tag, String msg) { lines.add("D " + msg); }
    @Override public void logVerbose(String tag, String msg) { lines.add("V " + msg); }
    @Override public void logWarn(String tag, String msg) { lines.add("W " + msg); }
    @Override public void logError(String tag, String msg) { lines.add("E " + msg); }
    @Override public void logInfo(String tag, String msg) { lines.add("I " + msg); }
    @Override public void logInfo(String tag, Throwable t, String msg) { lines.add("I " + msg); }
    @Override public void logVerbose(String tag, Throwable t, String msg) { lines.add("V " + msg); }
    @Override public void logError(String tag, Throwable t, String msg) { lines.add("E " + msg + ": " + t.getMessage()); }
    @Override public void logWarn(String tag, Throwable t, String msg) { lines.add("W " + msg); }
    @Override public void logDebug(String tag, Throwable t, String msg) { lines.add("D " + msg); }
  }

  @Test
  public void plantedLoggerGetsItsLevelAndAboveUntilUprooted() {
    Recorder recorder = new Recorder(LogLevel.Level.W);
    Logs.LogDispatcher.plant("Test.Recorder", recorder);
    try {
      // With level W, info and debug are filtered out; debug is given a supplier instead of a
      // ready string.
      Logs.LogDispatcher.info("LogsTest", "dropped");
      Logs.LogDispatcher.debug("LogsTest", () -> "dropped too");
      // The format arguments are applied before the line reaches the logger: "%d%%" with 9 gives
      // "9%".
      Logs.LogDispatcher.warn("LogsTest", "low battery %d%%", 9);
      Logs.LogDispatcher.error("LogsTest", new IllegalStateException("gatt 133"), "link lost");
    } finally {
      Logs.LogDispatcher.uproot("Test.Recorder");
    }
    // After uproot the recorder is no longer called, so this error is not in its lines.
    Logs.LogDispatcher.error("LogsTest", "after uproot");

    assertEquals(Arrays.asList("W low battery 9%", "E link lost: gatt 133"), recorder.lines);
  }
}
