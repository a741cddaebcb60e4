/*
 * Shared constants: the log tag, the log file name, and the firmware directory under the storage
 * root.
 */
package com.brirotro.sdk.reboot;

public class RebootConfig {
    public static final String TAG = "DEVICE_REBOOT_LOG";
    public static final String LOG_FILE_NAME = "device_reboot_log.txt";
    public static final String FIRMWARE_DIR = com.brirotro.sdk.timeout.StoragePaths.rootDir() + "firmware";
}
