/*
 * Progress and outcome callbacks for a sync: start, progress value, success, failure.
 */
package com.brirotro.sdk.sync;

public interface SyncCallback {

    void onStart();

    void onProgress(int progress);

    void onSuccess();

    void onFailed();
}
