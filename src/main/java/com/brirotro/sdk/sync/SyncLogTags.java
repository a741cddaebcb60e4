/*
 * Holds the log tag that sync tasks such as ActivityCountTask write under.
 */
package com.brirotro.sdk.sync;

public class SyncLogTags {

    public static final String LOG_TAG = "SYNC_ALL_PROGRESS_LOG";
}
