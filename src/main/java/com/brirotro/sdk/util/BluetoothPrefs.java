/*
 * Stores and reads one equipment synchronization time string in the private "bluetooth"
 * SharedPreferences file; getSyncTime returns "" until a value is saved, and saveSyncTime returns
 * the success flag of a synchronous commit.
 */
package com.brirotro.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class BluetoothPrefs {

    public static final String PREFS_NAME = "bluetooth";

    public static String getSyncTime(Context context) {
        return getPrefs(context).getString("equipment_synchronization_time", "");
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean saveSyncTime(Context context, String time) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        return edit.putString("equipment_synchronization_time", time).commit();
    }

}
