/*
 * Base for device sample handlers. Subclasses supply the abstract lifecycle and sample handling,
 * and this class provides shared timing checks, sample merging, storage, path and event helpers.
 * Timing checks expect consecutive samples INTERVAL_MS / multiple apart, with TOLERANCE_MS /
 * multiple of slack on either side. combineSamples reads getLastSampleTime from the subclass and
 * works on a queue owned by the caller, so samples left over from one call stay queued for the
 * next. saveString and getString keep strings as UTF-8 bytes in the default VivaLINKMMKV store.
 */
package com.brirotro.sdk.datahandler;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.FileUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.constant.VitalConstant;
import com.brirotro.sdk.event.CalibrationEvent;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.open.queue.IQueue;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.utils.LogCommon;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataHandler {

    /**
     * Nominal gap between samples when multiple is 1; the timing checks divide it by multiple.
     */
    public static final int INTERVAL_MS = 1000;
    /**
     * Allowed deviation from the nominal gap, also divided by multiple in the timing checks.
     */
    public static final int TOLERANCE_MS = 200;


    /**
     * Volatile, so a change made through setUseAlgorithm is seen by threads that read the field.
     * It defaults to true.
     */
    public volatile boolean useAlgorithm = true;

    /**
     * The default returns null; subclasses may override it.
     */
    public SampleData processSample(SampleData sampleData) {
        return null;
    }

    public abstract boolean handleSamples(SampleData... samples);

    public abstract void setDeviceEnabled(Device device, boolean isEnable);

    public abstract void stop();

    public abstract void applyProfile(Profile profile);

    public abstract void setMultiple(int multiple);

    public abstract void reset();

    public abstract long getLastSampleTime();

    public void onStart() {}

    /**
     * True when cur comes earlier than the expected interval after pre, less the tolerance.
     */
    public static boolean isTooEarly(int multiple, long pre, long cur) {
        // Float division, then truncation to int. With multiple 4 the gap is 250 and the slack 50,
        // so cur is too early below pre + 200. With multiple 3 the gap is 333 and the slack 66, so
        // the bound is pre + 267.
        return cur < pre + ((int) (INTERVAL_MS / (float) multiple) - (int) (TOLERANCE_MS / (float) multiple));
    }

    public static boolean isTooLate(int multiple, long pre, long cur) {
        // With multiple 4, cur is too late above pre + 250 + 50 = pre + 300.
        return cur > pre + ((int) (INTERVAL_MS / (float) multiple) + (int) (TOLERANCE_MS / (float) multiple));
    }

    /**
     * A trailing comma is kept, so times 5 and 6 give "[5,6,]" and an empty list gives "[]".
     */
    public String formatTimes(List<SampleData> dbList) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (SampleData data : dbList) {
            builder.append(data.time);
            builder.append(",");
        }
        return builder.append("]").toString();
    }

    public boolean getUseAlgorithm() {
        return useAlgorithm;
    }

    public void setUseAlgorithm(boolean useAlgorithm) {
        this.useAlgorithm = useAlgorithm;
    }

    public void saveString(String key, String value) {
        try {
            // A null value throws NullPointerException, which is not caught here. Only the checked
            // encoding exception is caught.
            VivaLINKMMKV.defaultMMKV().encode(key, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getString(String key, String defaultValue) {
        // A missing key and stored zero-length bytes both return defaultValue.
        byte[] value = VivaLINKMMKV.defaultMMKV().decodeBytes(key, new byte[0]);
        if (value != null && value.length != 0) {
            try {
                return new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public VitalData[] toVitalDataArray(List<SampleData> dataList) {
        // One VitalData is created per sample, in list order.
        VitalData[] vitals = new VitalData[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            vitals[i] = new VitalData(dataList.get(i));
        }
        return vitals;
    }


    /**
     * True when cur is neither too early nor too late relative to pre.
     */
    public static boolean isOnTime(int multiple, long pre, long cur) {
        // With multiple 4 this holds for pre + 200 <= cur <= pre + 300, both bounds included.
        return !isTooEarly(multiple, pre, cur) && !isTooLate(multiple, pre, cur);
    }

    public static boolean isConsecutive(int multiple, SampleData pre, SampleData cur) {
        return isOnTime(multiple, pre.getTime(), cur.getTime());
    }

    /**
     * Queues samples newer than the last known time and merges every {@code multiple}
     * consecutive on-time samples into one.
     *
     * @return the merged samples, or null while not enough samples have been collected
     */
    public SampleData[] combineSamples(Device device, int multiple, IQueue<SampleData> multipleQueue, SampleData[] samples) {
        // When multiple is 1 or less, the input is returned unchanged and nothing is queued.
        if (multiple <= 1) {
            return samples;
        }
        // Incoming samples must be newer than both the subclass's last time and the rear of the
        // queue.
        long lastSampleTime = getLastSampleTime();
        if (multipleQueue.size() > 0) {
            lastSampleTime = Math.max(multipleQueue.getRear().time, lastSampleTime);
        }
        for (SampleData data : samples) {
            try {
                // A sample that is not newer is skipped, so queued times strictly increase.
                if (data.getTime() <= lastSampleTime) {
                    LogUtils.d("IDataHandler", LogCommon.getPrefix(device) + ", " + "an earlier time = " + data.getTime() + ", pre = " + lastSampleTime + ", do not combine");
                    continue;
                }
                // accFrequency is scaled by multiple, so 25 with multiple 4 becomes 100. A
                // non-Integer value throws ClassCastException, which the catch below logs before
                // skipping the sample.
                Integer accFrequency = (Integer) data.getData(DataType.DataKey.accFrequency);
                if (accFrequency != null) {
                    data.putData(DataType.DataKey.accFrequency, accFrequency * multiple);
                }

                multipleQueue.add(data);
                lastSampleTime = data.time;
            } catch (Exception e) {
                LogUtils.e(LogCommon.getPrefix(device) + ", " + LogUtils.getStackTraceString(e));
            }
        }
        // While fewer than multiple samples are queued, the method returns null and keeps them for
        // the next call.
        if (multipleQueue.size() < multiple) {
            return null;
        }

        List<SampleData> dataList = new ArrayList<>();
        while (multipleQueue.size() >= multiple) {
            // Gets the front window of samples. Removal happens separately below, by the count
            // that was actually used.
            List<SampleData> dequeDataList = multipleQueue.peek(multiple);

            if (dequeDataList.size() < multiple) {
                LogUtils.w("IDataHandler", "dequeDataList.size(" + dequeDataList.size() + ") < multiple(" + multiple + ")");
                multipleQueue.remove(multiple, false);
                continue;
            }

            // Counts the on-time run from the window's start. With multiple 4 and times 1000,
            // 1250, 1500, 1900, the 400 gap breaks the run at 3, so those 3 samples are dropped
            // and 1900 moves to the front.
            int samplesCount = 1;
            SampleData newData;
            for (int i = 1; i < dequeDataList.size(); i++) {
                newData = dequeDataList.get(i);
                if (isConsecutive(multiple, dequeDataList.get(i - 1), newData)) {
                    samplesCount++;
                } else {
                    break;
                }
            }

            // not enough consecutive samples: drop the leading run
            if (samplesCount < multiple) {
                multipleQueue.remove(samplesCount, false);
                continue;
            }

            // The merged result is the first sample of the window, changed in place.
            SampleData newSampleData = mergeSamples(dequeDataList);
            multipleQueue.remove(samplesCount, false);
            dataList.add(newSampleData);
        }

        // Null is also returned when every window was dropped.
        if (dataList.size() == 0) {
            return null;
        }
        SampleData[] mixedSamples = new SampleData[dataList.size()];
        dataList.toArray(mixedSamples);

        return mixedSamples;
    }

    public static SampleData mergeSamples(List<SampleData> multipleList) {
        // An empty list throws IndexOutOfBoundsException. The first element receives every later
        // element's ACC and ECG in order, and then takes the last element's time, so times 1000 to
        // 1750 merge into a sample at 1750.
        SampleData sampleData = multipleList.get(0);
        if (multipleList.size() > 1) {
            for (int j = 1; j < multipleList.size(); j++) {
                sampleData.addACC(multipleList.get(j).getACC());
                sampleData.addECG(multipleList.get(j).getECG());
            }
        }
        sampleData.setTime(multipleList.get(multipleList.size() - 1).getTime());
        return sampleData;
    }

    public String getCacheDir(Device iDevice) {
        // Colons are removed from the id, so "AA:BB" becomes "AABB".
        String deviceId = iDevice.getId().replace(":", "");
        File rootDir = FileUtils.getDataDir(VitalClient.getInstance().getAppContext());
        // The result is dataDir/VITALSDK_ROOT_DIR/cache/deviceId.
        return rootDir.getAbsolutePath() + File.separator + VitalConstant.VITALSDK_ROOT_DIR +
                File.separator + "cache" + File.separator + deviceId;
    }


    public void postForCalibration(Device device, SampleData... sampleDataArr) {
        try {
            // One CalibrationEvent is posted per sample. A Throwable stops the remaining posts and
            // is logged as a warning.
            for (SampleData sampleData : sampleDataArr) {
                CalibrationEvent calibrationEvent = new CalibrationEvent();
                calibrationEvent.sampleData = sampleData;
                EventBusHelper.getDefault().post(calibrationEvent);
            }
        } catch (final Throwable throwable) {
            LogUtils.w(LogCommon.getPrefix(device) + ", " + "postForCalibration.exception = " + LogUtils.getStackTraceString(throwable));
        }
    }

    /**
     * A null array, or one with any nonzero element, comes back unchanged. An all-zero array is
     * filled with -1 in place, so [0,0,0] becomes [-1,-1,-1]; an empty array stays empty.
     */
    public int[] resetIfAllZero(int[] data) {
        if (data == null) {
            return data;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                return data;
            }
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = - 1;
        }
        return data;
    }
}
