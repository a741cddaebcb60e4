/*
 * Checks that lines printed and logged through the log tool end up in today's log file under the
 * storage root. This holds once external storage is mounted and both storage permissions are
 * granted.
 */
package com.brirotro.sdk.log3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.timeout.StoragePaths;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogToolTest {

  @Test
  public void printedLinesGoToTodaysFileOnceStorageIsGranted() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AppExecutor.init(app);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE);
    LogTool.initLogging();
    LogTool.logPrint("Sync", "sync started");
    LogTool.logError("Sync", "sync failed");

    File file = new File(StoragePaths.rootDir() + "Log", LogTool.INSTANCE.getLogFileName());
    String text = "";
    // Polls up to 50 times every 100 ms, about 5 seconds, since the lines may reach the file after
    // the calls return.
    for (int i = 0; i < 50 && !text.contains("sync failed"); i++) {
      Thread.sleep(100);
      text = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
    LogTool.stopLogging();
    // Each line starts with its level letter, P for printed and E for errors, and the tag sits in
    // brackets padded with spaces.
    assertTrue(text, text.contains("P    [") && text.contains("[Sync                ]    sync started"));
    assertTrue(text, text.contains("E    [") && text.contains("sync failed"));
  }
}
