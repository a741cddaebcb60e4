/*
 * Takes batches of decoded samples for one device and drops entries that lack a time or flash flag
 * or that are marked as firmware errors. It fills in acceleration frequency, battery, stream mode
 * and sensor block metadata, then splits the batch into flash and realtime groups, each handed to
 * its own sub-handler. Both sub-handlers share one dispatcher, which holds the listener and uses a
 * handler on a background looper thread started in the constructor. A connected flag gates intake:
 * setDeviceEnabled sets it and reset clears it. Reset also stops that thread and unregisters from
 * the event bus that feeds onSampleDataList.
 */
package com.brirotro.sdk.datahandler;

import android.os.Handler;
import android.os.HandlerThread;

import com.brirotro.sdk.DataReceiveListener;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.dispatch.DataDispatcher;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * sample data flow distributer
 */
public class DataHandler extends BaseDataHandler {

    public static final String TAG = "DataHandler";

    public Device device;

    public EcgDeviceMaster deviceMaster;

    /**
     * Looper thread started in the constructor and handed to the dispatcher through postHandler;
     * reset ends it with quitSafely.
     */
    public HandlerThread postThread;
    public Handler postHandler;

    /**
     * Starts true, is cleared by reset and is set again by setDeviceEnabled. It is volatile so the
     * change is seen across threads, and handleSamples rejects whole batches while it is false.
     */
    public volatile boolean connected = true;

    public BaseDataHandler realtimeProcessor;
    public BaseDataHandler flashProcessor;

    public DataDispatcher dispatcher;

    public DataHandler(EcgDeviceMaster deviceMaster, Device device, DataReceiveListener dataReceiveListener) {
        this.device = device;
        this.deviceMaster = deviceMaster;

        postThread = new HandlerThread("DataPostHandler");
        postThread.start();
        postHandler = new Handler(postThread.getLooper());

        dispatcher = new DataDispatcher();
        dispatcher.registerCallback(dataReceiveListener);
        dispatcher.setHandler(postHandler);
        dispatcher.setSync(true);

        // Both sub-handlers get the same dispatcher, so flash and realtime output reaches the
        // single listener registered above.
        flashProcessor = new FlashDataHandler(deviceMaster, device, dispatcher);
        realtimeProcessor = new RtsDataHandler(deviceMaster, device, dispatcher);

        // Lets onSampleDataList receive DataEvent posts; reset undoes this registration.
        EventBusHelper.register(this);
    }

    @Override
    public void setDeviceEnabled(Device device, boolean baselineOpen) {
        realtimeProcessor.setDeviceEnabled(device, baselineOpen);
        flashProcessor.setDeviceEnabled(device, baselineOpen);
        // Intake is re-enabled only after both sub-handlers have been configured.
        connected = true;
    }

    /**
     * Synchronized with reset, so a batch is either routed or rejected as a whole. Returns false
     * when disconnected or when either sub-handler reports failure. The realtime group is still
     * handed on after a flash failure, because handled is the right operand of &&. Null or empty
     * input only logs and returns true.
     */
    @Override
    public synchronized boolean handleSamples(SampleData... sampleDatas) {
        if (!connected) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", device disconnected");
            return false;
        }

        if (sampleDatas != null && sampleDatas.length != 0) {
            List<SampleData> flashList = new ArrayList<>();
            List<SampleData> rtsList = new ArrayList<>();
            for (SampleData sampleData : sampleDatas) {
                // A null time or flash flag would fail when unboxed by the routing and by
                // updateLastSampleTime below, so such samples are skipped without logging.
                if (sampleData.getTime() == null
                        || sampleData.isFlash() == null) { //invalid data, do not process
                    continue;
                }

                Boolean fwError = (Boolean) sampleData.getData(DataType.DataKey.fwError);
                if (fwError != null && fwError) {
                    //打印下原始数据
                    LogUtils.w(LogCommon.getPrefix(device) + ", error fw data: " + GSON.toJson(sampleData));
                    //fw error data cannot handle
                    continue;
                }

                //统一进行填充
                fillSampleMetadata(sampleData);

                // Only realtime samples advance the device's last sample time.
                if (sampleData.isFlash()) {
                    flashList.add(sampleData);
                } else {
                    rtsList.add(sampleData);
                    //update last time
                    updateLastSampleTime(sampleData);
                }
                LogUtils.i(false, LogCommon.getPrefix(device, this) + ", onComplete: " + sampleData.getTime() + ", " + sampleData
                        .isFlash() + ", dataMode = " + String.valueOf((Object) sampleData.getData(DataType.DataKey.dataStreamMode)) + ", leadOn = " + sampleData.isLeadOn());
            }
            boolean handled = true;
            // Flash samples are dispatched before realtime ones, each group in a single call that
            // keeps arrival order.
            if (!flashList.isEmpty()) {
                SampleData[] sampleDataArray = flashList.toArray(new SampleData[flashList.size()]);
                handled = flashProcessor.handleSamples(sampleDataArray);
            }
            if (!rtsList.isEmpty()) {
                SampleData[] sampleDataArray = rtsList.toArray(new SampleData[rtsList.size()]);
                handled = realtimeProcessor.handleSamples(sampleDataArray) && handled;
            }

            // Stays true when every sample in the batch was skipped as invalid or firmware-error
            // data.
            return handled;
        } else {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", empty data array");
        }
        return true;
    }

    @Override
    public void setUseAlgorithm(boolean useAlgorithm) {
        realtimeProcessor.setUseAlgorithm(useAlgorithm);
        flashProcessor.setUseAlgorithm(useAlgorithm);
    }

    @Override
    public void applyProfile(Profile profile) {
        realtimeProcessor.applyProfile(profile);
        flashProcessor.applyProfile(profile);
    }

    @Override
    public void setMultiple(int multiple) {
        realtimeProcessor.setMultiple(multiple);
        flashProcessor.setMultiple(multiple);
    }

    /**
     * Mutates the sample in place before routing. A missing acceleration frequency is taken from
     * the device info. A setting that disagrees with the ACC array length is replaced by that
     * length unless it is 250. For example, a setting of 100 with 50 ACC values becomes 50, while
     * 250 with 200 values stays 250.
     */
    public final void fillSampleMetadata(SampleData sampleData) {
        //acc frequency
        if (sampleData.getACC() != null) {
            int accCount = sampleData.getACC().length;
            Integer accCountSetting = (Integer) sampleData.getData(DataType.DataKey.accFrequency);
            if (accCountSetting == null) {
                accCountSetting = DeviceInfoUtils.getAccSamplingFrequency(deviceMaster.getDevice());
                sampleData.putData(DataType.DataKey.accFrequency, DeviceInfoUtils.getAccSamplingFrequency(deviceMaster.getDevice()));
            } else if (accCountSetting != accCount) {
                if (accCountSetting == 250) {
                    accCountSetting = 250;
                } else {
                    accCountSetting = accCount;
                }
            }
            sampleData.putData(DataType.DataKey.accFrequency, accCountSetting);
        }

        //battery
        if (sampleData.isFlash()) {
            // A nonzero raw flash battery value is converted to a percentage as if not charging.
            // Otherwise the live percentage is used only when the sample is at most 30 minutes
            // (1,800,000 ms) old, and -1 is used when the sample is older or no batteryInfo is
            // stored.
            if (sampleData.getData(DataType.DataKey.battery) != null && ((Integer) sampleData.getData(DataType.DataKey.battery)) != 0) {
                int battery = BrirotroLibrary.calculatePercentage(((Integer) sampleData.getData(DataType.DataKey.battery)), BatteryInfo.ChargeStatus.NOT_INCHARGING, deviceMaster.getDevice().getProductType());
                sampleData.putData(DataType.DataKey.battery, battery);
            } else {
                if (System.currentTimeMillis() <= (Long) sampleData.getData(DataType.DataKey.time) + 30 * 60 * 1000) {
                    //当前如果是30分钟以内，就替换为当前电量
                    BatteryInfo batteryInfo = deviceMaster.getExtras() != null ? (BatteryInfo) deviceMaster.getExtras().get("batteryInfo") : null;
                    int percent = batteryInfo != null ? batteryInfo.getPercent() : -1;
                    sampleData.putData(DataType.DataKey.battery, percent);
                } else {
                    sampleData.putData(DataType.DataKey.battery, -1);
                }
            }
        } else {
            // Realtime samples get the current percentage; without stored batteryInfo, the sample
            // keeps whatever battery value it already had.
            if (deviceMaster.getExtras() != null && deviceMaster.getExtras().get("batteryInfo") != null) {
                BatteryInfo batteryInfo = (BatteryInfo) deviceMaster.getExtras().get("batteryInfo");
                int percent = batteryInfo.getPercent();
                sampleData.putData(DataType.DataKey.battery, percent);
            }
        }

        // The same mode is written under both the dataStreamMode and dataMode keys, and only when
        // a stream config exists.
        if (deviceMaster.getDataStreamConfig() != null) {
            sampleData.putData(DataType.DataKey.dataStreamMode, deviceMaster.getDataStreamMode());
            sampleData.putData(DataType.DataKey.dataMode, deviceMaster.getDataStreamMode());
        }

        sampleData.putData(DataType.DataKey.sensorBlocks, deviceMaster.getPatchNumber());
    }

    /**
     * Keeps the device's last time monotonic: an older or equal sample time never moves it back.
     */
    public final void updateLastSampleTime(SampleData sampleData) {
        long time = sampleData.getTime();
        if (time > deviceMaster.getLastTime()) {
            deviceMaster.setLastTime(time);
        }
    }

    @Override
    public synchronized void reset() {
        // Cleared first, so any handleSamples call that waits on this lock afterwards rejects
        // its batch.
        this.connected = false;

        realtimeProcessor.reset();
        flashProcessor.reset();

        // quitSafely lets messages already due on the post thread run before its looper stops.
        postThread.quitSafely();
        EventBusHelper.unregister(this);
    }

    public static class DataEvent {
        public List<SampleData> samples;
    }

    /**
     * Event-bus path: each sample goes on its own to the matching sub-handler. It skips the
     * connected check, validation, metadata filling and the lock that handleSamples uses, and it
     * ignores the results.
     */
    @Subscribe
    public void onSampleDataList(DataEvent dataEvent) {
        for (int i = 0; i < dataEvent.samples.size(); i++) {
            SampleData sampleData = dataEvent.samples.get(i);
            if (sampleData.isFlash()) {
                flashProcessor.handleSamples(sampleData);
            } else {
                realtimeProcessor.handleSamples(sampleData);
            }
        }
    }

    /**
     * Always -1 here; realtime times are tracked on deviceMaster through updateLastSampleTime.
     */
    @Override
    public long getLastSampleTime() {
        return -1L;
    }

    /**
     * Start and stop are forwarded to the realtime sub-handler before the flash one.
     */
    @Override
    public void onStart() {
        realtimeProcessor.onStart();
        flashProcessor.onStart();
    }

    @Override
    public void stop() {
        realtimeProcessor.stop();
        flashProcessor.stop();
    }

    /**
     * Wraps the varargs in a fixed-size list backed by the same array and posts it on the bus from
     * getDefault, for subscribers such as onSampleDataList.
     */
    public static void postSampleData(SampleData... sampleDatas) {
        DataEvent dataEvent = new DataEvent();
        dataEvent.samples = Arrays.asList(sampleDatas);
        EventBusHelper.getDefault().post(dataEvent);
    }
}
