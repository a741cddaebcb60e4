/*
 * Connects devices of the AOJ models (oximeter, blood pressure meter and thermometer) through the
 * DeviceManager singleton and adapts them to the DeviceMaster base. connect registers the device
 * and starts the sync service with deviceStateListener, which turns ConnectionState callbacks into
 * onConnecting, onConnected, ready, error and disconnect events for the caller's listener. A
 * timeout runnable on mainHandler fails the attempt if no connect or failure state arrives in
 * time. Queued commands reach handleRequest, which maps numeric request codes to settings pushed
 * through DeviceManager; pushSetting completes or fails the CommandDispatcher's current call,
 * while pushSettingWithProgress only logs. close stops the sync service, removes the device and
 * cancels the pending timeout.
 */
package com.brirotro.sdk.command4;

import android.content.Context;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.api.DeviceCallback2;
import com.brirotro.sdk.api.DeviceManager;
import com.brirotro.sdk.api.ResultCallback;
import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.bluetooth3.BaseSyncSetting;
import com.brirotro.sdk.bluetooth3.ConnectionState;
import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.bluetooth3.ScanState;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.bp5s.ResultEnum;
import com.brirotro.sdk.device7.DeviceCache;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.protocol4.ConfigSetting;
import com.brirotro.sdk.protocol4.ConfigType;
import com.brirotro.sdk.protocol4.RemoveSetting;
import com.brirotro.sdk.protocol4.SyncSetting;
import com.brirotro.sdk.spo2.SpO2AlarmSetting;
import com.brirotro.sdk.spo2.SpO2AlarmThreshold;
import com.brirotro.sdk.temp.TempCommand;
import com.brirotro.sdk.temp.TempMode;
import com.brirotro.sdk.temp.TempSetting;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;

import java.util.Map;

public class AojDeviceMaster extends DeviceMaster {

    public static final String TAG = "DeviceMaster_AOJ";
    /**
     * Holds 0 at start, 1 once onConnecting runs and 2 once onConnected runs; volatile makes a
     * write seen by other threads reading it.
     */
    public volatile int connectState = 0;
    /**
     * Set by releaseDevice and cleared by onConnected; its value is passed to onDisconnected when
     * the Disconnect state arrives.
     */
    public boolean disconnecting = false;

    public AojDeviceMaster(Context ctx, DeviceHub deviceHub, Device bindDevice) {
        super(ctx, deviceHub, bindDevice);
    }

    @Override
    public void connect(BleConnectOptions options, final BluetoothConnectListener connectListener) {
        // Returns at once, with no onStart and without storing options or listener, when this
        // device is already connected in an active sync.
        if (isSyncing()) return;
        this.connectOptions = options;
        this.connectListener = connectListener;
        // onStart is fired before any Bluetooth work, so the listener hears about the attempt even
        // when the sync branch below is skipped.
        onStart(device.getId());
        BTDeviceInfo btDeviceInfo = new BTDeviceInfo();
        btDeviceInfo.setMacAddress(device.getId());
        btDeviceInfo.setDeviceName(device.getName());
        // Other models leave the device type unset on btDeviceInfo.
        if (device.getModel() == DeviceModel.AOJ_O2) {
            btDeviceInfo.setDeviceType(DeviceType.Oximeter.getCode());
        } else if (device.getModel() == DeviceModel.AOJ_BP) {
            btDeviceInfo.setDeviceType(DeviceType.BloodPressureMeter.getCode());
        } else if (device.getModel() == DeviceModel.AOJ_TEMP) {
            btDeviceInfo.setDeviceType(DeviceType.Thermometer.getCode());
        }

        // If the manager is already syncing, possibly for another device, nothing is added, the
        // service is not restarted and no timeout is scheduled, so the listener gets only onStart.
        if (DeviceManager.getInstance().getWorkingStatus() != ScanState.Syncing) {
            DeviceManager.getInstance().addDevice(btDeviceInfo);
            DeviceManager.getInstance().startSyncService(deviceStateListener);

            // Removing the earlier runnable keeps a single pending timeout, so one left over from
            // a previous attempt cannot fail this one.
            if (connectTimeoutTask != null) {
                mainHandler.removeCallbacks(connectTimeoutTask);
            }
            connectTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Reports error code 3105, then close stops the sync service and deletes the
                    // device from the manager.
                    onError(device.getId(), 3105, "connect timeout");
                    close();
                }
            };
            // Handler.postDelayed takes milliseconds, so the timeout is read as milliseconds; it
            // is cancelled by onConnected, a ConnectFailure state or close.
            mainHandler.postDelayed(connectTimeoutTask, options.getConnectTimeout());
        }
    }

    @Override
    public void onConnected(final String devMac) {
        // Reaching GATT connection cancels the timeout, so a slow step between GattConnected and
        // ConnectSuccess does not trigger it.
        mainHandler.removeCallbacks(connectTimeoutTask);

        connectState = 2;
        disconnecting = false;
        // deviceStateListener passes device.getId(), so this looks up the cached entry for the
        // bound device; no cached entry leaves device info unchanged.
        Device dev = DeviceCache.getInstance().getDevice(devMac);
        if (dev != null) {
            updateDeviceInfo(dev);
        }
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onConnected(" + devMac + ")");
        // onConnected and onServiceReady are both sent on the GattConnected state; readiness of
        // the sync itself arrives later through notifyDeviceReady on ConnectSuccess.
        if (connectListener != null) {
            connectListener.onConnected(device);
        }
        if (connectListener != null) {
            connectListener.onServiceReady(device);
        }
    }

    @Override
    public void onConnecting(final String devMac) {
        connectState = 1;
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onConnecting(" + devMac + ")");
        if (connectListener != null) {
            connectListener.onConnecting(device);
        }
    }

    @Override
    public void onStart(String devMac) {
        if (connectListener != null) {
            connectListener.onStart(device);
        }
    }

    /**
     * Left empty, so records delivered through onDeviceState are only logged.
     */
    public void onDataUpdate(BaseRecord data) {
    }

    /**
     * Copies identity fields into the device's extra info under fixed keys; manufacturer is filled
     * from getManufactureData. The whole info object is also kept in deviceInfo.
     */
    public void onDeviceInfoUpdate(String devMac, BTDeviceInfo info) {
        device.putExtraInfo("sn", info.getDeviceSn());
        device.putExtraInfo("fwVersion", info.getFirmwareVersion());
        device.putExtraInfo("hwVersion", info.getHardwareVersion());
        device.putExtraInfo("softwareVersion", info.getSoftwareVersion());
        device.putExtraInfo("manufacturer", info.getManufactureData());
        deviceInfo = info;
    }

    @Override
    public void releaseDevice() {
        // Set before teardown so that a Disconnect state raised during super.releaseDevice or
        // close passes true to onDisconnected.
        disconnecting = true;
        super.releaseDevice();
        close();
    }

    public void sendCommand(Command cmd) {
        // The command gets the dispatcher before it is queued so it can be dispatched; replies
        // reach it only through notifyData and notifyError on the current call.
        cmd.setDispatcher(commandHandler);
        commandHandler.enqueue(cmd);
    }

    // Maps request codes 5001-5016 to the corresponding AOJ device settings.
    public void handleRequest(AojCommandRequest request) {
        BaseSyncSetting setting;
        // Codes outside 5001 to 5016 match nothing and do nothing, and progress pushes never
        // complete the current call.
        switch (request.getType()) {
            case 5014:
                pushSettingWithProgress(new ConfigSetting(ConfigType.StatusSync));
                break;
            case 5013:
                // The user value is cast to int, so a missing key fails with a
                // NullPointerException on unboxing before anything is pushed.
                pushSettingWithProgress(new ConfigSetting(ConfigType.SwitchUser, (int) request.params.get("user")));
                break;
            case 5009:
                pushSettingWithProgress(new ConfigSetting(ConfigType.StartMeasuring));
                break;
            case 5010:
                pushSetting(new ConfigSetting(ConfigType.StopMeasuring));
                break;
            case 5016:
                pushSetting(new ConfigSetting(ConfigType.PowerOff));
                break;
            case 5011:
                setting = new SyncSetting(1);
                int user = (int) request.params.get("user");
                // User 0 means all users: 0 sets syncAll, while 3 calls setUserNum(3).
                if (user == 0) {
                    ((SyncSetting) setting).setSyncAll(true);
                } else {
                    ((SyncSetting) setting).setUserNum(user);
                }
                pushSettingWithProgress(setting);
                break;
            case 5012:
                setting = new RemoveSetting(1);
                int userToRemove = (int) request.params.get("user");
                // Same rule as syncing: 0 removes every user's data, any other value removes only
                // that user's.
                if (userToRemove == 0) {
                    ((RemoveSetting) setting).setRemoveAll(true);
                } else {
                    ((RemoveSetting) setting).setUserNum(userToRemove);
                }
                pushSetting(setting);
                break;
            case 5015:
                pushSetting(new ConfigSetting(ConfigType.TimeSync));
                break;
            case 5007:
                pushSettingWithProgress(new SpO2AlarmSetting());
                break;
            case 5008:
                SpO2AlarmThreshold threshold = new SpO2AlarmThreshold();
                threshold.setMaxPulseRate((int) request.params.get("maxPulseRate"));
                // Maximum SpO2 is fixed at 100; the rest comes from params, so maxPulseRate 120,
                // minPulseRate 50 and minSpo2 90 give a threshold of 50 to 120 pulse and 90 to 100
                // SpO2.
                threshold.setMaxSpo2(100);
                threshold.setMinPulseRate((int) request.params.get("minPulseRate"));
                threshold.setMinSpo2((int) request.params.get("minSpo2"));
                setting = new SpO2AlarmSetting(threshold);
                pushSetting(setting);
                break;
            case 5006:
                setting = new TempSetting(TempCommand.NewStartMeasuring);
                pushSettingWithProgress(setting);
                break;
            case 5005:
                setting = new TempSetting(TempCommand.NewSyncTime);
                pushSetting(setting);
                break;
            case 5004:
                setting = new TempSetting(TempCommand.ConfigMode);
                ((TempSetting) setting).setMode((TempMode) request.params.get("mode"));
                pushSetting(setting);
                break;
            case 5002:
                setting = new TempSetting(TempCommand.ClearData);
                pushSetting(setting);
                break;
            case 5001: {
                // Errors are logged here and reported to the current call.
                final TempSetting syncDataSetting = new TempSetting(TempCommand.NewSyncData);
                // Uses a callback with the same behaviour as pushSetting: a message completes the
                // current call with a null map, an error fails it.
                DeviceManager.getInstance().pushSetting(device.getId(), syncDataSetting, new ResultCallback() {
                    @Override
                    public void onMessage(String s) {
                        super.onMessage(s);
                        LogUtils.i(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", push " + syncDataSetting.toString() + " setting success, device id: " + s);
                        notifyData((Map) null);
                    }

                    @Override
                    public void onError(int i) {
                        super.onError(i);
                        LogUtils.e(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", push " + syncDataSetting.toString() + " setting error: " + i);
                        notifyError(i, "aoj error code = " + i);
                    }
                });
                break;
            }
            case 5003:
                setting = new TempSetting(TempCommand.QueryStatus);
                pushSettingWithProgress(setting);
                break;
            default:
        }

    }

    public void pushSetting(final BaseSyncSetting setting) {
        // A success message completes the dispatcher's current call with null data; an error code
        // N fails it with code N and message "aoj error code = N".
        DeviceManager.getInstance().pushSetting(device.getId(), setting, new ResultCallback() {
            @Override
            public void onMessage(String s) {
                super.onMessage(s);
                LogUtils.i(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", push " + setting.toString() + " setting success, device id: " + s);
                notifyData((Map) null);
            }

            @Override
            public void onError(int i) {
                super.onError(i);
                LogUtils.e(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", push " + setting.toString() + " setting error: " + i);
                notifyError(i, "aoj error code = " + i);
            }
        });
    }

    public void pushSettingWithProgress(final BaseSyncSetting setting) {
        // Every callback here only logs, so the current call is neither completed nor failed by
        // this push; onSuccess data is serialized with GSON for the log.
        DeviceManager.getInstance().pushSetting(device.getId(), setting, new ResultCallback() {
            @Override
            public void onMessage(String s) {
                super.onMessage(s);
                LogUtils.i(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", push " + setting.toString() + " setting success, device id: " + s);
            }

            @Override
            public void onError(int i) {
                super.onError(i);
                LogUtils.e(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", push " + setting.toString() + " setting error: " + i);
            }

            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                LogUtils.i(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", push setting onDataUpdate, " + GSON.toJson(data));
            }

            @Override
            public void onFailed(String s, int i) {
                super.onFailed(s, i);
                LogUtils.i(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", push setting onProgressUpdate, " + s + "   , " + i);
            }

            @Override
            public void onFailed(String deviceMac, int what, int target) {
                super.onFailed(deviceMac, what, target);
                LogUtils.i(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", push setting onStateChanged, " + deviceMac + "   , " + what + "  , " + target);
            }
        });
    }

    public void notifyData(Map<String, Object> data) {
        // With no current call the result is dropped without error.
        if (commandHandler.getCurrentCall() != null) {
            commandHandler.getCurrentCall().onComplete(data);
        }
    }

    public void notifyError(int errorCode, String errorMsg) {
        if (commandHandler.getCurrentCall() != null) {
            commandHandler.getCurrentCall().onError(errorCode, errorMsg);
        }
    }

    public DeviceCallback2 deviceStateListener = new DeviceCallback2() {
        @Override
        public void onDeviceStatus(final String devMac, ConnectionState state) {
            if (state == ConnectionState.Connecting) {
                AojDeviceMaster.this.onConnecting(device.getId());
            } else if (state == ConnectionState.GattConnected) {
                AojDeviceMaster.this.onConnected(device.getId());
            } else if (state == ConnectionState.ConnectSuccess) {
                // ConnectSuccess is where the base class is told the device is ready, using the
                // listener stored by connect.
                AojDeviceMaster.this.notifyDeviceReady(AojDeviceMaster.this.connectListener);
            } else if (state == ConnectionState.ConnectFailure) {
                // A failure cancels the timeout so no second error follows; unlike the timeout
                // path it does not call close.
                mainHandler.removeCallbacks(connectTimeoutTask);
                if (connectListener != null) {
                    connectListener.onError(device,
                            ResultEnum.AOJ_CONNECT_FAILURE.code, ResultEnum.AOJ_CONNECT_FAILURE.msg);
                }
            } else if (state == ConnectionState.Disconnect) {
                AojDeviceMaster.this.onDisconnected(device.getId(), disconnecting);
            } else if (state == ConnectionState.RequestDisconnect) {
                // A requested disconnect is reported with true as the second argument.
                AojDeviceMaster.this.onDisConnecting(device.getId(), true);
            }
        }

        @Override
        public void onDeviceInfo(String devMac, BTDeviceInfo BTDeviceInfo) {
            LogUtils.i(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", onDeviceInfoUpdate, broadcastId=" + devMac + ", BTDeviceInfo = " + BTDeviceInfo.toString());
            AojDeviceMaster.this.onDeviceInfoUpdate(devMac, BTDeviceInfo);
        }

        @Override
        public void onDeviceState(String devMac, BaseRecord baseRecord) {
            LogUtils.i(TAG, LogCommon.getPrefix(device, AojDeviceMaster.this) + ", onDeviceInfoUpdate, devMac=" + devMac + ", IDeviceData = " + baseRecord.toString());
            AojDeviceMaster.this.onDataUpdate(baseRecord);
        }
    };
    public BTDeviceInfo deviceInfo;
    public Runnable connectTimeoutTask;
    /**
     * Built with this master; sendCommand, notifyData and notifyError all go through this single
     * dispatcher.
     */
    public CommandDispatcher commandHandler = new CommandDispatcher(this);

    @Override
    public void close() {
        // Stops the sync service and deletes the device before cancelling the timeout and running
        // the base close, so no later state is mapped for this device.
        DeviceManager.getInstance().stopSyncService();
        DeviceManager.getInstance().deleteDevice(device.getId());
        mainHandler.removeCallbacks(connectTimeoutTask);
        super.close();
    }

    // Builds a short name from the first two dash-separated parts of the device name; falls back to the model name.
    public String getShortName() {
        try {
            // For the name "ABC-100_01" this gives "ABC_100"; a name without a dash throws
            // ArrayIndexOutOfBoundsException and a null name throws NullPointerException, both
            // caught to return the model name.
            return device.getName().split("-")[0] + "_" + device.getName().split("-")[1].split("_")[0];
        } catch (Exception e) {
            return device.getModel().name();
        }
    }

    public final boolean isSyncing() {
        // True only when the manager is syncing and this device's status is ConnectSuccess; a sync
        // for another device alone returns false.
        return DeviceManager.getInstance().getWorkingStatus() == ScanState.Syncing &&
                DeviceManager.getInstance().getDeviceStatus(device.getId()) == ConnectionState.ConnectSuccess;
    }
}
