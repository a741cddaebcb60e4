package com.brirotro.sdk.device.sig;

import java.util.Map;

/**
 * Collects the records that the SIG glucose and blood-pressure devices deliver: the latest of each
 * kind stays readable after its device is gone.
 */
public class SigDataManager {
    private static final SigDataManager INSTANCE = new SigDataManager();

    public volatile Map<String, Object> lastGlucoseData;
    public volatile Map<String, Object> lastBPData;

    public static SigDataManager getInstance() {
        return INSTANCE;
    }

    public void notifySigGlucoseData(Map<String, Object> data) {
        lastGlucoseData = data;
    }

    public void notifySigBPData(Map<String, Object> data) {
        lastBPData = data;
    }
}
