package com.ellelor.communication.cloud.http;

import android.os.Environment;

/**
 * Where the library keeps its downloads.
 */
final class LocalStorage {

    private LocalStorage() {
    }

    static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
