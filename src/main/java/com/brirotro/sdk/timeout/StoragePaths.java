package com.brirotro.sdk.timeout;

/**
 * Where the SDK keeps its files.
 */
public class StoragePaths {

    /** The app's external files directory, with a trailing slash. */
    public static String rootDir() {
        return AppExecutor.getContext().getExternalFilesDir(null) + "/";
    }
}
