/*
 * Callback for finished uploads and for changes in the total data and ECG counts.
 */
package com.brirotro.sdk.open.repository;

public interface UploadListener {

    void onUpload(String deviceId, long dateTime, long uploadDuration, long dataSize);

    void onTotalDataCountChange(long totalDataCount, long totalEcgCount);

    @Deprecated
    default void onUpload(String deviceId, long dateTime) {
    }
}
