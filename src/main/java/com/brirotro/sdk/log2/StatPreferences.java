/*
 * Lazily created singleton over the preferences file named by PREFS_NAME that stores one value,
 * the last IP string; getInstance binds the first instance to the context from AppExecutor, and
 * later calls return that same object.
 */
package com.brirotro.sdk.log2;

import android.content.Context;

import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.base.BasePreferences;

public class StatPreferences extends BasePreferences {

    public static final String PREFS_NAME = "LOG_STAT_PARAS";

    public static StatPreferences instance = null;

    /**
     * init must run before any get or set, and getInstance does that for the instance it creates.
     */
    public static final StatPreferences getInstance() {
        if (instance == null) {
            instance = new StatPreferences();
            instance.init(AppExecutor.getContext());
        }
        return instance;
    }

    public static final String LAST_IP_KEY = "last_ip";


    public void init(Context context) {
        super.initPreferences(context, PREFS_NAME);
    }


    public void setLastIp(String ip) {
        super.putString(LAST_IP_KEY, ip);
    }

    public String getLastIp() {
        // Returns an empty string when no IP has been stored yet.
        return super.getString(LAST_IP_KEY, "");
    }

}
