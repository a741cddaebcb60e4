/*
 * Checks that a message posted for a device address is written to that device's own log file. The
 * report folder is pointed at a temporary folder after init.
 */
package com.brirotro.sdk.log4;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportCentreTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** init resolves its log folder "samplevendor/log" against the working directory first. */
  @After
  public void removeInitFolder() {
    new File("samplevendor/log").delete();
    new File("samplevendor").delete();
  }

  @Test
  public void actionsOfADeviceGoToThatDevicesLogFile() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ReportCentre centre = new ReportCentre();
    centre.init(app, true);
    // init sets its own folder, so the file path is replaced afterwards to make the log land in
    // the temporary folder.
    centre.reportConfig.setFilePath(folder.getRoot().getPath());
    centre.postMessage("AA:BB:CC:DD:EE:42", EventType.Connect_Device, true, "connect", "requested");

    String text = "";
    // The device logger and its file can appear later, so each try looks them up again. The event
    // type is written as "Connect Device", followed by two tabs and the first text.
    for (int i = 0; i < 50 && !text.contains("Connect Device"); i++) {
      Thread.sleep(100);
      FileLogger logger = centre.getDevice("AA:BB:CC:DD:EE:42");
      File file = logger == null ? null : logger.getCurrentFile();
      text = file != null && file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
    assertTrue(text, text.contains("Connect Device\t\tconnect"));
  }
}
