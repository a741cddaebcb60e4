/*
 * Drives a Bluetooth glucose meter that uses the standard GATT glucose service. Connection setup
 * is a chain of asynchronous steps, each started from the previous callback: read device info into
 * the device's extras, bind the glucose characteristics, enable notifications and the record
 * access indication, read the battery, read the current time, and then mark the device ready.
 * Becoming ready starts a one-minute battery poll and fetches new records. Record commands receive
 * the glucose service and record access control point UUIDs. The battery level lives in
 * batteryInfo and the device extras, and battery notifications update both.
 */
package com.brirotro.sdk.device7;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataListener;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DeviceStatusListener;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.request.IndicateRequest;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.device.sig.SigDataManager;
import com.brirotro.sdk.device.sig.glucose.command.DeleteAllRecords;
import com.brirotro.sdk.device.sig.glucose.command.GetAllRecords;
import com.brirotro.sdk.device.sig.glucose.command.GetFirstRecords;
import com.brirotro.sdk.device.sig.glucose.command.GetLastRecords;
import com.brirotro.sdk.device.sig.glucose.command.GetNewRecords;
import com.brirotro.sdk.device.sig.glucose.command.ReadBatteryInfo;
import com.brirotro.sdk.device.sig.glucose.command.ReadCurrentTime;
import com.brirotro.sdk.device.sig.glucose.command.ReadDeviceInfo;
import com.brirotro.sdk.device.sig.uuid.BatteryService;
import com.brirotro.sdk.device.sig.uuid.CurrentTimeService;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.RxTimer;
import com.brirotro.sdk.common.ble.BleDeviceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;

/**
 * Uses fields inherited from DeviceMaster, such as dataListener, connectionManager,
 * connectListener, lastTime and sessionStartTime, whose setup happens in the superclass.
 */
public class SigGlucoseDevice extends DeviceMaster {

    public static final String TAG = "DeviceMaster_BLE_SIG_Glucose";

    // UUIDs: GATT service and characteristic UUIDs for glucose measurement
    public static final UUID glucoseService = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    /**
     * Compared by UUID in onCharacteristicData and passed to the notify, indicate and record
     * command calls.
     */
    public static final UUID glucoseMeasurement = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");
    public static final UUID glucoseMeasurementContext = UUID.fromString("00002A34-0000-1000-8000-00805f9b34fb");
    public static final UUID glucoseFeature = UUID.fromString("00002A51-0000-1000-8000-00805f9b34fb");
    /**
     * Passed together with the glucose service UUID to every record command in this class.
     */
    public static final UUID recordAccessControlPoint = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");
    // Glucose service characteristics found after connecting
    public BluetoothGattCharacteristic measurementCharacteristic;
    /**
     * Optional: when binding leaves it null, enableNotifications takes the branch that skips the
     * context notification and subscribes to battery notifications instead.
     */
    public BluetoothGattCharacteristic measurementContextCharacteristic;
    /**
     * Required, together with measurementCharacteristic, for bindCharacteristics to succeed.
     */
    public BluetoothGattCharacteristic recordAccessCharacteristic;
    public RxTimer timer;
    /**
     * Id of the running one-minute interval, kept so it can be cancelled before a restart or on
     * close.
     */
    public long timerId;
    /**
     * Null until the first battery level is stored; setBatteryLevel replaces the whole map each
     * time.
     */
    public Map<String, Object> batteryInfo;

    /**
     * Forwards each event unchanged to dataListener when one is set; with no listener, events are
     * dropped.
     */
    public DataReceiveListener receiveListener = new DataReceiveListener() {
        @Override
        public void onBatteryChange(Device device, Map<String, Object> batteryValue) {
            if (dataListener != null) {
                dataListener.onBatteryChange(device, batteryValue);
            }
        }

        @Override
        public void onDeviceInfoUpdate(Device device, Map<String, Object> deviceInfo) {
            if (dataListener != null) {
                dataListener.onDeviceInfoUpdate(device, deviceInfo);
            }
        }

        @Override
        public void onLeadStatusChange(Device device, boolean status) {
            if (dataListener != null) {
                dataListener.onLeadStatusChange(device, status);
            }
        }

        @Override
        public void onFlashStatusChange(Device device, int status) {
            if (dataListener != null) {
                dataListener.onFlashStatusChange(device, status);
            }
        }

        @Override
        public void onFlashUploadFinish(Device device) {
            if (dataListener != null) {
                dataListener.onFlashUploadFinish(device);
            }
        }

        @Override
        public void onReceiveData(Device device, Map<String, Object> deviceInfo) {
            if (dataListener != null) {
                dataListener.onReceiveData(device, deviceInfo);
            }
        }
    };

    /**
     * Creates the battery timer and a main-looper handler, and registers this instance with the
     * event bus helper.
     */
    public SigGlucoseDevice(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);
        this.appContext = context;
        this.device = device;
        this.deviceHub = deviceHub;
        this.timer = new RxTimer();
        mainHandler = new Handler(Looper.getMainLooper());
        EventBusHelper.register(this);
    }

    @Override
    public void setUpConnection(BluetoothConnectListener listener, BleConnectOptions options) {
        new ReadDeviceInfo(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> deviceInfo) {
                // Some keys are renamed on the way into the extras: serialNumber becomes sn,
                // firmwareVersion becomes fwVersion, and manufacture becomes manufacturer.
                device.putExtraInfo("modelNumber", deviceInfo.get("modelNumber"));
                device.putExtraInfo("systemId", deviceInfo.get("systemId"));
                device.putExtraInfo("sn", deviceInfo.get("serialNumber"));
                device.putExtraInfo("fwVersion", deviceInfo.get("firmwareVersion"));
                device.putExtraInfo("hwVersion", deviceInfo.get("hardwareVersion"));
                device.putExtraInfo("softwareVersion", deviceInfo.get("softwareVersion"));
                device.putExtraInfo("manufacturer", deviceInfo.get("manufacture"));
                device.putExtraInfo("PnPId", deviceInfo.get("PnPId"));

                if (dataListener != null) {
                    dataListener.onDeviceInfoUpdate(device, deviceInfo);
                }

                //Bind glucose characteristics
                if (tryBindCharacteristics(SigGlucoseDevice.this, device)) {
                    enableNotifications();
                } else {
                    cancelRequests();
                    if (listener != null) {
                        listener.onError(device, 3108, "required service not supported");
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                // The read error's own code and message are passed through to the listener
                // unchanged.
                cancelRequests();
                if (listener != null) {
                    listener.onError(device, code, msg);
                }
            }
        }).execute();
    }

    /**
     * Looks up the GATT for the device id and reads three characteristics from the glucose
     * service. If the service is absent, the fields keep whatever values they already had. Only
     * measurement and record access are required, so a meter without the context characteristic
     * still returns true.
     */
    public final boolean bindCharacteristics(Device device) {
        // Without a GATT for this id, binding fails and setUpConnection reports 3108.
        if (connectionManager.getBluetoothGatt(device.getId()) == null) return false;

        BluetoothGattService glucoseService = connectionManager.getBluetoothGatt(device.getId()).getService(SigGlucoseDevice.glucoseService);
        if (glucoseService != null) {
            measurementCharacteristic = glucoseService.getCharacteristic(SigGlucoseDevice.glucoseMeasurement);
            measurementContextCharacteristic = glucoseService.getCharacteristic(SigGlucoseDevice.glucoseMeasurementContext);
            recordAccessCharacteristic = glucoseService.getCharacteristic(SigGlucoseDevice.recordAccessControlPoint);
        }

        return measurementCharacteristic != null && recordAccessCharacteristic != null;
    }

    /**
     * The command object receives the device and the two UUIDs and delivers its result to the
     * caller's callback.
     */
    public void getAllRecords(Callback callback) {
        new GetAllRecords(device, glucoseService, recordAccessControlPoint, callback).execute();
    }

    @Override
    public Map<String, Object> getExtras() {
        return batteryInfo;
    }

    /**
     * Builds a new map rather than mutating the old one, so a map already handed to a listener
     * keeps its earlier value.
     */
    public final void setBatteryLevel(int level) {
        Map<String, Object> map = new HashMap<>();
        map.put("batteryLevel", level);
        batteryInfo = map;
        device.putExtraInfo("batteryLevel", level);
    }

    @Override
    public void close() {
        stopPeriodicRefresh();
        super.close();
    }

    public void getFirstRecords(Callback callback) {
        new GetFirstRecords(device, glucoseService, recordAccessControlPoint, callback).execute();
    }

    public void getLastRecords(Callback callback) {
        new GetLastRecords(device, glucoseService, recordAccessControlPoint, callback).execute();
    }

    public void getNewRecords(Callback callback) {
        new GetNewRecords(device, glucoseService, recordAccessControlPoint, callback).execute();
    }

    public void readBatteryInfo(Callback callback) {
        new ReadBatteryInfo(device, callback).execute();
    }


    public void readCurrentTime(Callback callback) {
        new ReadCurrentTime(device, callback).execute();
    }

    public void readDeviceInfo(Callback callback) {
        new ReadDeviceInfo(device, callback).execute();
    }

    @Override
    public void onCharacteristicData(Device device, BluetoothGattCharacteristic characteristic, byte[] data) {
        if (characteristic.getUuid().equals(BatteryService.Characteristics.batteryLevel.getUUID())) {
            Data parsed = new Data(data);
            if (parsed.size() == 1) {
                int level = parsed.getIntValue(Data.FORMAT_UINT8, 0);
                if (level >= 0 && level <= 100) {
                    setBatteryLevel(level);
                    if (dataListener != null) {
                        dataListener.onBatteryChange(this.device, batteryInfo);
                    }
                }
            }
        } else if (characteristic.getUuid().equals(glucoseMeasurement) || characteristic.getUuid().equals(glucoseMeasurementContext)) {
        } else if (characteristic.getUuid().equals(recordAccessControlPoint)) {
        }
    }


    @Override
    public void notifyDeviceReady(BluetoothConnectListener listener) {
        super.notifyDeviceReady(listener);
        startPeriodicRefresh();
        fetchNewRecords();
    }

    /**
     * Passes the same service and record access UUIDs as the other record commands.
     */
    public void deleteAllRecords(Callback callback) {
        new DeleteAllRecords(device, glucoseService, recordAccessControlPoint, callback).execute();
    }

    /**
     * Fetch newly stored records after connect and notify listeners.
     */
    public final void fetchNewRecords() {
        new GetNewRecords(device, glucoseService, recordAccessControlPoint, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                // The shared SigDataManager receives the records before the device's own
                // dataListener does.
                SigDataManager.getInstance().notifySigGlucoseData(map);
                if (dataListener != null) {
                    dataListener.onReceiveData(device, map);
                }
            }
        }).execute();
    }

    /**
     * Enable glucose notifications and the RACP indication (and battery notifications
     * when there is no measurement context characteristic), then read battery info
     * and current time before marking the device ready.
     */
    public final void enableNotifications() {
        // Enable glucose measurement notifications first.
        BleDeviceManager.getInstance().openNotify(device.getId(), glucoseService, glucoseMeasurement, new NotifyRequest.NotifyChangeListener() {
            @Override
            public void onComplete(boolean enable) {
                // Then glucoseMeasurementContext, then indicate on RACP.
                if (measurementContextCharacteristicOf(SigGlucoseDevice.this) != null) {
                    BleDeviceManager.getInstance().openNotify(device.getId(), glucoseService, glucoseMeasurementContext, new NotifyRequest.NotifyChangeListener() {
                        @Override
                        public void onComplete(boolean enable) {
                            // Indicate on RACP, then read battery
                            BleDeviceManager.getInstance().openIndicate(device.getId(), glucoseService, recordAccessControlPoint, new IndicateRequest.IndicateListener() {
                                @Override
                                public void onComplete() {
                                    // Whether the indication succeeds or fails, the chain moves on
                                    // to the battery read, so the device can still reach ready.
                                    readInitialBatteryOf(SigGlucoseDevice.this);
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    readInitialBatteryOf(SigGlucoseDevice.this);
                                }
                            }, true);
                        }
                    }, true);
                } else {
                    // Indicate on RACP then subscribe battery
                    BleDeviceManager.getInstance().openIndicate(device.getId(), glucoseService, recordAccessControlPoint, new IndicateRequest.IndicateListener() {
                        @Override
                        public void onComplete() {
                            // Battery notifications are subscribed only in this branch, after the
                            // record access indication succeeds.
                            BleDeviceManager.getInstance().openNotify(device.getId(), BatteryService.uuid, BatteryService.Characteristics.batteryLevel.getUUID(), new NotifyRequest.NotifyChangeListener() {
                                @Override
                                public void onComplete(boolean enable) {
                                    readInitialBatteryOf(SigGlucoseDevice.this);
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    readInitialBatteryOf(SigGlucoseDevice.this);
                                }
                            }, true);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // When the indication fails, the battery subscription is skipped, but
                            // the chain still continues to the initial battery read.
                            readInitialBatteryOf(SigGlucoseDevice.this);
                        }
                    }, true);
                }
            }
        }, true);
    }

    /**
     * Read initial battery level, then sync the current time.
     */
    public final void readInitialBattery() {
        new ReadBatteryInfo(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> batteryInfo) {
                // Expects an Integer under the name of the batteryLevel enum constant; a missing
                // or differently typed value would throw on the cast and stop the chain before the
                // time sync.
                int batteryLevel = (int) batteryInfo.get(BatteryService.Characteristics.batteryLevel.name());
                setBatteryLevelOf(SigGlucoseDevice.this, batteryLevel);
                device.putExtraInfo("batteryLevel", batteryLevel);
                syncCurrentTimeOf(SigGlucoseDevice.this);
            }

            @Override
            public void onError(int code, String msg) {
                // A failed battery read still moves on to the time sync, so readiness does not
                // depend on the battery.
                syncCurrentTimeOf(SigGlucoseDevice.this);
            }
        }).execute();
    }

    /**
     * Read device current time and mark ready.
     */
    public final void syncCurrentTime() {
        new ReadCurrentTime(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                // Keeps the meter's current time from the read and stamps the session start with
                // the phone's clock.
                lastTime = (Long) data.get(CurrentTimeService.Characteristics.currentTime.name());
            sessionStartTime = System.currentTimeMillis();
            // The isReady guard keeps a repeated time sync from calling notifyDeviceReady again,
            // which would otherwise restart the poll and fetch records once more.
            if (!isReady()) {
                    notifyDeviceReady(SigGlucoseDevice.this.connectListener);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // A failed time read still marks the device ready, leaving lastTime and
                // sessionStartTime unchanged.
                if (!isReady()) {
                    notifyDeviceReady(SigGlucoseDevice.this.connectListener);
                }
            }
        }).execute();
    }

    /**
     * Fetch latest battery level and notify/store.
     */
    public final void fetchBatteryLevel() {
        // Only onComplete is overridden here, so a failed poll read sends nothing to dataListener.
        // Unlike the initial read, each success is reported through onBatteryChange.
        readBatteryInfo(new Callback() {
            @Override
            public void onComplete(Map<String, Object> batteryInfo) {
                int batteryLevel = (int) batteryInfo.get(BatteryService.Characteristics.batteryLevel.name());
                setBatteryLevelOf(SigGlucoseDevice.this, batteryLevel);
                if (dataListener != null) {
                    dataListener.onBatteryChange(device, SigGlucoseDevice.this.batteryInfo);
                }
            }
        });
    }

    /**
     * Start periodic refresh of battery (every minute).
     */
    public void startPeriodicRefresh() {
        // Cancelling the previous id first keeps repeated calls from stacking several intervals on
        // the same timer.
        timer.cancel(timerId);
        // 60000 ms gives one battery read per minute while the timer runs.
        timerId = timer.interval(60000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                SigGlucoseDevice.fetchBatteryLevelOf(SigGlucoseDevice.this);
            }
        });
    }

    /**
     * Stop periodic refresh of battery.
     */
    public void stopPeriodicRefresh() {
        timer.cancel(timerId);
    }

    /**
     * These static helpers each delegate to the matching instance method. The anonymous callbacks
     * above call them with SigGlucoseDevice.this.
     */
    public static BluetoothGattCharacteristic measurementContextCharacteristicOf(SigGlucoseDevice target) {
        return target.measurementContextCharacteristic;
    }

    public static void fetchBatteryLevelOf(SigGlucoseDevice target) {
        target.fetchBatteryLevel();
    }

    public static void syncCurrentTimeOf(SigGlucoseDevice target) {
        target.syncCurrentTime();
    }

    /**
     * Returns the result of bindCharacteristics unchanged; setUpConnection branches on it.
     */
    public static boolean tryBindCharacteristics(SigGlucoseDevice target, Device device) {
        return target.bindCharacteristics(device);
    }

    public static void enableNotificationsOf(SigGlucoseDevice target) {
        target.enableNotifications();
    }

    public static void setBatteryLevelOf(SigGlucoseDevice target, int level) {
        target.setBatteryLevel(level);
    }

    public static void readInitialBatteryOf(SigGlucoseDevice target) {
        target.readInitialBattery();
    }

}
