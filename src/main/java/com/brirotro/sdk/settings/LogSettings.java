package com.brirotro.sdk.settings;

/**
 * Whether the SDK sends its event logs to the cloud log store.
 */
public class LogSettings {
    public static boolean uploadEnabled = true;

    public static boolean isUploadEnabled() {
        return uploadEnabled;
    }
}
