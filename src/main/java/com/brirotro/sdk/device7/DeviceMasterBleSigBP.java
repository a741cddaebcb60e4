/*
 * Drives a Bluetooth SIG blood pressure device through a setup chain: read device info, read
 * battery, read current time, announce readiness, check for the blood pressure service, then open
 * measurement indications. Each step's callback starts the next one. Battery and time read
 * failures still let the chain go on, while a device info failure or a missing service ends setup
 * with an error to the connect listener. Indicated measurements are decoded into SampleData, saved
 * to the database, and passed to SigDataManager and the data listener. Battery level is kept in
 * batteryInfo and refreshed from battery notifications and from a repeating timer started at
 * readiness and stopped on close.
 */
package com.brirotro.sdk.device7;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.ble.BleDeviceManager;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;
import com.brirotro.sdk.common.ble.connect.request.IndicateRequest;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.sig.SigDataManager;
import com.brirotro.sdk.device.sig.bp.BleSigBPConstants;
import com.brirotro.sdk.device.sig.glucose.command.ReadDeviceInfo;
import com.brirotro.sdk.device.sig.glucose.command.ReadBatteryInfo;
import com.brirotro.sdk.device.sig.glucose.command.ReadCurrentTime;
import com.brirotro.sdk.device.sig.uuid.BatteryService;
import com.brirotro.sdk.device.sig.uuid.CurrentTimeService;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.RxTimer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.common.callback.DateTimeDataCallback;
import no.nordicsemi.android.ble.data.Data;

public class DeviceMasterBleSigBP extends DeviceMaster {
    public static final String TAG = "DeviceMaster_BLE_SIG_BP";

    public static final UUID BLOOD_PRESSURE_SERVICE =
            UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    public static final UUID BLOOD_PRESSURE_MEASUREMENT =
            UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
    public static final UUID INTERMEDIATE_CUFF_PRESSURE =
            UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");

    /**
     * Single-entry map keyed by the batteryLevel enum name. It stays null until updateBatteryLevel
     * first runs, and each update replaces the whole map.
     */
    public Map<String, Object> batteryInfo;
    /**
     * Set by hasRequiredService. Its being non-null is what the service check reports.
     */
    public BluetoothGattCharacteristic bpCharacteristic;

    @Override
    public Map<String, Object> getExtras() {
        return batteryInfo;
    }

    public void readDeviceInfo(Callback callback) {
        new ReadDeviceInfo(device, callback).execute();
    }

    public void readCurrentTime(Callback callback) {
        new ReadCurrentTime(device, callback).execute();
    }

    @Override
    public void setUpConnection(BluetoothConnectListener connectListener, BleConnectOptions options) {
        new ReadDeviceInfo(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                // Some result keys are stored under other names: serialNumber becomes sn,
                // firmwareVersion becomes fwVersion, and manufacture becomes manufacturer.
                // modelNumber is later copied into each parsed record as productType.
                device.putExtraInfo("modelNumber", result.get("modelNumber"));
                device.putExtraInfo("systemId", result.get("systemId"));
                device.putExtraInfo("sn", result.get("serialNumber"));
                device.putExtraInfo("fwVersion", result.get("firmwareVersion"));
                device.putExtraInfo("hwVersion", result.get("hardwareVersion"));
                device.putExtraInfo("softwareVersion", result.get("softwareVersion"));
                device.putExtraInfo("manufacturer", result.get("manufacture"));

                startBatteryRead(DeviceMasterBleSigBP.this);
            }

            @Override
            public void onError(int code, String message) {
                // Pending requests are cancelled before the error is reported, so that no later
                // step of the chain fires after setup has failed.
                cancelRequests();
                if (connectListener != null) {
                    connectListener.onError(device, code, message);
                }
            }
        }).execute();
    }

    /**
     * Looks the characteristic up on the live GATT for this device id. The service is needed
     * before indications can be opened, and the check is made only after readiness has been
     * announced.
     */
    public final boolean hasRequiredService(Device device) {
        BluetoothGatt gatt = connectionManager.getBluetoothGatt(device.getId());

        BluetoothGattService service = gatt.getService(BLOOD_PRESSURE_SERVICE);
        if (service != null) {
            bpCharacteristic = service.getCharacteristic(BLOOD_PRESSURE_MEASUREMENT);
        }

        return bpCharacteristic != null;
    }

    @Override
    public void onCharacteristicData(Device device, BluetoothGattCharacteristic characteristic, byte[] data) {
        // Only the battery level characteristic is handled here. Blood pressure measurements
        // arrive through the listener registered in enableBpIndications.
        if (characteristic.getUuid().equals(BatteryService.Characteristics.batteryLevel.getUUID())) {
            Data d = new Data(data);
            // A battery payload must be exactly one byte and in the range 0 to 100. For example, a
            // byte of 0x55 gives 85 and is accepted, while 0xC8 gives 200 and is dropped without
            // notifying anyone.
            if (d.size() == 1) {
                int batteryLevel = d.getIntValue(Data.FORMAT_UINT8, 0);
                if (batteryLevel >= 0 && batteryLevel <= 100) {
                    updateBatteryLevel(batteryLevel);
                    if (dataListener != null) {
                        dataListener.onBatteryChange(this.device, batteryInfo);
                    }
                }
            }
        }
    }

    @Override
    public void notifyDeviceReady(BluetoothConnectListener connectListener) {
        super.notifyDeviceReady(connectListener);
        startTimer();
    }

    public void readBatteryInfo(Callback callback) {
        new ReadBatteryInfo(device, callback).execute();
    }

    public final void updateBatteryLevel(int batteryLevel) {
        // A new map is built on every call rather than mutating the old one, so a map already
        // handed to a listener keeps the value it had.
        Map<String, Object> info = new HashMap<>();
        info.put(BatteryService.Characteristics.batteryLevel.name(), batteryLevel);

        batteryInfo = info;

        device.putExtraInfo(BatteryService.Characteristics.batteryLevel.name(), batteryLevel);
    }

    /**
     * Forwards each callback to dataListener unchanged, and does nothing for any callback while
     * dataListener is null.
     */
    public DataReceiveListener dataReceiveListener = new DataReceiveListener() {
        @Override
        public void onLeadStatusChange(Device device, boolean onOrOff) {
            if (dataListener != null) {
                dataListener.onLeadStatusChange(device, onOrOff);
            }
        }

        @Override
        public void onReceiveData(Device device, Map<String, Object> map) {
            if (dataListener != null) {
                dataListener.onReceiveData(device, map);
            }
        }

        @Override
        public void onFlashUploadFinish(Device device) {
            if (dataListener != null) {
                dataListener.onFlashUploadFinish(device);
            }
        }

        @Override
        public void onFlashStatusChange(Device device, int remainderFlashBlock) {
            if (dataListener != null) {
                dataListener.onFlashStatusChange(device, remainderFlashBlock);
            }
        }

        @Override
        public void onDeviceInfoUpdate(Device device, Map<String, Object> map) {
            if (dataListener != null) {
                dataListener.onDeviceInfoUpdate(device, map);
            }
        }

        @Override
        public void onBatteryChange(Device device, Map<String, Object> map) {
            if (dataListener != null) {
                dataListener.onBatteryChange(device, map);
            }
        }
    };

    public RxTimer rxTimer = new RxTimer();
    /**
     * Id of the current battery polling interval. Only the latest one is held, which is why
     * startTimer cancels the old id before storing a new one.
     */
    public long timerId;


    /**
     * The static forwarders below take the instance explicitly so the anonymous callbacks can pass
     * DeviceMasterBleSigBP.this and step the chain along.
     */
    public static void startBatteryRead(DeviceMasterBleSigBP target) {
        target.readBatteryLevel();
    }

    public static void startTimeSync(DeviceMasterBleSigBP target) {
        target.syncDeviceTime();
    }


    public static boolean checkService(DeviceMasterBleSigBP target, Device device) {
        return target.hasRequiredService(device);
    }


    public static void startNotifications(DeviceMasterBleSigBP target) {
        target.enableBpIndications();
    }

    public static void startBatteryPolling(DeviceMasterBleSigBP target) {
        target.pollBatteryLevel();
    }

    /**
     * 开启通知
     */
    public final void enableBpIndications() {
        // The listener is added before indications are enabled, so the first measurement is not
        // missed. Payloads under 7 bytes are never parsed.
        connectionManager.addCharacteristicListener(device.getId(), new BleDeviceManager.CharacteristicListener() {
            @Override
            public void onCharacteristicChanged(CharacteristicChangedEvent event) {
                if (event != null) {
                    byte[] data = event.data;
                    if (data != null && data.length >= 7) {
                        parseBloodPressure(data);
                    }
                }
            }
        });

        // Once indications are confirmed open, the battery read runs again. That leads back into
        // syncDeviceTime, and because the device is already ready by then, only the time fields
        // are refreshed.
        BleDeviceManager.getInstance().openIndicate(device.getId(), BLOOD_PRESSURE_SERVICE, BLOOD_PRESSURE_MEASUREMENT,
                new IndicateRequest.IndicateListener() {
                    @Override
                    public void onComplete() {
                        startBatteryRead(DeviceMasterBleSigBP.this);
                    }

                }, true);
    }

    /**
     * A battery result here updates only the device extra info, not batteryInfo. Both success and
     * failure continue to the time sync, so a device with no battery service still completes
     * setup.
     */
    public final void readBatteryLevel() {
        new ReadBatteryInfo(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                int batteryLevel = (int) result.get(BatteryService.Characteristics.batteryLevel.name());
                device.putExtraInfo(BatteryService.Characteristics.batteryLevel.name(), batteryLevel);

                startTimeSync(DeviceMasterBleSigBP.this);
            }

            @Override
            public void onError(int code, String message) {
                startTimeSync(DeviceMasterBleSigBP.this);
            }
        }).execute();

    }

    public final void syncDeviceTime() {
        // Only the first result before ready goes on to the service check and indications. The
        // error path announces readiness and then runs the service check.
        new ReadCurrentTime(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                // The device's own clock reading and the local session start are taken together on
                // each successful time read, including later passes through this method.
                lastTime = (Long) result.get(CurrentTimeService.Characteristics.currentTime.name());
                sessionStartTime = System.currentTimeMillis();
                if (!isReady()) {
                    // notifyDeviceReady also starts the battery polling timer, so polling begins
                    // before the service check has run.
                    notifyDeviceReady(connectListener);

                    readBatteryInfo(new Callback() {
                        @Override
                        public void onComplete(Map<String, Object> result) {

                            int batteryLevel = (int) result.get(BatteryService.Characteristics.batteryLevel.name());
                            // This read, unlike readBatteryLevel, fills batteryInfo and notifies
                            // the data listener before the service check runs. A failed read skips
                            // both steps and goes straight to the service check.
                            applyBatteryLevel(DeviceMasterBleSigBP.this, batteryLevel);

                            if (dataListener != null) {
                                dataListener.onBatteryChange(device, batteryInfo);
                            }

                            enableIndicationsIfSupported();
                        }

                        @Override
                        public void onError(int code, String message) {
                            enableIndicationsIfSupported();
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!isReady()) {
                    notifyDeviceReady(connectListener);
                    enableIndicationsIfSupported();
                }
            }
        }).execute();

    }

    /**
     * Either opens indications or ends setup with a fixed error code and message after cancelling
     * requests. In the error case no indications are ever registered.
     */
    private void enableIndicationsIfSupported() {
        if (checkService(DeviceMasterBleSigBP.this, device)) {
            startNotifications(DeviceMasterBleSigBP.this);
        } else {
            cancelRequests();
            if (connectListener != null) {
                connectListener.onError(device, 3108, "required service not supported");
            }
        }
    }

    /**
     * The periodic tick: each success replaces batteryInfo and pushes it to the data listener.
     */
    public final void pollBatteryLevel() {
        readBatteryInfo(new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                int batteryLevel = (int) result.get(BatteryService.Characteristics.batteryLevel.name());
                applyBatteryLevel(DeviceMasterBleSigBP.this, batteryLevel);

                if (dataListener != null) {
                    dataListener.onBatteryChange(device, batteryInfo);
                }
            }
        });
    }

    public static void applyBatteryLevel(DeviceMasterBleSigBP target, int batteryLevel) {
        target.updateBatteryLevel(batteryLevel);
    }

    public void startTimer() {
        // Cancelling first keeps a repeated call, such as a second readiness notice, from leaving
        // an earlier interval running with no id left to stop it.
        rxTimer.cancel(timerId);
        timerId = rxTimer.interval(60 * 1000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                startBatteryPolling(DeviceMasterBleSigBP.this);
            }
        });
    }

    public void stopTimer() {
        rxTimer.cancel(timerId);
    }

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Decodes a SIG blood pressure measurement record, builds a log summary, and emits a
     * SampleData. The caller guarantees at least 7 bytes, which covers the flags byte and the
     * three pressure values. Optional fields are read in a fixed order, each gated by its flag
     * bit: timestamp, pulse rate, user id, status.
     */
    public void parseBloodPressure(byte[] bloodPressureValue) {
        final StringBuilder stringBuilder = new StringBuilder();
        final Data data = new Data(bloodPressureValue);

        int offset = 0;
        // The flag bits map as follows: bit 0 is the unit (0 for mmHg, 1 for kPa), bit 1
        // timestamp, bit 2 pulse rate, bit 3 user id, and bit 4 measurement status. For example,
        // flags 0x06 means mmHg with a timestamp and a pulse rate, so the timestamp is at bytes 7
        // to 13, the pulse at bytes 14 to 15, and the record is 16 bytes long.
        final int flags = data.getIntValue(Data.FORMAT_UINT8, offset);
        final byte unit = (byte) (flags & 0x01);
        final boolean timestampPresent = ((flags & 0x02) > 0);
        final boolean pulseRatePresent = ((flags & 0x04) > 0);
        final boolean userIDPresent = ((flags & 0x08) > 0);
        final boolean measurementStatusPresent = ((flags & 0x10) > 0);

        // Each pressure is a 2-byte SFLOAT, so the three values sit at offsets 1, 3 and 5 and end
        // at byte 7.
        final float systolic = data.getFloatValue(Data.FORMAT_SFLOAT, offset + 1);
        final float diastolic = data.getFloatValue(Data.FORMAT_SFLOAT, offset + 3);
        final float meanArterialPressure = data.getFloatValue(Data.FORMAT_SFLOAT, offset + 5);
        final String unitString = unit == 0 ? "mmHg" : "kPa";
        stringBuilder.append("Systolic: ").append(systolic).append(unitString)
                .append("\nDiastolic: ").append(diastolic).append(unitString)
                .append("\nMean AP: ").append(meanArterialPressure).append(unitString);
        offset += 7;

        final long currentTime = System.currentTimeMillis();

        // 解析时间先
        long time;
        if (timestampPresent) {
            // The date-time field is 7 bytes. Decoded times below the fixed threshold are replaced
            // by the receive time, which later marks the record as flash data with no battery
            // value.
            final Calendar calendar = DateTimeDataCallback.readDateTime(data, offset);
            time = calendar.getTime().getTime();
            if (time < 21312000000L) {
                time = currentTime;
            }
            final long localTime = time;
            String.format(Locale.US, "%1$te %1$tb %1$tY, %1$tH:%1$tM:%1$tS", calendar);
            stringBuilder.append("\nTimestamp: ").append(localTime);
            offset += 7;
        } else {
            // A value of -1 marks a missing timestamp. It fails the recency checks below, so such
            // a record is always stored as flash data.
            time = -1;
        }

        // Without the pulse flag the record carries -1 as its heart rate.
        float pulseRate = -1;
        if (pulseRatePresent) {
            pulseRate = data.getFloatValue(Data.FORMAT_SFLOAT, offset);
            // The same two bytes are reread as a raw integer to recognise SFLOAT special codes,
            // which are only logged; the float value is still stored.
            final int rawPulseRate = data.getIntValue(Data.FORMAT_UINT16, offset);
            if (rawPulseRate == 0x07FF) {
                LogUtils.w(TAG, LogCommon.getPrefix(device) + ", #onError: pulseRate = 0x07FF, NaN");
            } else if (rawPulseRate == 0x0800) {
                LogUtils.w(TAG, LogCommon.getPrefix(device) + ", #onError: pulseRate = 0x0800, NRes");
            } else if (rawPulseRate == 0x07FE) {
                LogUtils.w(TAG, LogCommon.getPrefix(device) + ", #onError: pulseRate = 0x07FE, + infinity");
            } else if (rawPulseRate == 0x0802) {
                LogUtils.w(TAG, LogCommon.getPrefix(device) + ", #onError: pulseRate = 0x802, - infinity");
            }
            offset += 2;
            stringBuilder.append("\nPulse: ").append(pulseRate).append(" bpm");
        }

        // The user id defaults to 0 when no user id byte is present.
        int userId = 0;
        if (userIDPresent) {
            userId = data.getIntValue(Data.FORMAT_UINT8, offset);
            offset += 1;
            stringBuilder.append("\nUser ID: ").append(userId);
        }

        if (measurementStatusPresent) {
            // The status is 16 bits. Bits 3 and 4 together form a two-value pulse range field, so
            // they are compared as a pair rather than tested one by one.
            final int status = data.getIntValue(Data.FORMAT_UINT16, offset);
            if ((status & 0x0001) > 0) {
                stringBuilder.append("\nBody movement detected");
            }
            if ((status & 0x0002) > 0) {
                stringBuilder.append("\nCuff too lose");
            }
            if ((status & 0x0004) > 0) {
                stringBuilder.append("\nIrregular pulse detected");
            }
            // For example, a status of 0x0009 gives 0x0009 & 0x0018 = 0x0008, which means above
            // the upper limit, plus body movement from bit 0.
            if ((status & 0x0018) == 0x0008) {
                stringBuilder.append("\nPulse rate exceeds upper limit");
            }
            if ((status & 0x0018) == 0x0010) {
                stringBuilder.append("\nPulse rate is less than lower limit");
            }
            if ((status & 0x0018) == 0x0018) {
                stringBuilder.append("\nPulse rate range: Reserved for future use ");
            }
            if ((status & 0x0020) > 0) {
                stringBuilder.append("\nImproper measurement position");
            }
        }

        LogUtils.i(LogCommon.getPrefix(device, this) + ", " + stringBuilder.toString());

        SampleData sampleData = new SampleData();
        sampleData.deviceID = device.getId();
        sampleData.deviceId = device.getId();
        sampleData.putData(DataType.DataKey.deviceType, device.getModel().name());
        sampleData.putData(DataType.DataKey.deviceType, DeviceModel.BleSig_BP.name());
        sampleData.deviceModel = DeviceModel.BleSig_BP;
        sampleData.deviceName = device.getName();
        // recent records with a valid device timestamp are live data, everything else counts as flash data
        if (time != currentTime && time + 60 * 1000 >= currentTime) {
            sampleData.putData(DataType.DataKey.flash, false);
        } else {
            sampleData.putData(DataType.DataKey.flash, true);
        }

        if (userIDPresent) {
            sampleData.putData(BleSigBPConstants.DataKeys.userId, userId);
        } else {
            sampleData.putData(BleSigBPConstants.DataKeys.userId, 0);
        }
        sampleData.putData(BleSigBPConstants.DataKeys.productType, device.getExtraInfo("modelNumber"));
        sampleData.putData(BleSigBPConstants.DataKeys.unit, unitString);
        sampleData.putData(BleSigBPConstants.DataKeys.sys, systolic);
        sampleData.putData(BleSigBPConstants.DataKeys.dia, diastolic);
        // Battery is attached only when a level is known and the record is at most 30 minutes old,
        // using the same not-equal-to-receive-time rule. Otherwise -1 is written, so an older
        // reading is not tied to the current battery level.
        if (batteryInfo != null && batteryInfo.get(BatteryService.Characteristics.batteryLevel.name()) != null) {
            if (time != currentTime && time + 1 * 30 * 60 * 1000L >= currentTime) {
                sampleData.putData(DataType.DataKey.battery, batteryInfo.get(BatteryService.Characteristics.batteryLevel.name()));
            } else {
                sampleData.putData(DataType.DataKey.battery, -1);
            }
        } else {
            sampleData.putData(DataType.DataKey.battery, -1);
        }
        sampleData.putData(BleSigBPConstants.DataKeys.heartRate, pulseRate);
        sampleData.putData(DataType.DataKey.deviceInfo, GSON.toJson(device.getExtras()));
        // time may be -1 here when the record had no timestamp, and the same value goes into the
        // time and recordTime keys.
        sampleData.setTime(time);
        // An empty or null serial number is replaced by "N/A".
        sampleData.deviceSN = TextUtils.isEmpty(device.getSn()) ? "N/A" : device.getSn();

        sampleData.putData(DataType.DataKey.time, time);
        sampleData.putData(DataType.DataKey.recordTime, time);
        sampleData.putData(DataType.DataKey.receiveTime, currentTime);

        // The record is queued for saving before any listener sees it. The same map, with the
        // record under the key "data", then goes to SigDataManager and to dataListener.
        DatabaseManager.postDataSaveEvent(new VitalData(sampleData));

        Map<String, Object> mapData = new HashMap<>();
        mapData.put("data", sampleData);


        LogUtils.v(TAG, LogCommon.getPrefix(device, this) + ", " + GSON.toJson(mapData));
        SigDataManager.getInstance().notifySigBPData(mapData);
        if (dataListener != null) {
            dataListener.onReceiveData(device, mapData);
        }
    }

    @Override
    public void close() {
        stopTimer();
        super.close();
    }

    /**
     * Only passes its arguments to DeviceMaster; state such as batteryInfo is filled later during
     * setup.
     */
    public DeviceMasterBleSigBP(Context context, DeviceHub hub, Device d) {
        super(context, hub, d);
    }

}
