/*
 * Handles the records parsed from an AOJ thermometer and issues its commands. onDataUpdate
 * dispatches on the record's class. A TempData measurement is stored as a VitalData through
 * saveTempData and forwarded. A TempStatus updates battery and mode and notifies listeners with
 * them. A summary reports its count, and a mode response updates the cached status. Live
 * measurement timestamps are kept per device in MMKV so that history records repeating a live
 * reading are not saved twice. Each request method builds an AojCommandRequest and queues it on
 * commandHandler; once the device is ready, a time sync is queued, followed by a status query.
 */
package com.brirotro.sdk.command4;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.command5.CommandType;
import com.brirotro.sdk.datakeys.VivaDataKeys;
import com.brirotro.sdk.device.aoj.AOJConstants;
import com.brirotro.sdk.device.aoj.AOJ_TempManager;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.temp.TempCommand;
import com.brirotro.sdk.temp.TempData;
import com.brirotro.sdk.temp.TempErrorData;
import com.brirotro.sdk.temp.TempMode;
import com.brirotro.sdk.temp.TempModeResp;
import com.brirotro.sdk.temp.TempSetting;
import com.brirotro.sdk.temp.TempStatus;
import com.brirotro.sdk.temp.TempSummary;
import com.brirotro.sdk.utils.DateFormat;
import com.brirotro.sdk.utils.GSON;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AojTempDevice extends AojDeviceMaster {
    /**
     * Last status record received; it stays null until the first TempStatus arrives, and later
     * mode responses modify this same object.
     */
    public TempStatus deviceState;

    public AojTempDevice(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);

    }

    @Override
    public void onDataUpdate(BaseRecord data) {
        // Measurements are saved before listeners are notified, and they are notified with null
        // extras, so a listener gets the stored record only through forwardingDataListener or the
        // database.
        if (data instanceof TempData) {
            TempData ahTempData = (TempData) data;
            saveTempData(ahTempData);
            notifyData(null);
        } else if (data instanceof TempErrorData) {
            TempErrorData aojTempErrorData = (TempErrorData) data;
            notifyError(aojTempErrorData.getCode(), aojTempErrorData.toString());
        } else if (data instanceof TempStatus) {
            deviceState = (TempStatus) data;
            // The battery byte is read as hex digits taken as decimal: byte 0x85 gives "85", so
            // 85. Byte 0x5A gives "5a", which fails to parse, and the exception leaves the
            // record's own battery value in place.
            if (data.getData().length > 1) {
                //电量
                try {
                    int batteryHex = data.getData()[1] & 0xff;
                    int batteryHex10 = Integer.parseInt(Integer.toHexString(batteryHex));
                    deviceState.setBattery(batteryHex10);
                } catch (Exception e) {
                }
            }
            // saveTempData reads this extra later, so a measurement carries a battery level only
            // if a status record was handled before it.
            device.putExtraInfo("batteryLevel", deviceState.getBattery());
            Map<String, Object> extras = new HashMap<>();
            extras.put("battery", deviceState.getBattery());
            // If the mode matches none of these branches, for example null, no "mode" key is put
            // in the extras.
            if (deviceState.getMode() == TempMode.Adult) {
                extras.put("mode", AOJ_TempManager.Mode.Adult);
            } else if (deviceState.getMode() == TempMode.Children) {
                extras.put("mode", AOJ_TempManager.Mode.Children);
            } else if (deviceState.getMode() == TempMode.Ear) {
                extras.put("mode", AOJ_TempManager.Mode.Ear);
            } else if (deviceState.getMode() == TempMode.Material) {
                extras.put("mode", AOJ_TempManager.Mode.Material);
            } else if (deviceState.getMode() == TempMode.Unknown) {
                extras.put("mode", AOJ_TempManager.Mode.Unknown);
            }
            notifyData(extras);
        } else if (data instanceof TempSummary) {
            TempSummary aojTempSummary = (TempSummary) data;
            Map<String, Object> extras = new HashMap<>();
            extras.put("count", aojTempSummary.getCount());
            notifyData(extras);
        } else if (data instanceof TempModeResp) {
            TempModeResp aojTempSettingResp = (TempModeResp) data;
            // deviceState is assigned only by a TempStatus record, so the mode is applied only
            // once one has arrived.
            if (deviceState != null) {
                // The updated mode is not sent to listeners here; it shows up in the next status
                // notification.
                deviceState.setMode(aojTempSettingResp.getMode());
            }
        }
    }

    /**
     * Returns true if any stored live timestamp lies within ±1 of saveTime. With the stored list
     * [1000, 2000], 1001 matches and 1002 does not. A device with nothing stored reads "[]" and
     * returns false.
     */
    public final boolean hasRecentSaveTime(long saveTime) {
        String saveTimeArrayStr = VivaLINKMMKV.defaultMMKV().getString(SAVE_TIME_KEY_PREFIX + device.getId(), "[]");
        List<Long> saveTimeArray = GSON.fromJson(saveTimeArrayStr, LONG_LIST_TYPE);
        for (int i = 0; i < saveTimeArray.size(); i++) {
            if (Math.abs(saveTime - saveTimeArray.get(i)) <= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends to the per-device list and drops the oldest entry once it would exceed 40, so only
     * the latest 40 live timestamps are compared against.
     */
    public final void recordSaveTime(long saveTime) {
        String saveTimeArrayStr = VivaLINKMMKV.defaultMMKV().getString(SAVE_TIME_KEY_PREFIX + device.getId(), "[]");
        List<Long> saveTimeArray = GSON.fromJson(saveTimeArrayStr, LONG_LIST_TYPE);
        saveTimeArray.add(saveTime);
        if (saveTimeArray.size() > 40) {
            //如果超过40个，删除第一个
            saveTimeArray.remove(0);
        }
        VivaLINKMMKV.defaultMMKV().putString(SAVE_TIME_KEY_PREFIX + device.getId(), GSON.toJson(saveTimeArray));
    }

    public final void saveTempData(TempData ahTempData) {
        // A live record (history marker false) is always saved and its timestamp recorded. A
        // history record is saved only when no recorded live timestamp is within 1 of it, and its
        // own timestamp is not recorded.
        if (!ahTempData.getHistoryMarker() || !hasRecentSaveTime(ahTempData.getTimestamp())) {
            if (!ahTempData.getHistoryMarker()) {
                recordSaveTime(ahTempData.getTimestamp());
            }
            VitalData vitalData = new VitalData();
            vitalData.deviceID = device.getId();
            vitalData.deviceModel = DeviceModel.AOJ_TEMP;
            vitalData.deviceId = device.getId();
            vitalData.putData(DataType.DataKey.deviceType, getShortName());
            vitalData.deviceName = device.getName();
            // An empty or null serial number is stored as "N/A".
            vitalData.deviceSN = TextUtils.isEmpty(device.getSn()) ? "N/A" : device.getSn();
            // The record timestamp is in seconds and is stored in milliseconds, so 1000 becomes
            // 1000000.
            vitalData.time = ahTempData.getTimestamp() * 1000;
            vitalData.putData(DataType.DataKey.time, ahTempData.getTimestamp() * 1000);
            vitalData.putData(DataType.DataKey.receiveTime, System.currentTimeMillis());
            vitalData.putData(DataType.DataKey.flash, ahTempData.getHistoryMarker());
            vitalData.putData(AOJConstants.DataKeys.measureIndex, ahTempData.getNum());
            vitalData.putData(AOJConstants.DataKeys.measureMode, ahTempData.getMode().getCode());
            long localEpoch = System.currentTimeMillis();
            localEpoch = System.currentTimeMillis();
            try {
                long measureTime = DateFormat.parse(ahTempData.getName(), "yyyy-MM-dd HH:mm:ss");
                // The battery level is attached only when the parsed measurement time is no more
                // than 30 minutes before now. Measured at 10:00 and received at 10:20, the level
                // is kept; received at 10:45, it is -1. If the name fails to parse, the level is
                // kept.
                if (measureTime != localEpoch && measureTime + 1000 * 60 * 30 >= localEpoch) {
                    //正常校准好的时间
                    vitalData.putData(DataType.DataKey.battery, device.getExtraInfo("batteryLevel"));
                } else {
                    //时间可能不准
                    vitalData.putData(DataType.DataKey.battery, -1);
                }
            } catch (Exception e) {
                vitalData.putData(DataType.DataKey.battery, device.getExtraInfo("batteryLevel"));
            }
            // The temperature is stored as a string under both keys.
            vitalData.putData(VivaDataKeys.ExtraDataKeys.temperature, "" + ahTempData.getTemp());
            vitalData.putData(VivaDataKeys.ExtraDataKeys.temperatureValue, "" + ahTempData.getTemp());
            // The record is posted for saving before it is forwarded, and it is forwarded only
            // when a forwarding listener is set.
            DatabaseManager.postDataSaveEvent(vitalData);
            if (forwardingDataListener != null) {
                Map<String, Object> extras = new HashMap<>();
                extras.put("data", vitalData);
                forwardingDataListener.onReceiveData(device, extras);
            }
        }
    }

    @Override
    public void notifyDeviceReady(BluetoothConnectListener listener) {
        super.notifyDeviceReady(listener);
        // The status is queried after the time sync whether it succeeds or fails.
        requestTimeSync(new Callback() {
            @Override
            public void onComplete(Map<String, Object> params) {
                requestStatus(new Callback() {
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                requestStatus(new Callback() {
                });
            }
        });
    }

    public void requestClearData(final Callback callback) {
        // Each request method follows this pattern: a 5000 ms timeout and a command type, then a
        // Command bound to commandHandler and queued there, so requests run in the handler's
        // order.
        AojCommandRequest request = new AojCommandRequest.Builder()
                .setTimeout(5000)
                .setType(CommandType.CMD_MEASURE)
                .build();
        Command command = new Command(device, request, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    public void requestStatus(final Callback callback) {
        AojCommandRequest request = new AojCommandRequest.Builder()
                .setTimeout(5000)
                .setType(CommandType.CMD_SYNC)
                .build();
        Command command = new Command(device, request, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    public void requestHistory(final Callback callback) {
        AojCommandRequest request = new AojCommandRequest.Builder()
                .setTimeout(5000)
                .setType(CommandType.CMD_START)
                .build();
        // The history read is the only command here sent as a TempReadHistoryCommand; the others
        // use a plain Command.
        Command command = new TempReadHistoryCommand(device, request, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    public void requestStartMeasuring(final Callback callback) {
        AojCommandRequest request = new AojCommandRequest.Builder()
                .setTimeout(5000)
                .setType(CommandType.CMD_STOP)
                .build();
        Command command = new Command(device, request, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    public void requestTimeSync(final Callback callback) {
        AojCommandRequest request = new AojCommandRequest.Builder()
                .setTimeout(5000)
                .setType(CommandType.CMD_INFO)
                .build();
        Command command = new Command(device, request, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    public void clearData() {
        // Unlike the request methods, this goes through pushSettingWithProgress with a TempSetting
        // rather than through commandHandler.
        pushSettingWithProgress(new TempSetting(TempCommand.ClearData));
    }

    public void setMode(int mode, final Callback callback) {
        AojCommandRequest request = new AojCommandRequest.Builder()
                .setTimeout(5000)
                .setType(CommandType.CMD_SET_MODE)
                .build();
        // Modes 1 to 4 map to Adult, Children, Ear and Material; any other value, for example 0 or
        // 5, sends Unknown.
        if (mode == 1) {
            request.putParam("mode", TempMode.Adult);
        } else if (mode == 2) {
            request.putParam("mode", TempMode.Children);
        } else if (mode == 3) {
            request.putParam("mode", TempMode.Ear);
        } else if (mode == 4) {
            request.putParam("mode", TempMode.Material);
        } else {
            request.putParam("mode", TempMode.Unknown);
        }
        Command command = new Command(device, request, callback);
        command.setDispatcher(commandHandler);
        commandHandler.enqueue(command);
    }

    public static final String TAG = "DeviceMaster_AOJ_Temp";
    /**
     * The storage key is this prefix followed by the device id, so each device keeps its own
     * timestamp list.
     */
    public static final String SAVE_TIME_KEY_PREFIX = "aoj_temp_save_time_";
    /**
     * Gson type token used so the stored JSON array is read back as a list of Long rather than an
     * untyped list.
     */
    public static final Type LONG_LIST_TYPE = new TypeToken<ArrayList<Long>>() {
    }.getType();
}
