/*
 * Handles a pulse oximeter through the AOJ command queue. SpO2 samples are saved and forwarded,
 * plethysmogram records update the battery level, and alarm-threshold records are cached and
 * published. onDataUpdate branches on the record class. saveSample reads the battery from the
 * device extra info and the thresholds from the thresholds field, both filled by earlier records,
 * so samples that arrive first are stored with battery -1 and without threshold keys. Threshold
 * reads and writes go out as commands of types 5007 and 5008 on commandHandler, and a read is also
 * started once when the device becomes ready.
 */
package com.brirotro.sdk.command4;

import android.content.Context;
import android.text.TextUtils;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.aoj.AOJConstants;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.spo2.Plethysmogram;
import com.brirotro.sdk.spo2.SpO2AlarmSetting;
import com.brirotro.sdk.spo2.SpO2AlarmThreshold;
import com.brirotro.sdk.spo2.SpO2Data;

import java.util.HashMap;
import java.util.Map;

public class AojO2DeviceMaster extends AojDeviceMaster {

    public static final String TAG = "DeviceMaster_AOJ_O2";

    public AojO2DeviceMaster(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);
    }

    /**
     * Holds the last raw battery value from a Plethysmogram and starts at 0.
     */
    public int batteryLevel = 0;
    /**
     * Counts consecutive invalid samples and is reset to 0 by any valid one.
     */
    public int invalidReadingCount = 0;
    /**
     * Holds the last SpO2AlarmThreshold received. While it is null, saved samples carry no
     * threshold keys.
     */
    public SpO2AlarmThreshold thresholds;

    @Override
    public void onDataUpdate(BaseRecord data) {
        if (data instanceof SpO2Data) {
            saveSample((SpO2Data) data);
        } else if (data instanceof Plethysmogram) {
            Plethysmogram plethysmogram = (Plethysmogram) data;
            batteryLevel = plethysmogram.getBattery();
            // saveSample reads the battery from this extra-info entry, not from batteryLevel.
            device.putExtraInfo("batteryLevel", plethysmogram.getBattery());
        } else if (data instanceof SpO2AlarmThreshold) {
            thresholds = (SpO2AlarmThreshold) data;
            Map<String, Object> response = new HashMap<>();
            response.put("minSpo2", thresholds.getMinSpo2());
            response.put("maxPulseRate", thresholds.getMaxPulseRate());
            response.put("minPulseRate", thresholds.getMinPulseRate());
            notifyData(response);
        }
    }

    public final void saveSample(SpO2Data sample) {

        int SpO2 = 0;
        // A value above 100 is treated as invalid and becomes 0; for example, 127 is stored as 0
        // and counts toward invalidReadingCount.
        if (sample.getValue() > 100) {
            SpO2 = 0;
        } else {
            SpO2 = sample.getValue();
        }

        Map<String, Object> m = new HashMap<>();
        m.put(CheckmeO2Constants.DataKeys.pi, sample.getPi());
        m.put(DataType.DataKey.time, System.currentTimeMillis());
        m.put(CheckmeO2Constants.DataKeys.spo2, sample.getValue() > 100 ? 0 : sample.getValue());
        m.put(CheckmeO2Constants.DataKeys.pr, sample.getPulseRate());
        if (device != null && device.getExtraInfo("batteryLevel") != null) {
            // A stored level above 100 is capped at 100. A missing entry or a null device gives
            // -1.
            m.put(DataType.DataKey.battery, ((int) device.getExtraInfo("batteryLevel")) > 100 ? 100 : device.getExtraInfo("batteryLevel"));
        } else {
            m.put(DataType.DataKey.battery, -1);
        }

        VitalData sampleData = new VitalData();
        sampleData.deviceID = device.getId();
        sampleData.deviceId = device.getId();
        sampleData.deviceModel = DeviceModel.AOJ_O2;
        sampleData.putData(DataType.DataKey.deviceType, getShortName());
        sampleData.deviceName = device.getName();
        sampleData.deviceSN = TextUtils.isEmpty(device.getSn()) ? "N/A" : device.getSn();
        sampleData.setTime((Long) m.get(DataType.DataKey.time));
        sampleData.putData(DataType.DataKey.time, m.get(DataType.DataKey.time));
        sampleData.putData(DataType.DataKey.receiveTime, m.get(DataType.DataKey.time));
        sampleData.putData(DataType.DataKey.flash, false);
        sampleData.putData(DataType.DataKey.receiveTime, System.currentTimeMillis());
        sampleData.putData(DataType.DataKey.deviceInfo, GSON.toJson(device.getExtras()));

        if (thresholds != null) {
            sampleData.putData(AOJConstants.DataKeys.HRLowThr, thresholds.getMinPulseRate());
            sampleData.putData(AOJConstants.DataKeys.HRHighThr, thresholds.getMaxPulseRate());
            sampleData.putData(AOJConstants.DataKeys.CurOxiThr, thresholds.getMinSpo2());
        }
        sampleData.addExtras(m);

        final SampleData data = new SampleData(sampleData);

        // The listener receives every sample, including invalid ones that the counter below keeps
        // out of the database.
        if (forwardingDataListener != null) {
            m.put("data", data);
            forwardingDataListener.onReceiveData(device, m);
        }
        LogUtils.v(TAG, LogCommon.getPrefix(device, this) + ", " + GSON.toJson(sampleData));
        // invalid readings are saved at most three times in a row
        if (SpO2 == -1 || SpO2 == 0) {
            if (invalidReadingCount < 3) {
                invalidReadingCount++;
                DatabaseManager.postDataSaveEvent(sampleData);
            }
        } else {
            invalidReadingCount = 0;
            DatabaseManager.postDataSaveEvent(sampleData);
        }
    }

    @Override
    public void notifyDeviceReady(BluetoothConnectListener listener) {
        super.notifyDeviceReady(listener);
        // The alarm thresholds are read automatically once the device is ready, and the result is
        // ignored.
        readAlarmThresholds(new Callback() {
        });
    }

    /**
     * Sends type 5007 with no parameters and a 5000 ms timeout.
     */
    public void readAlarmThresholds(Callback callback) {
        AojCommandRequest commandRequest = new AojCommandRequest.Builder()
                .setTimeout(5_000)
                .setType(5007)
                .build();
        Command command = new Command(device, commandRequest, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    /**
     * Sends type 5008 through O2SetAlarmCommand, and the spo2 argument goes out under the minSpo2
     * key. Unlike the read, this method has no guard against a running call.
     */
    public void setThresholds(int spo2, int minPulseRate, int maxPulseRate, Callback callback) {
        AojCommandRequest commandRequest = new AojCommandRequest.Builder()
                .setTimeout(5_000)
                .setType(5008)
                .putParam("minSpo2", spo2)
                .putParam("minPulseRate", minPulseRate)
                .putParam("maxPulseRate", maxPulseRate)
                .build();
        Command command = new O2SetAlarmCommand(device, commandRequest, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);

    }

    /**
     * Pushes an SpO2AlarmSetting through pushSettingWithProgress instead of the command queue.
     */
    public void syncStatus() {
        pushSettingWithProgress(new SpO2AlarmSetting());
    }
}
