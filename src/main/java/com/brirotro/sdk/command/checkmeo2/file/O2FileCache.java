package com.brirotro.sdk.command.checkmeo2.file;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The history files read from each oximeter, by device id and file name, kept until a sync has been
 * handed on. The files are named by their start time.
 */
public class O2FileCache {

    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    private static final Map<String, Map<String, byte[]>> files = new ConcurrentHashMap<>();

    public static synchronized void put(String deviceId, String fileName, byte[] data) {
        Map<String, byte[]> deviceFiles = files.get(deviceId);
        if (deviceFiles == null) {
            deviceFiles = new LinkedHashMap<>();
            files.put(deviceId, deviceFiles);
        }
        deviceFiles.put(fileName, data);
    }

    public static synchronized Map<String, byte[]> getFiles(String deviceId) {
        Map<String, byte[]> deviceFiles = files.get(deviceId);
        return deviceFiles == null ? new LinkedHashMap<>() : new LinkedHashMap<>(deviceFiles);
    }

    public static void clearCache(String deviceId) {
        files.remove(deviceId);
    }
}
