/*
 * Callback a sync task uses to report progress and final success or failure.
 */
package com.brirotro.sdk.sync2;

public interface SyncCallback {
    void onFailed();
    void onSuccess();
    void onProgress(int progress);
}
