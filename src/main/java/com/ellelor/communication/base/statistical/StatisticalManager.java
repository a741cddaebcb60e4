package com.ellelor.communication.base.statistical;

import com.ellelor.communication.utils.Log;

/**
 * Records usage points of the library (kind 2: a measurement record was read) in the log.
 */
public final class StatisticalManager {

    private static final String TAG = "StatisticalManager";
    private static final StatisticalManager INSTANCE = new StatisticalManager();

    private StatisticalManager() {
    }

    public static StatisticalManager getInstance() {
        return INSTANCE;
    }

    public void statisticalPoint(int kind, String time, String source, String mac) {
        Log.i(TAG, "point " + kind + " " + time + " " + source + " " + mac);
    }
}
