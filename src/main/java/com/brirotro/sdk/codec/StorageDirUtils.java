/*
 * Resolves a directory path for files. resolveStorageDir uses a caller-given path when it exists
 * or can be created as a directory. Otherwise it falls back to getStorageDir, which uses external
 * storage when mounted and the app's internal files directory when not.
 */
package com.brirotro.sdk.codec;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class StorageDirUtils {

    /**
     * The result ends with a separator: a root of "/storage/x" and "logs" give "/storage/x/logs/".
     * Any exception returns an empty string.
     */
    public static String getStorageDir(Context context, String fileDirName) {
        try {
            boolean isMounted = Environment.getExternalStorageState().equals(Environment
                    .MEDIA_MOUNTED);
            StringBuffer lvFilePath = new StringBuffer();
            if (isMounted) {
                lvFilePath.append(Environment.getExternalStorageDirectory().getPath());
                lvFilePath.append(File.separator);
            } else {
                File filesDir = context.getFilesDir();
                lvFilePath.append(filesDir.getAbsolutePath());
                lvFilePath.append(File.separator);
            }
            lvFilePath.append(fileDirName + File.separator);

            String lvFilePathString = lvFilePath.toString();
            File dir = new File(lvFilePathString);
            if (!dir.exists()) {
                dir.mkdirs();

                System.err.println("sky-test,create file path >>" + lvFilePathString);
            }
            return lvFilePathString;
        } catch (Exception e) {
            return "";
        }
    }

    public static String resolveStorageDir(String value, String fileDirName, Context context) {
        if (value == null || TextUtils.isEmpty(value)) {
            return getStorageDir(context, fileDirName);
        }
        File dir = new File(value);
        try {
            dir.mkdirs();
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.toString();
        }
        // A path that is still not a directory after mkdirs, such as an existing file, falls back
        // to the default location. Unlike getStorageDir, the returned path has no trailing
        // separator.
        if (!dir.exists() || !dir.isDirectory()) {
            return getStorageDir(context, fileDirName);
        }
        dir.getAbsolutePath();
        return dir.getAbsolutePath();
    }
}
