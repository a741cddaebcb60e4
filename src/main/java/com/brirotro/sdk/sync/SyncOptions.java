/*
 * Sync settings: timeoutMs defaults to 600000 ms (ten minutes), stopOnFailure to false.
 */
package com.brirotro.sdk.sync;

public class SyncOptions {

    public long timeoutMs = 10 * 60 * 1000;
    public SyncCallback callback;
    public SyncDataListener listener;
    public boolean stopOnFailure;
}
