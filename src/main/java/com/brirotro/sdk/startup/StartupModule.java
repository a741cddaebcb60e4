package com.brirotro.sdk.startup;

import android.content.Context;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.upload.DataUploader;
import com.brirotro.sdk.upload.LogUploader;
import com.brirotro.sdk.upload.SubjectUploader;

/**
 * Last step of VitalClient.init: hands the context to the uploaders of stored vital data, logs and
 * cloud events, and starts them when the builder allows uploading to the cloud.
 */
public class StartupModule {
    private static final StartupModule INSTANCE = new StartupModule();

    public static StartupModule getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        VitalClient.Builder builder = VitalClient.getInstance().getBuilder();
        DataUploader.getInstance().initialize(context, builder.uploadStrategy);
        LogUploader.getInstance().initialize(context, builder.uploadStrategy);
        SubjectUploader.getInstance().init(context);
        if (builder.isAllowUploadDataToCloud()) {
            DataUploader.getInstance().start();
            LogUploader.getInstance().start();
            SubjectUploader.getInstance().start();
        }
    }
}
