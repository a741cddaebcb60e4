/*
 * Base for sync stages, holding a progress value plus a listener and callback; subclasses override
 * start, which does nothing here, to drive their work.
 */
package com.brirotro.sdk.sync2;

import com.brirotro.sdk.sync.SyncDataListener;

public abstract class BaseTask {

    public int progress;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public SyncDataListener listener;
    public SyncCallback callback;

    public void setListener(SyncDataListener callback) {
        this.listener = callback;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    public void start() {
    }

    /**
     * Clears both references but leaves progress as it was.
     */
    public void reset() {
        this.callback = null;
        this.listener = null;
    }
}
