/*
 * A thin facade over the database and upload singletons that counts stored data rows, queues rows
 * for saving, and reads or replaces the upload listener, all by delegation. It holds no state of
 * its own, so every instance acts on the same shared objects.
 */
package com.brirotro.sdk.repository;

import androidx.annotation.Keep;

import com.brirotro.sdk.open.repository.UploadListener;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.upload.DataUploader;

@Keep
public class Uploader {

    public static final String key_urlDataEvent = "key_urlDataEvent";
    public static final String key_urlGetToken = "key_urlGetToken";
    public static final String key_urlConnectEvent = "key_urlConnectEvent";
    public static final String key_urlRegisterSubject = "key_urlRegisterSubject";
    public static final String key_urlBindSubject = "key_urlBindSubject";

    public long getRemainCount() {
        return DatabaseManager.getInstance().getDataDAO().getCount();
    }

    /**
     * Passes mac to the data DAO's count overload.
     */
    public long getRemainCount(String mac) {
        return DatabaseManager.getInstance().getDataDAO().getCount(mac);
    }

    public UploadListener getListener() {
        return DataUploader.getInstance().getListener();
    }

    public void postDataSaveEvent(VitalData... data) {
        // Rows are saved only when the client builder allows database writes; otherwise they are
        // dropped without notice.
        DatabaseManager.postDataSaveEvent(data);
    }

    /**
     * 设置上传服务的接口回调
     *
     * @param listener UploadListener
     */
    public void setListener(UploadListener listener) {
        DataUploader.getInstance().setListener(listener);
    }
}
