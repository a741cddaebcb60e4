/*
 * Detects AFib and pause events from RR-interval data. The static initializer copies both
 * detectors' model assets into the app's files directory and initializes BrirotroLibrary with
 * those paths, so VitalClient must already supply an app context when the class is first used. For
 * each sample, addEventData asks RriBuffer for an HRV window. When a non-empty window comes back,
 * it checks the buffered samples for a pause, which is published to the listener if found, and
 * passes them to AfibEventJudge for an AFib event before clearing the buffers. The static helpers
 * build Event objects, publish them in a map under the key "event", and write log lines to files
 * when file logging is enabled.
 */
package com.brirotro.sdk.data.stream.afib;

import android.Manifest;
import android.content.Context;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.afib.AfibEventJudge;
import com.brirotro.sdk.afib.RriBuffer;
import com.brirotro.sdk.common.utils.FileUtils;
import com.brirotro.sdk.common.utils.PermissionHelper;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.log.VitalLog;
import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Event;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventHandler {

    private static String afib_ranger_out = "afib/ranger_out.forest";
    private static String afib_small_data = "afib/ranger_data_small.txt";

    private static String pause_ranger_out = "pause/ranger_out.forest";
    private static String pause_small_data = "pause/pause_ranger_data_small.txt";

    static {
        // Runs once, when the class is loaded. copy returns the destination path even if copying
        // failed, so the library is initialized with those paths either way.
        BrirotroLibrary.afib_init(copy(afib_ranger_out), copy(afib_small_data));
        BrirotroLibrary
                .pause_init(copy(pause_ranger_out), copy(pause_small_data));
    }

    /**
     * These files are written only when sLoggable is true and write permission for external
     * storage is granted.
     */
    private static String logFilePath = "/sdcard/ExampleVendor/vSDK/afib/log.txt";
    private static String logFilePathFlash = "/sdcard/ExampleVendor/vSDK/afib/log_flash.txt";
    private static boolean sLoggable = false;

    /**
     * Copies an asset file into the app's files directory.
     *
     * @param srcAssertsPath Source File Path
     * @return path of the copied file
     */
    private static String copy(String srcAssertsPath) {
        Context context = VitalClient.getInstance().getAppContext();
        // The destination keeps the asset's relative path, so afib/ranger_out.forest becomes
        // <filesDir>/android_assets/afib/ranger_out.forest.
        String dstPath = context.getFilesDir() + "/android_assets/" + srcAssertsPath;
        try {
            InputStream in = context.getAssets().open(srcAssertsPath);
            FileUtils.copy(in, dstPath);
        } catch (IOException e) {
            // An IO failure is only printed, and the destination path is still returned.
            e.printStackTrace();
        }
        return dstPath;
    }

    //Detect Afib algorithm
    public static int[] detectAfib(int[] rrs) {
        int[] results = null;
        List<Double> list = new ArrayList<>();
        // Non-positive intervals are dropped before conversion; for example, {800, 0, -1, 750}
        // becomes {800.0, 750.0}.
        for (int i = 0; i < rrs.length; ++i) {
            if (rrs[i] > 0) {
                list.add(rrs[i] * 1.0);
            }
        }
        double[] values = new double[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            values[i] = list.get(i);
        }
        results = BrirotroLibrary.detectAfib(values);
        return results;
    }

    public static Event getEvent(Device device, Event.EventType type, ArrayList<SampleData> list, boolean flash) {
        // Returns null for an empty list. The start and end times come from the time key of the
        // first and last samples. ArrayList.clone is shallow, so later changes to the caller's
        // list don't change the event's list, though the samples themselves are shared.
        if (list.size() > 0) {
            Event event = new Event();
            event.eventType = type;
            event.device = device;
            event.startTime = (Long) list.get(0).getData(DataType.DataKey.time);
            event.flash = flash;
            event.endTime =
                    (Long) list.get(list.size() - 1).getData(DataType.DataKey.time);
            event.dataList = (ArrayList<SampleData>) list.clone();
            return event;
        }
        return null;
    }

    private static Event handlePauseEvent(Device device, DataReceiveListener dataReceiveListener, ArrayList<SampleData> sampleDataList, double[] hrv, boolean flash) {
        Event event = null;
        // pause_predict returning 1 means a pause, a negative value is an error code that is only
        // logged, and any other value means no pause.
        int pred = BrirotroLibrary.pause_predict(hrv);

        if (pred == 1) {
            if (isPauseValid(sampleDataList)) {
                event = getEvent(device, Event.EventType.Pause, sampleDataList, flash);
                // The event id is the time of the first sample in the list.
                event.eventId = event.getStartTime();
            }
        } else if (pred < 0) {
            LogUtils.e("pause detect on error: code = " + pred);
        }
        if (event != null) {
            // Pause events leave only through the listener, because addEventData ignores this
            // return value.
            publishEvent(
                    device, dataReceiveListener, event);
        }
        return event;
    }

    private static boolean isPauseValid(List<SampleData> dataList) {
        // Finds the last sample with any positive RR interval (index 0 if none) and gathers it
        // with its neighbours. The map collapses duplicate indices: with last index 5 in a
        // 6-sample list, only 4 and 5 are checked. The result is valid only if every checked
        // sample has activity explicitly set to false.
        int maxIdx = 0;
        for (int i = 0; i < dataList.size(); ++i) {
            SampleData sampleData = dataList.get(i);
            int[] rris = sampleData.getData(DataType.DataKey.rri);
            boolean isRriAvailable = false;
            for (int j = 0; j < rris.length; ++j) {
                if (rris[j] > 0) {
                    isRriAvailable = true;
                }
            }
            if (isRriAvailable) {
                maxIdx = i;
            }
        }
        Map<Integer, SampleData> dataMap = new HashMap<>();
        int idx = Math.max(0, maxIdx - 1);
        dataMap.put(idx, dataList.get(idx));
        dataMap.put(maxIdx, dataList.get(maxIdx));
        idx = Math.min(maxIdx + 1, dataList.size() - 1);
        dataMap.put(idx, dataList.get(idx));
        for (Map.Entry<Integer, SampleData> entry : dataMap.entrySet()) {
            //If any data is not known to be inactive (activity missing or true), then return false
            Boolean act = entry.getValue().getData(DataType.DataKey.activity);
            if (act != null && !act) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    public static void log(String log, boolean flash) {
        // Each line is prefixed with the current epoch milliseconds and ends with a newline. It
        // always goes to VitalLog, and goes to a file only when the permission and sLoggable
        // checks pass, using the flash file for flash data.
        log = "SystemTime:" + System.currentTimeMillis() + ", " + log + "\n";
        VitalLog.printD(log);
        if (PermissionHelper
                .hasPermission(VitalClient.getInstance().getAppContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (sLoggable) {
                if (flash) {
                    FileUtils.writeFile(logFilePathFlash, log);
                } else {
                    FileUtils.writeFile(logFilePath, log);
                }
            }
        }
    }

    public static void publishEvent(Device device, DataReceiveListener dataReceiveListener,
                                    Event event) {
        // Does nothing when either the listener or the event is null.
        if (dataReceiveListener != null && event != null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("event", event);
            dataReceiveListener.onReceiveData(device, map);
        }
    }

    public static void setLoggable(boolean loggable) {
        sLoggable = loggable;
    }

    /**
     * Sets the start condition of the AFib event detection.
     */
    public static void setStartCondition(int total, int valid) {
        // This is a static call on AfibEventJudge and is not tied to any EventHandler instance.
        AfibEventJudge.setThresholds(total,valid);
    }

    private RriBuffer rriQueueFactory;
    private AfibEventJudge eventFactory;
    /**
     * Still false when the no-argument constructor builds the buffers, so that constructor always
     * creates them for non-flash data.
     */
    private boolean flash;

    public EventHandler() {
        rriQueueFactory = new RriBuffer(flash);
        eventFactory = new AfibEventJudge(flash);
    }

    public EventHandler(boolean flash) {
        this.flash = flash;
        rriQueueFactory = new RriBuffer(flash);
        eventFactory = new AfibEventJudge(flash);
    }

    /**
     * @deprecated Please use addEventData(Device device, SampleData sampleData, DataReceiveListener dataReceiveListener)
     */
    @Deprecated
    public List<Event> addDataList(Device device, ArrayList<SampleData> list) {
        // Passing a null listener means pause events are neither published nor returned here; only
        // AFib events from addEventData are collected.
        List<Event> results = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) {
            Event event = this.addEventData(device, list.get(i), null);
            if (event != null) {
                results.add(event);
            }
        }
        return results;
    }

    public Event addEventData(Device device, SampleData sampleData, DataReceiveListener dataReceiveListener) {
        if (sampleData == null) return null;
        double[] hrv = rriQueueFactory.collectWindow(sampleData);
        // A null or empty window means no window is ready, and nothing else happens for this
        // sample.
        if (hrv == null || hrv.length <= 0) {
            return null;
        }
        ArrayList<SampleData> sampleDataList = rriQueueFactory.getSampleList();
        // The pause check and the AFib check both read the same window and sample list, and
        // clearBuffers runs only after both have used them.
        handlePauseEvent(device, dataReceiveListener, sampleDataList, hrv, flash);

        Event event = eventFactory.buildAfibEvent(device, dataReceiveListener, sampleDataList, hrv);
        rriQueueFactory.clearBuffers();
        return event;
    }
}
