/*
 * Turns parsed Checkme O2 readings into stored VitalData records and listener callbacks. Raw
 * notifications are only handed to the pending RealCommand. handleData takes a map of parsed
 * values and builds a VitalData with device identity, time and extras. It saves that record
 * subject to a limit on consecutive invalid SpO2 readings, then forwards a copy of the map with a
 * SampleData to the listener. zeroCount is the state that handleData and reset share.
 */
package com.brirotro.sdk.vitalmanager;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.checkme.CheckmeO2DataParser;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.MapUtils;

import java.util.HashMap;
import java.util.Map;

public class CheckmeO2VitalBleManager implements VitalDataHandler {
    public static final String TAG = "CheckmeO2_VitalBleManager";
    public Device device;
    public DataReceiveListener listener;
    /**
     * Counts consecutive invalid SpO2 readings saved so far; a valid reading or reset() sets it
     * back to 0.
     */
    public int zeroCount = 0;
    public CheckmeO2DataParser parser;

    public CheckmeO2VitalBleManager(Device device, DataReceiveListener listener) {
        this.device = device;
        this.listener = listener;
        parser = new CheckmeO2DataParser(device, listener);
    }

    @Override
    public void onReceive(DeviceMaster deviceMaster, RealCommand realCommand, byte[] btValues) {
        // Bytes are only passed to realCommand, so without a pending command they are discarded.
        if (btValues != null && btValues.length > 0) {
            if (realCommand != null) {
                realCommand.parseResponse(btValues);
            }
        }
    }

    @Override
    public void reset() {
        parser.clear();
        zeroCount = 0;
    }

    @Override
    public void stop() {
        parser.close();
    }

    public void handleData(Map<String, Object> data) {
        // Works on a copy so the later key changes do not alter the caller's map.
        Map<String, Object> map = new HashMap<>();
        map.putAll(data);
        int leadOn = (int) map.get(CheckmeO2Constants.DataKeys.leadOnCheckMe);
        VitalData vitalData = new VitalData();
        vitalData.deviceId = device.getId();
        vitalData.deviceID = device.getId();
        vitalData.deviceModel = DeviceModel.Checkme_O2;
        vitalData.putData(CheckmeO2Constants.DataKeys.deviceType, DeviceModel.Checkme_O2.name());
        vitalData.deviceName = device.getName();
        vitalData.deviceSN = device.getSn();
        vitalData.setTime((Long) map.get(DataType.DataKey.time));
        vitalData.putData(DataType.DataKey.time, map.get(DataType.DataKey.time));
        // The single time value fills time, receiveTime and recordTime alike.
        vitalData.putData(DataType.DataKey.receiveTime, map.get(DataType.DataKey.time));
        vitalData.putData(DataType.DataKey.recordTime, map.get(DataType.DataKey.time));
        vitalData.putData(DataType.DataKey.flash, false);
        vitalData.putData(DataType.DataKey.rssi, device.getRssi());
        vitalData.putData(DataType.DataKey.deviceInfo, GSON.toJson(device.getExtras()));
        vitalData.addExtras(map);
        SampleData sampleData = new SampleData(vitalData);
        int spo2Value = MapUtils.parserMapValue(data, CheckmeO2Constants.DataKeys.spo2, Integer.class, -1);
        // invalid readings are saved at most 3 times in a row
        if (spo2Value == -1 || spo2Value == 0) {
            // For example, SpO2 readings 0, 0, 0, 0, 97, 0 save the first three zeros and skip the
            // fourth. The 97 is saved and resets the count, so the last 0 is saved again.
            if (zeroCount < 3) {
                ++zeroCount;
                DatabaseManager.postDataSaveEvent(vitalData);
            }
        } else {
            zeroCount = 0;
            DatabaseManager.postDataSaveEvent(vitalData);
        }
        // The listener sees the reading under the shared leadOn key instead of the
        // Checkme-specific one.
        map.remove(CheckmeO2Constants.DataKeys.leadOnCheckMe);
        map.put(DataType.DataKey.leadOn, leadOn);
        if (listener != null) {
            map.put("data",sampleData);
            listener.onReceiveData(device, map);
        }
    }
}
