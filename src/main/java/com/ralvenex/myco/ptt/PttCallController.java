/*
 * Asks the dialer's PTT service to take or release the talk session, using an explicit service
 * intent whose action is prefixed with the dialer package picked from the Android major release.
 */
package com.ralvenex.myco.ptt;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.Objects;

public final class PttCallController {
    private static final String LOG_TAG = "PttCallController";

    static final String COMPONENT_SERVICE_CLASS = "com.ralvenex.myco.ptt.PttCallService";

    static final String ACTION_TAKE_SESSION = ".action.PTT_TAKE_SESSION";

    static final String ACTION_RELEASE_SESSION = ".action.PTT_RELEASE_SESSION";

    private PttCallController() {
    }

    /**
     * Picks the dialer by major Android release: 12 and later use com.ralvenex.myco.dialer. A release
     * whose first part is not a number throws NumberFormatException.
     */
    private static String getDialerPackage() {
        String androidVersion = Build.VERSION.RELEASE;
        // Release strings such as "8.1.0" carry minor parts; only the major version counts.
        int version = Integer.parseInt(androidVersion.split("\\.")[0]);
        if (version >= 12) {
            return "com.ralvenex.myco.dialer";
        } else {
            return "com.android.dialer";
        }
    }

    @RequiresPermission(Manifest.permission.CALL_PHONE)
    public static void startTalking(@NonNull Context context, boolean on) {
        // The same package is both the action prefix and the component package; on Android 13 with
        // on true the action becomes com.ralvenex.myco.dialer.action.PTT_TAKE_SESSION.
        String appName = getDialerPackage();

        final String action;
        if (on) {
            action = appName + ACTION_TAKE_SESSION;
        } else {
            action = appName + ACTION_RELEASE_SESSION;
        }

        final Intent intent = new Intent(action);
        // Explicit component: the service class name is the same under both dialer packages.
        intent.setClassName(appName, COMPONENT_SERVICE_CLASS);
        final ComponentName componentName = context.startService(intent);

        // startService returns null when no matching service exists; this is only logged and the
        // caller is not told.
        if (null == componentName) {
            Log.w(LOG_TAG, "Dialer service not found: " + Objects.toString(intent.getComponent()));
        }
    }

}
