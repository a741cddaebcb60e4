/*
 * Drives a blood-pressure monitor through the AOJ command queue and turns the records it sends
 * back into callbacks, notifications and saved readings. Each public command method builds an
 * AojCommandRequest with a numeric type and a timeout, wraps it in a Command bound to
 * commandHandler, and enqueues it. All of them except stopMeasurement refuse with error 7002 while
 * the current call has type 5009. Incoming records reach onDataUpdate, which branches on their
 * class: measurements are saved through saveMeasurement, device info is cached in status and
 * published, and pressure values go to the current call's callback. The cached status supplies the
 * battery level for later measurements, so the order in which records arrive changes what is
 * stored.
 */
package com.brirotro.sdk.command4;

import android.content.Context;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.bp5s.BP5SConstant;
import com.brirotro.sdk.device.sig.SigDataManager;
import com.brirotro.sdk.device.sig.bp.BleSigBPConstants;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.utils.DateFormat;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.protocol4.ConfigResponse;
import com.brirotro.sdk.protocol4.ConfigSetting;
import com.brirotro.sdk.protocol4.ConfigType;
import com.brirotro.sdk.protocol4.BpmDeviceInfo;
import com.brirotro.sdk.protocol4.ErrorData;
import com.brirotro.sdk.protocol4.MeasurementData;
import com.brirotro.sdk.protocol4.PressureData;
import com.brirotro.sdk.protocol4.SyncResponse;
import com.brirotro.sdk.protocol4.SyncSetting;

import java.util.HashMap;
import java.util.Map;

public class AojBpDeviceMaster extends AojDeviceMaster {

    public static final String TAG = "DeviceMaster_AOJ_BP";

    /**
     * This is the last BpmDeviceInfo received. saveMeasurement takes its battery level from here, so
     * readings that arrive before the first BpmDeviceInfo get battery -1.
     */
    public BpmDeviceInfo status;

    public AojBpDeviceMaster(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);
    }

    @Override
    public void onDataUpdate(BaseRecord data) {
        // The reading is saved and forwarded before listeners are notified. The notification
        // carries no map, so the values themselves reach callers only through the save,
        // SigDataManager and forwarding paths.
        if (data instanceof MeasurementData) {
            saveMeasurement((MeasurementData) data);
            notifyData(null);
        } else if (data instanceof BpmDeviceInfo) {
            // Caching the record here lets later measurements pick up its battery level. The
            // versions also go into the device extras, which saveMeasurement serializes under the
            // deviceInfo key.
            this.status = (BpmDeviceInfo) data;
            device.putExtraInfo("hwVersion", status.getHardwareVersion());
            device.putExtraInfo("softwareVersion", status.getSoftwareVersion());
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("historyData2", status.getHistoryData2());
            objectMap.put("historyData1", status.getHistoryData1());
            objectMap.put("softwareVersion", status.getSoftwareVersion());
            objectMap.put("hwVersion", status.getHardwareVersion());
            objectMap.put("currentUser", status.getCurrentUser());
            // The battery is published as a percent, so a raw 1 is sent as 33.
            objectMap.put("battery", toBatteryPercent(status.getBattery()));
            notifyData(objectMap);
        } else if (data instanceof ConfigResponse) {
            ConfigResponse response = (ConfigResponse) data;
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("currentUser", response.getCurrentUser());
            objectMap.put("timeState", response.getTimeState());
            objectMap.put("voiceState", response.getVoiceState());
            objectMap.put("config", response.getConfig());
            objectMap.put("resp", response.getResponse());
            // 5009 is the measurement command
            if (commandHandler.getCurrentCall() != null && commandHandler.getCurrentCall().getType() != 5009) {
                notifyData(objectMap);
            }

        } else if (data instanceof PressureData) {
            PressureData pressureData = (PressureData) data;
            Map<String, Object> map = new HashMap<>();
            map.put("pressure", pressureData.getPressure());
            map.put("pulseState", pressureData.getPulseState());
            // Pressure updates go to onComplete of the current command's callback. With no current
            // call they are discarded.
            if (commandHandler.getCurrentCall() != null) {
                Callback callback = commandHandler.getCurrentCall().getCallback();
                callback.onComplete(map);
            }
        } else if (data instanceof ErrorData) {
            ErrorData error = (ErrorData) data;
            // The device's error code is reported together with the record's text form.
            notifyError(error.getCode(), error.toString());
        } else if (data instanceof SyncResponse) {
            SyncResponse syncResponse = (SyncResponse) data;
            Map<String, Object> map = new HashMap<>();
            // Only the record count is published from a sync response.
            map.put("count", syncResponse.getCountOfData());
            notifyData(map);
        }
    }

    /**
     * Maps the raw battery level 0..3 onto the steps 0, 33, 66 and 100. Any other value, including
     * a negative one, gives -1; for example, 2 gives 66.
     */
    public final int toBatteryPercent(int battery) {
        if (battery == 0) return 0;
        else if (battery == 1) return 33;
        else if (battery == 2) return 66;
        else if (battery == 3) return 100;
        return -1;
    }

    /**
     * Sends type 5013 with the user number through BpSwitchUserCommand, with a 5000 ms timeout.
     * While a 5009 call is current it answers 7002 and enqueues nothing.
     */
    public void selectUser(int user, Callback callback) {
        if (commandHandler.getCurrentCall() != null && commandHandler.getCurrentCall().getType() == 5009) {
            callback.onError(7002, "The device is under measurement, please try again later.");
            return;
        }
        AojCommandRequest commandRequest = new AojCommandRequest.Builder()
                .setTimeout(5_000)
                .putParam("user", user)
                .setType(5013)
                .build();
        Command command = new BpSwitchUserCommand(device, commandRequest, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    /**
     * Sends type 5012 carrying the user number as a plain Command, guarded the same way as
     * selectUser.
     */
    public void deleteHistory(int user, Callback callback) {
        if (commandHandler.getCurrentCall() != null && commandHandler.getCurrentCall().getType() == 5009) {
            callback.onError(7002, "The device is under measurement, please try again later.");
            return;
        }
        AojCommandRequest commandRequest = new AojCommandRequest.Builder()
                .setTimeout(5_000)
                .putParam("user", user)
                .setType(5012)
                .build();
        Command command = new Command(device, commandRequest, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    /**
     * Sends type 5014 with no parameters, guarded against a running 5009 call.
     */
    public void queryStatus(Callback callback) {

        if (commandHandler.getCurrentCall() != null && commandHandler.getCurrentCall().getType() == 5009) {
            callback.onError(7002, "The device is under measurement, please try again later.");
            return;
        }
        AojCommandRequest commandRequest = new AojCommandRequest.Builder()
                .setTimeout(5_000)
                .setType(5014)
                .build();
        Command command = new Command(device, commandRequest, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    /**
     * Sends type 5015 with no parameters, guarded against a running 5009 call.
     */
    public void syncTime(Callback callback) {

        if (commandHandler.getCurrentCall() != null && commandHandler.getCurrentCall().getType() == 5009) {
            callback.onError(7002, "The device is under measurement, please try again later.");
            return;
        }
        AojCommandRequest commandRequest = new AojCommandRequest.Builder()
                .setTimeout(5_000)
                .setType(5015)
                .build();
        Command command = new Command(device, commandRequest, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    /**
     * Sends type 5016 with no parameters, guarded against a running 5009 call.
     */
    public void powerOff(Callback callback) {

        if (commandHandler.getCurrentCall() != null && commandHandler.getCurrentCall().getType() == 5009) {
            callback.onError(7002, "The device is under measurement, please try again later.");
            return;
        }
        AojCommandRequest commandRequest = new AojCommandRequest.Builder()
                .setTimeout(5_000)
                .setType(5016)
                .build();
        Command command = new Command(device, commandRequest, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    /**
     * Uses ReadHistoryCommand with type 5011. While that call is current, saveMeasurement marks
     * every incoming reading as flash data.
     */
    public void syncHistory(int user, Callback callback) {

        if (commandHandler.getCurrentCall() != null && commandHandler.getCurrentCall().getType() == 5009) {
            callback.onError(7002, "The device is under measurement, please try again later.");
            return;
        }
        AojCommandRequest commandRequest = new AojCommandRequest.Builder()
                .setTimeout(5_000)
                .putParam("user", user)
                .setType(5011)
                .build();
        Command command = new ReadHistoryCommand(device, commandRequest, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    @Override
    public void notifyDeviceReady(BluetoothConnectListener listener) {
        super.notifyDeviceReady(listener);
        // The time sync right after connecting ignores its result. It is skipped if a
        // measurement is already current.
        syncTime(new Callback() {
        });
    }

    @Override
    public void onDeviceInfoUpdate(String deviceAddress, BTDeviceInfo info) {
        super.onDeviceInfoUpdate(deviceAddress, info);
        // Asks the device for its status; the reply comes back through onDataUpdate.
        pushSettingWithProgress(new ConfigSetting(ConfigType.StatusSync));
    }

    /**
     * Builds a request with no parameters. Both the measurement start and stop commands use it.
     */
    public final AojCommandRequest buildCommand(int commandType, int timeout) {
        return new AojCommandRequest.Builder()
                .setTimeout(timeout)
                .setType(commandType)
                .build();
    }

    /**
     * The measurement runs as type 5009 with a 120000 ms timeout, far longer than the 5000 ms used
     * elsewhere. While it is current, a second start and the other guarded methods are refused
     * with 7002.
     */
    public void startMeasurement(Callback callback) {
        if (commandHandler.getCurrentCall() != null && commandHandler.getCurrentCall().getType() == 5009) {
            callback.onError(7002, "The device is measuring, please try again later.");
            return;
        }
        Command command = new Command(device, buildCommand(5009, 120 * 1000), callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    public void stopMeasurement(Callback callback) {
        // Returns without calling the callback unless a 5009 call is current.
        if (commandHandler.getCurrentCall() == null || commandHandler.getCurrentCall().getType() != 5009) {
            return;
        }
        Command command = new Command(device, buildCommand(5010, 5_000), callback);
        command.setDispatcher(commandHandler);
        // The stop command is already queued with Immediately priority when the running
        // measurement call is cancelled.
        command.setPriority(Command.Priority.Immediately);
        commandHandler.enqueue(command);
        commandHandler.getCurrentCall().cancel();
    }

    public void syncStatus() {
        pushSettingWithProgress(new ConfigSetting(ConfigType.StatusSync));
    }

    /**
     * User 0 selects syncAll instead of a user number. Any other value is sent as the user number.
     */
    public void syncUser(int user) {
        SyncSetting setting = new SyncSetting(1);
        if (user == 0) {
            setting.setSyncAll(true);
        } else {
            setting.setUserNum(user);
        }
        pushSettingWithProgress(setting);
    }

    /**
     * Builds one SampleData from a reading, then posts it for saving, logs it, passes it to
     * SigDataManager and, if set, to forwardingDataListener. The same map is used for the log and
     * both listeners.
     */
    public final void saveMeasurement(MeasurementData sample) {

        long receiveTime = System.currentTimeMillis();
        SampleData data = new SampleData();
        data.deviceID = device.getId();
        data.deviceId = device.getId();
        data.deviceModel = DeviceModel.AOJ_BP;
        data.putData(DataType.DataKey.deviceType, getShortName());
        data.deviceName = device.getName();
        // This is the fallback time. If the name can't be parsed, the reading keeps the time at
        // which it was processed.
        long measureTime = System.currentTimeMillis();
        // readings received while the history command runs are flash data
        if (commandHandler.getCurrentCall() != null && commandHandler.getCurrentCall().getType() == 5011) {
            data.putData(DataType.DataKey.flash, true);
        } else {
            data.putData(DataType.DataKey.flash, false);
        }
        try {
            // The reading's name carries its timestamp in this pattern. A parse failure jumps to
            // the catch block, which stores battery -1 and keeps the fallback time.
            measureTime = DateFormat.parse(sample.getName(), "yyyy-MM-dd HH:mm:ss");
            // the battery level is only attached to readings from the last 30 minutes
            if (measureTime == receiveTime || measureTime + 1000 * 30 * 60 < receiveTime) {
                data.putData(DataType.DataKey.battery, -1);
            } else {
                if (status != null) {
                    data.putData(DataType.DataKey.battery, toBatteryPercent(status.getBattery()));
                } else {
                    data.putData(DataType.DataKey.battery, -1);
                }
            }
        } catch (Exception e) {
            data.putData(DataType.DataKey.battery, -1);
        }

        // Devices whose name has this prefix are stored with userId 0 whatever user number the
        // reading carries. All others keep the reading's user number and get the other product
        // type.
        if (device.getName().startsWith("BP_AOJ-33B")) {
            data.putData(BleSigBPConstants.DataKeys.productType, "AOJ_BP_33B");
            data.putData(BleSigBPConstants.DataKeys.userId, 0);
        } else {
            data.putData(BleSigBPConstants.DataKeys.productType, "AOJ_BP_30B");
            data.putData(BleSigBPConstants.DataKeys.userId, sample.getUserNumber());
        }
        data.putData(BleSigBPConstants.DataKeys.unit, "mmHg");
        data.putData(BleSigBPConstants.DataKeys.sys, sample.getSystolic());
        data.putData(BleSigBPConstants.DataKeys.dia, sample.getDiastolic());
        data.putData(BleSigBPConstants.DataKeys.heartRate, sample.getPulse());
        // The extras, including the versions written by onDataUpdate, are stored as JSON.
        data.putData(DataType.DataKey.deviceInfo, GSON.toJson(device.getExtras()));
        data.setTime(measureTime);
        data.putData(BP5SConstant.DataKeys.arrhythmia, sample.isIrregularPulse());

        // A null or empty serial number is stored as "N/A".
        data.deviceSN = TextUtils.isEmpty(device.getSn()) ? "N/A" : device.getSn();
        data.putData(DataType.DataKey.time, measureTime);
        data.putData(DataType.DataKey.receiveTime, receiveTime);

        VitalData vitalData = new VitalData(data);
        DatabaseManager.postDataSaveEvent(vitalData);
        Map<String, Object> m = new HashMap<>();
        m.put("data", data);
        LogUtils.v(TAG, LogCommon.getPrefix(device, this) + ", " + GSON.toJson(m));
        SigDataManager.getInstance().notifySigBPData(m);
        if (forwardingDataListener != null) {
            forwardingDataListener.onReceiveData(device, m);
        }
    }
}
