/*
 * A public facade that reads record counts, overall or for one device, from the local database's
 * data DAO. It also gets or sets the upload listener on the DataUploader singleton.
 */
package com.brirotro.sdk.open.repository;

import androidx.annotation.Keep;

import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.upload.DataUploader;

@Keep
public class UploadViewer {

    public long getRemainCount() {
        return DatabaseManager.getInstance().getDataDAO().getCount();
    }

    public long getRemainCount(String deviceId) {
        return DatabaseManager.getInstance().getDataDAO().getCount(deviceId);
    }

    public UploadListener getListener() {
        return DataUploader.getInstance().listener;
    }

    public void setListener(UploadListener listener) {
        DataUploader.getInstance().setListener(listener);
    }
}
