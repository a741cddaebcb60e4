/*
 * Connects to a C208S pulse oximeter over BLE and streams SpO2, pulse rate and perfusion index
 * from the standard pulse oximeter service. setUpConnection reads device information into the
 * device's extras, then readBatteryAndVerify marks the device ready, reads the battery again,
 * checks for the continuous-measurement characteristic and calls startVitalSubscription. Each
 * 12-byte notification goes through parseVitalPacket, which builds a data map and a VitalData
 * record, forwards the map through dataReceiveListener and posts the record for saving. Battery
 * level lives in batteryInfo and is refreshed by a repeating timer that starts when the device
 * becomes ready and stops in close.
 */
package com.brirotro.sdk.device7;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.ble.BleDeviceManager;
import com.brirotro.sdk.device.sig.glucose.command.ReadDeviceInfo;
import com.brirotro.sdk.device.sig.glucose.command.ReadBatteryInfo;
import com.brirotro.sdk.device.sig.glucose.command.ReadCurrentTime;
import com.brirotro.sdk.device.sig.uuid.BatteryService;
import com.brirotro.sdk.device.sig.uuid.DeviceInfoService;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.MacUtils;
import com.brirotro.sdk.utils.RxTimer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;

public class DeviceMasterC208S extends DeviceMaster {

    public static final String LOG_TAG = "DeviceMaster_C208S";
    /**
     * Set by hasVitalService once the continuous-measurement characteristic is found; a value
     * found by an earlier call stays set if the service is missing on a later call.
     */
    public BluetoothGattCharacteristic dataCharacteristic;
    /**
     * Bluetooth SIG Pulse Oximeter service (0x1822) and its PLX Continuous Measurement
     * characteristic (0x2A5F), used both to check support and to enable notifications.
     */
    public static final UUID PULSE_OXIMETER_SERVICE = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb");
    public static final UUID PLX_CONTINUOUS_CHAR = UUID.fromString("00002a5f-0000-1000-8000-00805f9b34fb");

    /**
     * Holds only the key "batteryLevel". updateBatteryLevel replaces the whole map instead of
     * changing it, so a map handed out earlier through getExtras or onBatteryChange keeps its old
     * value.
     */
    public Map<String,Object> batteryInfo;
    public RxTimer batteryTimer;
    /**
     * Id of the running battery interval, kept so startBatteryTimer and stopBatteryTimer can
     * cancel it.
     */
    public long batteryTimerId;

    @Override
    public Map<String, Object> getExtras() {
        return batteryInfo;
    }

    /**
     * Each callback checks dataListener at the moment it is called, so events arriving before a
     * listener is set, or after it is cleared, are dropped.
     */
    public DataReceiveListener dataReceiveListener = new DataReceiveListener() {
        @Override
        public void onBatteryChange(Device device, Map<String, Object> info) {
            if (dataListener != null) {
                dataListener.onBatteryChange(device, info);
            }
        }

        @Override
        public void onLeadStatusChange(Device device, boolean isConnect) {
            if (dataListener != null) {
                dataListener.onLeadStatusChange(device, isConnect);
            }
        }

        @Override
        public void onFlashUploadFinish(Device device) {
            if (dataListener != null) {
                dataListener.onFlashUploadFinish(device);
            }
        }

        @Override
        public void onFlashStatusChange(Device device, int remainderLength) {
            if (dataListener != null) {
                dataListener.onFlashStatusChange(device, remainderLength);
            }
        }

        @Override
        public void onDeviceInfoUpdate(Device device, Map<String, Object> info) {
            if (dataListener != null) {
                dataListener.onDeviceInfoUpdate(device, info);
            }
        }

        @Override
        public void onReceiveData(Device device, Map<String, Object> map) {
            if (dataListener != null) {
                dataListener.onReceiveData(device, map);
            }
        }

    };

    /**
     * Registers this instance with EventBusHelper so it can receive bus events for the whole life
     * of the object.
     */
    public DeviceMasterC208S(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);
        this.appContext = context;
        this.device = device;
        this.deviceHub = deviceHub;
        batteryTimer = new RxTimer();
        mainHandler = new Handler(Looper.getMainLooper());
        EventBusHelper.register(this);
    }

    /**
     * Reports the serial number as "C208S_" plus the MAC address that MacUtils returns for the app
     * context. This replaces any serialNumber the device-info read returned, and it is not derived
     * from the device itself.
     */
    public void readSerialNumber(Callback callback) {
        new ReadDeviceInfo(this.device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                String serialNumber = "C208S_" + MacUtils.getMacAddress(appContext);
                map.put(DeviceInfoService.Characteristics.serialNumber.name(),serialNumber);
                callback.onComplete(map);
            }
        }).execute();
    }

    @Override
    public void setUpConnection(BluetoothConnectListener deviceConnectListener, BleConnectOptions options) {
        // On success, copies the device-info fields into the device's extras under this class's
        // key names, so "manufacture" is stored as "manufacturer" and "firmwareVersion" as
        // "fwVersion". It then continues the setup in readBatteryAndVerify. On error, pending
        // requests are cancelled and the failure goes to the listener passed in here.
        new ReadDeviceInfo(this.device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                refreshRssi();
                device.putExtraInfo("modelNumber",map.get("modelNumber"));
                device.putExtraInfo("fwVersion",map.get("firmwareVersion"));
                device.putExtraInfo("hwVersion",map.get("hardwareVersion"));
                device.putExtraInfo("softwareVersion",map.get("softwareVersion"));
                device.putExtraInfo("manufacturer",map.get("manufacture"));
                String serialNumber = "C208S_" + MacUtils.getMacAddress(appContext);
                device.putExtraInfo("sn",serialNumber);
                readBatteryAndVerify();
            }

            @Override
            public void onError(int code, String message) {
                cancelRequests();
                if(deviceConnectListener!=null)
                    deviceConnectListener.onError(device, code, message);
            }
        }).execute();
    }

    /**
     * Looks up the service in the live GATT for this device id and returns true only when the
     * characteristic is present, so it must be called after service discovery.
     */
    public final boolean hasVitalService(Device device) {
        BluetoothGattService service = connectionManager.getBluetoothGatt(device.getId()).getService(PULSE_OXIMETER_SERVICE);
        if(service!=null)
            dataCharacteristic = service.getCharacteristic(PLX_CONTINUOUS_CHAR);
        return dataCharacteristic != null;
    }

    @Override
    public void onCharacteristicData(Device device, BluetoothGattCharacteristic characteristic, byte[] data) {
        // Only the battery-level characteristic is handled, and only a one-byte payload. It is
        // read as UINT8, so values 0–255 arrive, and anything above 100 is ignored.
        if(characteristic.getUuid().equals(BatteryService.Characteristics.batteryLevel.getUUID())) {
            Data mData = new Data(data);
            if (mData.size() == 1) {
                int batteryLevel = mData.getIntValue(Data.FORMAT_UINT8, 0);
                if (batteryLevel < 0 || batteryLevel > 100) {
                    return;
                }
                updateBatteryLevel(batteryLevel);
                if(dataListener!=null)
                    dataListener.onBatteryChange(this.device,batteryInfo);
            }
        }
    }

    @Override
    public void notifyDeviceReady(BluetoothConnectListener deviceConnectListener) {
        // The parent marks the device ready, and the battery timer starts only after that, so
        // periodic reads begin once setup has finished.
        super.notifyDeviceReady(deviceConnectListener);
        startBatteryTimer();
    }

    /**
     * The first read stores the level in the extras and resets lastTime and sessionStartTime.
     * Setup runs only while isReady() is false: mark the device ready, read the battery again,
     * publish it, then either fail with 3108 or subscribe. The error branch runs the same setup
     * without storing the level or resetting the session. Once ready, later calls, such as the one
     * after notifications open, only refresh the stored level and the session fields.
     */
    public final void readBatteryAndVerify() {
        new ReadBatteryInfo(this.device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                // The cast and unboxing need the callback map to hold an Integer under the
                // batteryLevel key.
                int batteryLevel = (Integer) map.get(BatteryService.Characteristics.batteryLevel.name());
                device.putExtraInfo("batteryLevel",Integer.valueOf(batteryLevel));
                lastTime = -1;
                sessionStartTime = System.currentTimeMillis();
                if(!isReady()) {
                    notifyDeviceReady(connectListener);
                    readBatteryInfo(new Callback() {
                        @Override
                        public void onComplete(Map<String, Object> map) {
                            int batteryLevel = (Integer) map.get(BatteryService.Characteristics.batteryLevel.name());
                            updateBatteryLevel(batteryLevel);
                            if (dataListener != null)
                                dataListener.onBatteryChange(device, batteryInfo);
                            if (!hasVitalService(device)) {
                                // device does not support required service.
                                cancelRequests();
                                if (connectListener != null)
                                    connectListener.onError(device, 3108, "required service not supported");
                                return;
                            }
                            startVitalSubscription();
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String message) {
                if(!isReady()) {
                    notifyDeviceReady(connectListener);
                    readBatteryInfo(new Callback() {
                        @Override
                        public void onComplete(Map<String, Object> map) {
                            int batteryLevel = (Integer) map.get(BatteryService.Characteristics.batteryLevel.name());
                            updateBatteryLevel(batteryLevel);
                            if (dataListener != null)
                                dataListener.onBatteryChange(device, batteryInfo);
                            if (!hasVitalService(device)) {
                                // device does not support required service.
                                cancelRequests();
                                if (connectListener != null)
                                    connectListener.onError(device, 3108, "required service not supported");
                                return;
                            }
                            startVitalSubscription();
                        }
                    });
                }
            }
        }).execute();
    }

    public void readBatteryInfo(Callback callback) {
        new ReadBatteryInfo(device,callback).execute();
    }

    public final void updateBatteryLevel(int batteryLevel) {
        Map<String,Object> batteryInfoMap = new HashMap<>();
        batteryInfoMap.put("batteryLevel",batteryLevel);
        batteryInfo = batteryInfoMap;
        device.putExtraInfo("batteryLevel",batteryLevel);
    }

    public final void startVitalSubscription () {
        // The change listener is added before notifications are enabled, so the first packets are
        // not lost. Only payloads of exactly 12 bytes reach the parser, which matches the bytes
        // 0–11 that parseVitalPacket reads.
        connectionManager.addCharacteristicListener(device.getId(), new BleDeviceManager.CharacteristicListener() {
            @Override
            public void onCharacteristicChanged(CharacteristicChangedEvent event) {
                // parse notification event
                if(event!=null && event.data!=null && event.data.length == 12)
                    parseVitalPacket(event.data);
            }
        });
        BleDeviceManager.getInstance().openNotify(device.getId(), PULSE_OXIMETER_SERVICE, PLX_CONTINUOUS_CHAR, new NotifyRequest.NotifyChangeListener() {
            @Override
            public void onComplete(boolean isSuccess) {
                // Runs whether or not enabling succeeded. Because the device is ready by now, this
                // call only refreshes the battery extra and resets the session fields.
                readBatteryAndVerify();
            }
        }, true);
    }

    public void parseVitalPacket(byte[] data) {
        // RSSI is refreshed for every packet, even one rejected by the flags check below.
        refreshRssi();
        if (data == null) {
            return;
        }
        int flags = data[0] & 0xff;
        // Only packets whose flags byte is exactly 0x1c are parsed; any other layout is dropped
        // without a log.
        if (flags != 0x1c) {
            return;
        }
        // Stays -1 when piRaw is one of the special values logged below or 0x0801, so a consumer
        // cannot tell these cases apart from the value alone.
        double pi = -1;
        // SpO2 and pulse rate are read as raw unsigned little-endian 16-bit integers from bytes
        // 1–2 and 3–4, not decoded as SFLOAT; bytes 0x62 0x00 give 98.
        int spo2 = ByteBuffer.wrap(Arrays.copyOfRange(data,1,3)).order(ByteOrder.LITTLE_ENDIAN).getShort()&0xffff;
        int pr = ByteBuffer.wrap(Arrays.copyOfRange(data, 3, 5)).order(ByteOrder.LITTLE_ENDIAN).getShort()&0xffff;
        int piRaw = ByteBuffer.wrap(Arrays.copyOfRange(data,10,data.length)).order(ByteOrder.LITTLE_ENDIAN).getShort()&0xffff;
        if (piRaw == 0x07ff) {
            LogUtils.w(LOG_TAG, LogCommon.getPrefix(device) + ", #onError: pi = 0x07ff, NaN", new Object[]{});
        } else if (piRaw == 0x800) {
            LogUtils.w(LOG_TAG, LogCommon.getPrefix(device) + ", #onError: pi = 0x800, NRes", new Object[]{});
        } else if (piRaw == 0x01fe) {
            LogUtils.w(LOG_TAG, LogCommon.getPrefix(device) + ", #onError: pi = 0x1fe, + infinity", new Object[]{});
        } else if (piRaw == 0x0802) {
            LogUtils.w(LOG_TAG, LogCommon.getPrefix(device) + ", #onError: pi = 0x802, - infinity", new Object[]{});
        } else if (piRaw != 0x0801) {
            // exponent from the high nibble of byte 11, mantissa from the low 12 bits of bytes 10-11
            int exp = data[11] ;
            // Sign-extends the 12-bit mantissa: 0xFFF becomes -1 and 0x7FE stays 2046.
            int mantissa = piRaw & 0x0fff;
            if (mantissa >= 0x0800)
                mantissa -= 0x1000;
            // For a negative byte, the arithmetic shift already gives the signed nibble, and ~(x -
            // 1) * -1 equals x. For 0xF0: -16 >> 4 = -1, then -1 - 1 = -2, ~(-2) = 1, and 1 * -1 =
            // -1. For 0x20 the shift gives 2.
            if(exp < 0)
                exp = ~((exp >> 4) - 1) * (-1);
            else
                exp>>=4;
            // The mantissa is a signed 12-bit value, so byte 10 = 0xD3 with a zero low nibble in
            // byte 11 and exponent -1 gives 21.1.
            pi = Math.pow(10, exp) * mantissa;
        }

        // A LinkedHashMap keeps the keys in insertion order. The timestamp stored here is reused
        // for the record's time, receiveTime and recordTime.
        Map<String,Object> map = new LinkedHashMap<>();
        map.put(CheckmeO2Constants.DataKeys.pi,pi);
        map.put(DataType.DataKey.time,System.currentTimeMillis());
        map.put(CheckmeO2Constants.DataKeys.spo2,Integer.valueOf(spo2));
        map.put(CheckmeO2Constants.DataKeys.pr,Integer.valueOf(pr));
        // Falls back to -1 when no battery reading has arrived yet.
        if(batteryInfo!=null && batteryInfo.get("batteryLevel")!=null)
            map.put(DataType.DataKey.battery, batteryInfo.get("batteryLevel"));
        else
            map.put(DataType.DataKey.battery, -1);

        VitalData vitalData = new VitalData();
        vitalData.deviceID = device.getId();
        vitalData.deviceId = device.getId();
        vitalData.deviceModel = DeviceModel.ChoiceMMed_C208S;
        vitalData.putData(CheckmeO2Constants.DataKeys.deviceType, DeviceModel.ChoiceMMed_C208S.name());
        vitalData.deviceName = device.getName();
        vitalData.deviceSN = device.getSn();
        vitalData.setTime((Long)map.get(DataType.DataKey.time));
        vitalData.putData(DataType.DataKey.time, map.get(DataType.DataKey.time));
        vitalData.putData(DataType.DataKey.receiveTime, map.get(DataType.DataKey.time));
        vitalData.putData(DataType.DataKey.flash, Boolean.FALSE);
        vitalData.putData(DataType.DataKey.rssi, device.getRssi());
        // A second receiveTime is taken here, after the one copied from the map above.
        vitalData.putData(DataType.DataKey.receiveTime, System.currentTimeMillis());
        // Device-info extras from setup, such as model, firmware and sn, are attached to every
        // record as JSON.
        vitalData.putData(DataType.DataKey.deviceInfo, GSON.toJson(device.getExtras()));
        vitalData.addExtras(map);
        SampleData sampleData = new SampleData(vitalData);

        // dataReceiveListener is assigned when it is declared. It forwards to dataListener only when
        // that is set.
        if (dataReceiveListener != null) {
            // "data" and recordTime are added only to the forwarded map, after addExtras has
            // already been called with it.
            map.put("data",sampleData);
            map.put(DataType.DataKey.recordTime,map.get(DataType.DataKey.time));
            dataReceiveListener.onReceiveData(device,map);
        }
        LogUtils.v(LOG_TAG, LogCommon.getPrefix(device,this) + ", " + GSON.toJson(vitalData), new Object[0]);
        // Saving happens after listeners are notified and is done through a posted event rather
        // than a direct write.
        DatabaseManager.postDataSaveEvent(vitalData);
    }

    /**
     * Called on each timer tick. It refreshes batteryInfo and the extras and notifies
     * dataListener, but does not touch the session fields.
     */
    public final void readBatteryLevel() {
        readBatteryInfo(new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                int batteryLevel = (Integer) map.get(BatteryService.Characteristics.batteryLevel.name());
                updateBatteryLevel(batteryLevel);
                if (dataListener != null)
                    dataListener.onBatteryChange(device, batteryInfo);
            }
        });
    }

    public void startBatteryTimer() {
        // Cancelling the previous id first leaves at most one interval running, even if the device
        // becomes ready more than once.
        batteryTimer.cancel(batteryTimerId);
        // RxTimer.interval is given a period of 60000 and calls readBatteryLevel on each tick. The
        // returned id replaces the stored one.
        batteryTimerId = this.batteryTimer.interval(60000,  new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                readBatteryLevel();
            }
        });
    }


    public void stopBatteryTimer() {
        batteryTimer.cancel(batteryTimerId);
    }

    @Override
    public void close() {
        // The timer is stopped before the parent closes, so no battery read is started on a
        // connection that is being torn down.
        stopBatteryTimer();
        super.close();
    }

    public void readCurrentTime(Callback callback) {
        // Executes a ReadCurrentTime command for this device; the result is delivered only through
        // the supplied callback.
        new ReadCurrentTime(this.device,callback).execute();
    }

}
