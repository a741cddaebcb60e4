package com.brirotro.sdk.upload;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.cloud.CloudClient;
import com.brirotro.sdk.cloud2.RtsUploader;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.repository.model.EventData;
import com.brirotro.sdk.schedulers.Schedulers;

import java.util.Collections;

/**
 * Sends each live sample to the cloud's real-time stream when the builder allows RTS upload; a
 * failed upload is logged and the sample dropped (the local store keeps its own copy).
 */
public class SampleRecorder {
    private static final SampleRecorder INSTANCE = new SampleRecorder();

    public static SampleRecorder getInstance() {
        return INSTANCE;
    }

    public void record(SampleData sample) {
        VitalClient.Builder builder = VitalClient.getInstance().getBuilder();
        if (builder == null || !builder.isAllowUploadRTSDataToCloud()) {
            return;
        }
        long time = sample.getTime() == null ? System.currentTimeMillis() : sample.getTime();
        EventData event = new EventData("RTS", sample.deviceName, sample, time);
        String projectId = builder.getExtra(VitalClient.Builder.Key.projectId);
        CloudClient.getInstance().uploadEvents(RtsUploader.getStoredToken(), projectId, Collections.singletonList(event))
                .subscribeOn(Schedulers.io())
                .subscribe(reply -> { }, error -> LogUtils.w("RTS upload failed: " + error.getMessage()));
    }
}
