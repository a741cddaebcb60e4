/*
 * Checks under Robolectric that write calls land in a single log file under the app's files
 * directory. That file opens with a header starting "model=", while print calls stay out of it.
 * The line reaches the file some time after the call returns, so the test polls the file before
 * asserting.
 */
package com.brirotro.sdk.common.utils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VitalLogTest {

    @Test
    public void writtenLinesReachTheLogFileBehindTheDeviceHeaderAndPrintedOnesDoNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VitalLog.init(app);
        LogUtils.allowWriteToFile(true);
        VitalLog.printD("only on logcat");
        VitalLog.writeW("tag", "patch lost");

        File dir = new File(app.getFilesDir(), "vitalsdk/logs");
        String text = "";
        // Polls at most 200 times with 10 ms sleeps, about two seconds, stopping as soon as the
        // written line shows up.
        for (int i = 0; i < 200 && !text.contains("patch lost"); i++) {
            Thread.sleep(10);
            File[] files = dir.listFiles();
            // Reads only the first file found, which the next assertion requires to be the only
            // one.
            text = files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        }
        assertEquals(1, dir.listFiles().length);
        // The name must be "log_" followed by exactly ten digits.
        assertTrue(dir.listFiles()[0].getName().matches("log_\\d{10}\\.txt"));
        assertTrue(text, text.startsWith("model="));
        // A warning is written as " W/" plus tag, a colon and the message, ending in a newline.
        assertTrue(text, text.contains(" W/tag: patch lost\n"));
        assertTrue(text, !text.contains("only on logcat"));
    }
}
