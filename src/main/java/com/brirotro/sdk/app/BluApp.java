package com.brirotro.sdk.app;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Application state as the SDK sees it.
 */
public class BluApp {

    /** Whether no activity of this process is in the foreground. */
    public static boolean isInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
