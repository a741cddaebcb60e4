/*
 * Tests the log uploader end to end against the log client's stored groups. setUp gives each test
 * fresh database and fail log singletons, a device MAC address and a fixed source name. One test
 * sends a feedback event and inspects the JSON group that was stored. The other uploads an empty
 * detail, expects failure and looks for a fail log carrying its time. Outcome turns the
 * asynchronous callback into a blocking wait.
 */
package com.brirotro.sdk.log2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.database.DaoManager;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.faillog.FailLogDetail;
import com.brirotro.sdk.faillog.FailLogInfo;
import com.brirotro.sdk.faillog.FailLogManager;
import com.brirotro.sdk.logclient.LogClient;
import com.brirotro.sdk.timeout.AppExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {

    static class Outcome implements LogCallback {
        final CountDownLatch done = new CountDownLatch(1);
        boolean sent;

        @Override
        public void onSuccess() {
            sent = true;
            done.countDown();
        }

        @Override
        public void onFailed() {
            done.countDown();
        }

        /**
         * Fails the test if neither callback arrives within 10 seconds; otherwise reports whether
         * onSuccess was the one called.
         */
        boolean await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return sent;
        }
    }

    @Before
    public void setUp() {
        AppExecutor.init(RuntimeEnvironment.getApplication());
        // Clearing the shared instances keeps state from an earlier test out of this one.
        DaoManager.instance = null;
        FailLogManager.instance = null;
        DeviceManager.getCurrentDevice().getConfig().macAddress = "AA:BB:00:11:22:33";
        // a known source, so that no public address is fetched
        LogUploader.localIp = "gateway-under-test";
    }

    @Test
    public void feedbackReachesTheCloudLogStoreWithItsSourceAndFields() throws Exception {
        // The store may already hold groups from other tests, so the count is taken first and
        // exactly one more is expected.
        int before = LogClient.stored(LogUploader.PROJECT, LogUploader.LOG_STORE).size();
        Outcome outcome = new Outcome();

        EventLogger.logFeedback(LogKeys.CANNOT_CHARGE, "since monday", outcome);

        assertTrue(outcome.await());
        List<String> stored = LogClient.stored(LogUploader.PROJECT, LogUploader.LOG_STORE);
        assertEquals(before + 1, stored.size());
        JSONObject group = new JSONObject(stored.get(stored.size() - 1));
        assertEquals("gateway-under-test", group.getString("__source__"));
        // The group holds its entries under __logs__; the first is the feedback entry with its
        // type, extra text and the app's package name.
        JSONObject item = group.getJSONArray("__logs__").getJSONObject(0);
        assertEquals(LogKeys.FEEDBACK, item.getString(LogKeys.LOG_TYPE));
        assertEquals(LogKeys.CANNOT_CHARGE, item.getString(LogKeys.FEEDBACK_TYPE));
        assertEquals("since monday", item.getString(LogKeys.FEEDBACK_EXTRA));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), item.getString(LogKeys.APP_NAME));
    }

    @Test
    public void aRefusedGroupIsKeptAsAFailLogUnderItsTime() throws Exception {
        FailLogDetail empty = new FailLogDetail();
        empty.setTime(123456789L);
        Outcome outcome = new Outcome();

        LogUploader.doUpload(empty, outcome);

        assertFalse(outcome.await());
        boolean kept = false;
        for (FailLogInfo info : FailLogManager.getInstance().getAllFailLogs()) {
            // Any fail log whose time string equals the detail's time, 123456789 written out in
            // decimal, counts.
            kept |= "123456789".equals(info.getTime());
        }
        assertTrue(kept);
    }
}
