/*
 * Checks FileLogger while it is planted in the Logs dispatcher under the name Gateway.File. Lines
 * at or above its level go to one file per serial whose name starts with gateway_ and the serial.
 * When the logger starts, log files of earlier days are zipped by serial and date. Each test
 * writes into a JUnit temporary folder, and the logger is uprooted after every test so it does not
 * stay planted for later ones.
 */
package com.brirotro.sdk.filelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.log.LogLevel;
import com.brirotro.sdk.log.Logs;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void uproot() {
    Logs.LogDispatcher.uproot("Gateway.File");
  }

  /**
   * This helper logs one line each at info, warn and error (the last with an exception), uproots
   * the logger, expects exactly one file, and returns its text.
   */
  private String plantAndLog(LogLevel.Level level) throws Exception {
    Logs.LogDispatcher.plant("Gateway.File", new FileLogger("SN1", folder.getRoot().getPath(), level));
    Logs.LogDispatcher.info("Tag", "info line");
    Logs.LogDispatcher.warn("Tag", "warn line");
    Logs.LogDispatcher.error("Tag", new IllegalStateException("boom"), "failed");
    Logs.LogDispatcher.uproot("Gateway.File");
    File[] files = folder.getRoot().listFiles();
    assertEquals(1, files.length);
    assertTrue(files[0].getName().startsWith("gateway_SN1_"));
    return new String(Files.readAllBytes(files[0].toPath()));
  }

  @Test
  public void plantedLoggerWritesEachLevelToTheSerialsDailyFile() throws Exception {
    // Level V lets all three lines through, each written as its level letter, the tag, a colon and
    // the message, with the exception's message written as well.
    String text = plantAndLog(LogLevel.Level.V);
    assertTrue(text, text.contains("I/Tag: info line"));
    assertTrue(text, text.contains("W/Tag: warn line"));
    assertTrue(text, text.contains("E/Tag: failed"));
    assertTrue(text, text.contains("boom"));
  }

  @Test
  public void linesBelowTheLoggersLevelAreDropped() throws Exception {
    // Level W drops the info line and keeps the warn line.
    String text = plantAndLog(LogLevel.Level.W);
    assertFalse(text, text.contains("info line"));
    assertTrue(text, text.contains("W/Tag: warn line"));
  }

  @Test
  public void logsOfEarlierDaysAreZippedByDateWhenTheLoggerStarts() throws Exception {
    File root = folder.getRoot();
    // The earlier logs are named gateway_, the serial, the date and a number. Their zips are
    // expected as gateway_, the serial and the date, and the SN2 file is expected to be zipped
    // too, even though the logger's serial is SN1.
    new File(root, "gateway_SN1_2020-1-1_18262.log").createNewFile();
    new File(root, "gateway_SN2_2020-1-1_18262.log").createNewFile();
    Logs.LogDispatcher.plant("Gateway.File", new FileLogger("SN1", root.getPath(), LogLevel.Level.V));
    File zip = new File(root, "gateway_SN1_2020-1-1.zip");
    // The zip appears asynchronously, so the test polls up to 200 times 10 ms and then waits 100
    // ms more for the second zip and the deletion of the old log.
    for (int i = 0; i < 200 && !zip.exists(); i++) Thread.sleep(10);
    Thread.sleep(100);
    assertTrue(zip.exists());
    assertTrue(new File(root, "gateway_SN2_2020-1-1.zip").exists());
    assertFalse(new File(root, "gateway_SN1_2020-1-1_18262.log").exists());
    // Exactly one SN1 .log is expected to remain, today's file.
    String[] todays = root.list((dir, name) -> name.startsWith("gateway_SN1_") && name.endsWith(".log"));
    assertEquals(1, todays.length);
  }
}
