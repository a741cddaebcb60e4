/*
 * Runs the patch SDK's cloud uploaders end to end. Each test starts VitalClient with cloud upload
 * on under a fresh project id, so CloudClient.stored(project, call) lists only that test's
 * requests, by call name. Samples enter the local database through SampleStorer,
 * StartupModule.init starts the uploaders, and await polls until the database or the stored
 * requests reach the expected state. The tests cover live and stored samples with logs, a token
 * the cloud never issued, subject registration with connect events, and a subject the cloud keeps
 * refusing.
 */
package com.brirotro.sdk.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.cloud2.CloudClient;
import com.brirotro.sdk.cloud2.RtsUploader;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.event.store.ConnectEventStore;
import com.brirotro.sdk.logging2.LogEventHelper;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.open.manager.SubjectManagerInternal;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.sample2.SampleStorer;
import com.brirotro.sdk.startup.StartupModule;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.Observable;

/** The patch SDK's uploaders, started as the SDK starts them with uploading on, against the vendor cloud's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

    final Application app = RuntimeEnvironment.getApplication();
    final Device patch = new Device("AA:BB:CC:DD:EE:51", "ECGRec_202/C000051", -50);
    String project;

    @Before
    public void startTheSdkWithUploadingOn() {
        // Destroyed first, so state from an earlier init does not carry over.
        VitalClient.getInstance().destroy();
        VitalClient.getInstance().init(app);
        // nanoTime makes the project id new for each test, which keeps each test's stored cloud
        // calls apart.
        project = "ward-" + System.nanoTime();
        VitalClient.getInstance().setDataToCloudEnable(true).putExtra("projectId", project);
        patch.setModel(DeviceModel.VV330_1);
    }

    /**
     * Stops all three uploaders, turns uploading off and releases the patch, so the next test
     * starts from the same state.
     */
    @After
    public void stop() {
        DataUploader.getInstance().stop();
        LogUploader.getInstance().stop();
        SubjectUploader.getInstance().stop();
        VitalClient.getInstance().setDataToCloudEnable(false).getBuilder().allowUploadRTSDataToCloud(false);
        DeviceHub.getInstance().releaseDevice(patch);
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    /**
     * Polls up to 150 times, each round advancing the main looper by 100 ms and sleeping 100 ms of
     * real time, so about 15 s at most. On timeout it simply returns, and the assertions that
     * follow fail.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** A live sample of the patch, as the sample chain's last step stores it. */
    void storeSample() throws InterruptedException {
        SampleData sample = new SampleData();
        sample.setDeviceID(patch.getId());
        sample.setDeviceName(patch.getName());
        sample.setDeviceModel(DeviceModel.VV330_1);
        sample.setTime(System.currentTimeMillis());
        new SampleStorer(patch).storeSample(sample);
        // Storing is asynchronous, so this waits until the sample's row is counted.
        await(() -> DatabaseManager.getInstance().getDataDAO().getCount() == 1);
    }

    List<String> stored(String call) {
        return CloudClient.stored(project, call);
    }

    @Test
    public void aLiveSampleGoesUpAtOnceAndStoredSamplesAndLogsOnceTheUploadersRun() throws Exception {
        // With real-time data allowed, the live sample is sent at once, before any uploader runs.
        VitalClient.getInstance().getBuilder().allowUploadRTSDataToCloud(true);
        storeSample();
        LogEventHelper.postEvent(patch, "patchStatus");
        await(() -> DatabaseManager.getInstance().getLogEventDAO().getCount() == 1 && !stored("uploadDataEvents").isEmpty());
        assertTrue(stored("uploadDataEvents").get(0).contains("\"type\":\"RTS\""));

        // Starts the uploaders, which send the stored sample and the log and then remove both from
        // the database.
        StartupModule.getInstance().init(app);
        // delivered batches leave the device
        await(() -> DatabaseManager.getInstance().getDataDAO().getCount() == 0
                && DatabaseManager.getInstance().getLogEventDAO().getCount() == 0);
        // Two data uploads: the live RTS one, then the batch carrying the stored sample.
        assertEquals(2, stored("uploadDataEvents").size());
        assertTrue(stored("uploadDataEvents").get(1).contains("\"deviceId\":\"AA:BB:CC:DD:EE:51\""));
        assertTrue(stored("uploadSystemEvents").get(0).contains("\"eventType\":\"patchStatus\""));
    }

    @Test
    public void samplesSentWithATokenTheCloudDidNotIssueStayUntilANewTokenCarriesThem() throws Exception {
        // A token the cloud never issued is stored before anything is sent.
        RtsUploader.storeToken("forged");
        storeSample();

        StartupModule.getInstance().init(app);
        // Waits until the uploader has replaced that token; at that point the sample is still held
        // and nothing has reached the cloud.
        await(() -> !"forged".equals(RtsUploader.getStoredToken()));
        assertEquals(1, DatabaseManager.getInstance().getDataDAO().getCount());
        assertTrue(stored("uploadDataEvents").isEmpty());

        // With the new token the sample goes up once and then leaves the database.
        await(() -> DatabaseManager.getInstance().getDataDAO().getCount() == 0);
        assertEquals(1, stored("uploadDataEvents").size());
    }

    @Test
    public void aRegisteredSubjectAndAPatchConnectionAsTheWatchDogRecordsItReachTheCloud() throws Exception {
        StringBuilder registered = new StringBuilder();
        new SubjectManagerInternal().register(project, "subject-1", new Callback() {
            @Override public void onComplete(Map<String, Object> data) { registered.append("registered"); }
            @Override public void onError(int code, String msg) { registered.append(code).append(msg); }
        });
        // A connect record in ConnectEventStore and a Connect sensor event in the database, both
        // waiting for upload.
        ConnectEventStore.saveConnectEvent(project, patch.getName(),
                new ConnectEvent(patch.getName(), "VV330", 0, null, null, System.currentTimeMillis()));
        DatabaseManager.postCloudEventSave(new CloudEvent().setType("sensorEvent").setSensorId(patch.getName())
                .setSubtype("Connect").setSubjectId("subject-1").setRecordTime(System.currentTimeMillis()));

        // Done once registration has answered, no connect key is pending and no cloud event is
        // left in the queue.
        await(() -> registered.length() > 0 && ConnectEventStore.getPendingUploadKeys().isEmpty()
                && DatabaseManager.getInstance().getCloudEventDAO().queryOldestCount(10).isEmpty());
        assertEquals("registered", registered.toString());
        // The registerSubject body is the subject id as a JSON string.
        assertEquals(List.of("\"subject-1\""), stored("registerSubject"));
        assertTrue(stored("uploadSensorEvents").get(0).contains("\"subtype\":\"Connect\""));
        assertTrue(stored("connectDevice").get(0).contains("\"deviceType\":\"VV330\""));
    }

    @Test
    public void aSubjectTheCloudKeepsRefusingFailsAfterOneRetryWithAFreshToken() throws Exception {
        SubjectManagerInternal subjects = new SubjectManagerInternal();
        AtomicInteger asked = new AtomicInteger();
        // Replaces the subject API with a client whose uploadSubject always answers code 401, and
        // counts the calls it receives.
        subjects.manager.subjectApi = new com.brirotro.sdk.cloud.CloudClient() {
            @Override
            public Observable<JsonObject> uploadSubject(String token, String projectId, String subjectId) {
                asked.incrementAndGet();
                return Observable.just(JsonParser.parseString("{\"code\":401,\"message\":\"access denied\"}").getAsJsonObject());
            }
        };
        StringBuilder registered = new StringBuilder();
        subjects.register(project, "subject-1", new Callback() {
            @Override public void onComplete(Map<String, Object> data) { registered.append("registered"); }
            @Override public void onError(int code, String msg) { registered.append(code).append(msg); }
        });

        await(() -> registered.length() > 0);
        assertEquals("401access denied", registered.toString());
        // Two calls: the first and one retry with a fresh token, after which the 401 and its
        // message reach onError.
        assertEquals(2, asked.get());
    }
}
