/*
 * Gson model of one firmware update record. Its primary_download value is the id that
 * FWUpdateApi.downloadUpdate takes.
 */
package com.quasanix.android.fw_update.api;

import com.google.gson.annotations.SerializedName;

public class UpdateDownloadResponse {
    @SerializedName("id")
    private String id;

    @SerializedName("primary_download")
    private String downloadId;

    @SerializedName("state")
    private String state;

    public String getDownloadId() {
        return downloadId;
    }

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }
}
