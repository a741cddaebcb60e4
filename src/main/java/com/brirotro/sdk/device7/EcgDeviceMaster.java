/*
 * Drives one ECG patch over BLE: a sequential connect chain of device commands, parsing of
 * notified bytes, and fan-out of parsed results. setUpConnection starts the chain, and each
 * command's success callback issues the next step: RSSI and model info, then versions, notify
 * setup, serial number and patch status, then baseline check, clock sync, optional sampling, a
 * delayed ready notice and the initial ack. Most failing steps call cancelRequests, which closes
 * the master, and then report onError. Notified bytes reach streamProtocol together with the
 * queue's current command, and ReceiveListener turns parsed results into shared state, cloud
 * events and listener calls.
 */
package com.brirotro.sdk.device7;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.command.CommandBase.PatchStatusEvent;
import com.brirotro.sdk.base.CommandFactory;
import com.brirotro.sdk.base.CommandQueue;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.command2.SetTimeZoneCommand;
import com.brirotro.sdk.common.ble.connect.BleConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadRemoteRssi;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.stream.posture.PostureCalibrationHelper;
import com.brirotro.sdk.device.vv330.DataStreamConfig;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.device.vv330.helper.VitalHelper;
import com.brirotro.sdk.event.store.SensorEventStore;
import com.brirotro.sdk.logging2.LogEventHelper;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.MapUtils;
import com.brirotro.sdk.vitalmanager.VV330VitalBleManager;
import com.brirotro.sdk.vitalmanager.VitalDataDispatcher;
import com.brirotro.sdk.vitalmanager.VitalDataHandler;
import com.brirotro.sdk.common.ble.BleDeviceManager.CharacteristicListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 用于控制 vv310、vv330 类心电设备（sdk内部使用）
 */
public class EcgDeviceMaster extends DeviceMaster implements BleConnectListener, CharacteristicListener {

    /**
     * Tag for the log lines that pass one; several log calls in this class use only the device
     * prefix instead.
     */
    public static final String TAG = "DeviceMaster_ECG";

    /**
     * 最近一次收到数据的时间
     */
    public long lastDataTime;

    /**
     * Written from two sources: the number read by command 1001 during connect, and each
     * remaining-flash-block count reported through onFlashStatusChange, so it holds whichever of
     * them was written last.
     */
    public long patchNumber;
    // 是否开启背景电算法
    public Boolean baseLineAlgoOpen;

    // flash 清除事件的待触发标记
    public boolean flashClearPending;
    // 上一次上报低电事件的时间
    public long lastBatteryEventTime = 0L;


    /**
     * Last status read by command 1017 or delivered by a PatchStatusEvent; finishConnect reads
     * samplingMultiple from this field rather than from its parameter, and storeBatteryInfo
     * mirrors battery data into it when present.
     */
    public PatchStatusInfo patchStatus;
    /**
     * Stream parser for notified bytes; null until startStreaming calls createStreamProtocol and
     * again after close. Several connect-chain steps (setSnAndHwVersion, finishConnect,
     * ConnectTask) use it unchecked and rely on the chain having created it first.
     */
    public VitalDataHandler streamProtocol;


    // 姿态校准
    public PostureCalibrationHelper.CalibrationType calibrationType;


    /**
     * Most recent battery reading, from patch status or battery notifications; null until the
     * first one, and getExtras then reports it as null.
     */
    public BatteryInfo batteryInfo;
    /**
     * Built from the patch status in readPatchStatus and destroyed by close; while null,
     * getDataStreamMode answers None and setDataStreamMode fails with 3210.
     */
    public DataStreamConfig dataStreamConfig;

    /**
     * Commands issued through handleCommand wait here; onCharacteristicData hands the queue's
     * current command to the parser so it sees which command is in flight, and close clears the
     * queue.
     */
    public CommandQueue commandQueue = new CommandQueue();
    /**
     * Builds the RealCommand for each chain step; each one carries its own callback, which decides
     * the next step.
     */
    public CommandFactory commandFactory = new CommandFactory();


    /**
     * Set by startPostureCalibration and cleared only by clearCalibration; readers poll it through
     * isCalibrationPending.
     */
    public boolean calibrationPending;


    /**
     * 温度补偿的key
     */
    public static final String TEMPERATURE_COMPENSATION_KEY = "key_temperature_compensation_pre";


    /**
     * Created during field initialization with this master as owner and passed to whichever parser
     * createStreamProtocol builds, so all parsed results come back through it.
     */
    public DataReceiveListener dataReceiveListener = new ReceiveListener(this);

    /**
     * Only events whose device address equals this device's id pass, so one master ignores
     * notifications meant for other connected patches.
     */
    private void handleCharacteristicEvent(CharacteristicChangedEvent event) {
        if (event.device == null || event.device.getAddress().isEmpty() || !event.device.getAddress().equals(device.getId())) {
            return;
        }
        // 没有要解析的数据直接返回
        if (event.characteristic == null || event.characteristic.getUuid() == null || null == event.data || event.data.length == 0) {
            return;
        }
        onCharacteristicData(device, event.characteristic, event.data);
    }

    /**
     * Every fatal chain failure calls this, so the parser, the data-stream config and the command
     * queue are torn down through close before onError is reported.
     */
    @Override
    public void cancelRequests() {
        this.close();
    }


    /**
     * 连接完成后通知设备就绪，并延迟设置 ack
     */
    private static class ConnectTask implements Runnable {
        /**
         * ConnectTask is posted by finishConnect 100 ms after the chain ends; it keeps the
         * listener and options so the follow-up ack step can still use them.
         */
        private final BleConnectOptions options;
        private final BluetoothConnectListener listener;
        private final EcgDeviceMaster self;


        private ConnectTask(EcgDeviceMaster self, BluetoothConnectListener listener, BleConnectOptions options) {
            this.self = self;
            this.listener = listener;
            this.options = options;
        }

        @Override
        public void run() {
            // Ready is announced first, which also starts the time-zone sync; then the parser's
            // release runs and the initial ack is deferred by one second.
            self.notifyDeviceReady(listener);
            self.streamProtocol.release();
            self.mainHandler.postDelayed(new ConnectDelayTask(this), 1000);
        }

        /**
         * Runs one second after ConnectTask and reaches the listener and options through it in
         * order to send the initial ack.
         */
        private static class ConnectDelayTask implements Runnable {
            private final ConnectTask connectTask;

            ConnectDelayTask(ConnectTask connectTask) {
                this.connectTask = connectTask;
            }

            @Override
            public void run() {
                connectTask.self.sendInitialAck(connectTask.listener, connectTask.options);
            }
        }
    }


    /**
     * Returns None while no config exists, that is before readPatchStatus succeeds and after
     * close.
     */
    public DataStreamMode getDataStreamMode() {
        return null == dataStreamConfig ? DataStreamMode.None : dataStreamConfig.getDataStreamMode();
    }

    /**
     * Keeps the patch's clock zone in line with the phone. It reads device state with 2034,
     * compares the patch's stored zone with the phone's current one, and writes it with 2035 only
     * when they differ.
     */
    public final void syncTimeZone() {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        if (VersionUtils.compareVersion(fwVersion, "3.0.0.0017") < 0) {
            //Since fw 3.0.0.0017 support time zone
            return;
        }
        fetchDeviceState(new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                Calendar instance = Calendar.getInstance();
                // Calendar offsets are in milliseconds and include daylight saving. Example: UTC+8
                // without DST gives 28800000 ms, so timeZone = 28800 s and zoneHours = 8.
                int zoneOffset = instance.get(Calendar.ZONE_OFFSET);
                int dstOffset = instance.get(Calendar.DST_OFFSET);
                int ms = zoneOffset + dstOffset;
                int timeZone = ms / 1000;

                // Firmware below 3.0.0.0021 keeps whole hours under timeZone, with 8 when the key
                // is missing; newer firmware keeps seconds under timeZoneOffset, with 28800 when
                // it is missing.
                if (VersionUtils.compareVersion(fwVersion, "3.0.0.0021") < 0) {
                    // 小于fw 3.0.0.0021，sdk用timezone同步手机的zone
                    int patchTimeZone = MapUtils.parserMapValue(data, "timeZone", Integer.class, 8);
                    // Integer division drops partial hours: a phone at UTC+5:30 gives 19800 s and
                    // zoneHours 5, and UTC-3:30 gives -3, so half-hour zones are sent rounded
                    // toward zero.
                    int zoneHours = timeZone / 3600;
                    if (patchTimeZone != zoneHours) {
                        // 如果补丁时区和当前时区不同，则发送给固件
                        LogUtils.w(TAG, LogCommon.getPrefix(device) + ", patch timeZone = " + patchTimeZone + ", mobile timeZone = " + zoneHours);
                        // Success only logs; a failed write is handled inside sendTimeZone, which
                        // closes the master and reports to connectListener.
                        sendTimeZone(zoneHours, new Callback() {
                            @Override
                            public void onComplete(Map<String, Object> data) {
                                LogUtils.w(TAG, LogCommon.getPrefix(device) + ", time zone sync finish, sensor will restart now");
                            }
                        });
                    }
                } else {
                    // 大于等于fw 3.0.0.0021，sdk用timezoneoffset同步手机zone与utc时差
                    int patchTimeZoneOffset = MapUtils.parserMapValue(data, "timeZoneOffset", Integer.class, 28800);

                    // Example: the patch reports 28800 and the phone is at UTC+9 with no daylight
                    // saving, giving 32400, so 32400 is written; equal values send nothing.
                    if (patchTimeZoneOffset != timeZone) {
                        // 如果补丁时区偏移和时区偏移不一致，则进行同步
                        LogUtils.w(TAG, LogCommon.getPrefix(device) + ", patch timeZone offset = " + patchTimeZoneOffset + ", mobile timeZone offset = " + timeZone);
                        sendTimeZone(timeZone, new Callback() {
                            @Override
                            public void onComplete(Map<String, Object> data) {
                                LogUtils.w(TAG, LogCommon.getPrefix(device) + ", time zone sync finish, sensor will restart now");
                            }
                        });
                    }
                }

            }
        });
    }


    /**
     * 连接检验因子
     */
    public static class ConnectFactor { // 连接因子
        /**
         * force sync
         */
        public boolean forceSync;

        /**
         * lead on
         */
        public boolean leadOn;

        /**
         * sampling
         */
        public boolean sampling;

        /**
         * 是否处于充电中
         */
        public boolean inCharging;


        /**
         * Each setter returns this, so connectProcess can build a factor in one chained
         * expression.
         */
        public ConnectFactor setInCharging(boolean inCharging) {
            this.inCharging = inCharging;
            return this;
        }

        /**
         * Sync is skipped only when it is not forced, the lead is on, the patch is sampling and it
         * is not charging; if any one of these fails, a clock sync is needed. Example: forceSync
         * false, leadOn true, sampling true, inCharging false gives false.
         */
        public boolean isSyncRequired() {
            return forceSync || !leadOn || !sampling || inCharging;
        }

        public ConnectFactor setLeadOn(boolean leadOn) {
            this.leadOn = leadOn;
            return this;
        }

        public ConnectFactor setSampling(boolean sampling) {
            this.sampling = sampling;
            return this;
        }

        public ConnectFactor setForceSync(boolean userForceSync) {
            this.forceSync = userForceSync;
            return this;
        }

    }


    public EcgDeviceMaster(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);
    }

    /**
     * Receives parsed results from the stream parser, updates the owner's shared state and cloud
     * events, and then forwards them to dataListener and statusListener when these are set.
     */
    private static class ReceiveListener implements DataReceiveListener {

        /**
         * A single task instance is reused, so removeCallbacks in scheduleLeadOffCheck can cancel
         * an earlier posting of it.
         */
        private Runnable leadOffCheck;

        private final EcgDeviceMaster owner;

        /**
         * 导联脱落且 100 s 内没有收到数据时上报事件
         */
        private static class LeadOffCheckTask implements Runnable {

            private final ReceiveListener receiveListener;

            private LeadOffCheckTask(ReceiveListener receiveListener) {
                this.receiveListener = receiveListener;
            }

            @Override
            public void run() {
                // The stored lead flag is read again when the task fires, so a lead-on reported in
                // the meantime makes the check do nothing; patchLeadStatus is written by
                // onLeadStatusChange and storePatchStatus.
                boolean isLeadOn = (boolean) receiveListener.owner.device.getExtraInfo("patchLeadStatus");
                if (!isLeadOn) {
                    // Data that arrives after lead-off postpones the report instead of cancelling
                    // it. Example: lead off at T, check at T+100 s, last data at T+30 s; the
                    // deadline T+130 s is still ahead, so the task reposts itself for the
                    // remaining 30 s.
                    long now = System.currentTimeMillis();
                    // 小于等于时，触发上报事件
                    if (getLastDataTime(receiveListener.owner) + 100 * 1000 <= now) {
                        // 上报事件
                        CloudEvent event = new CloudEvent()
                                .setSubtype("LeadOff")
                                .setType("sensorEvent")
                                .setSensorId(receiveListener.owner.device.getName())
                                .setSubjectId((String) VitalClient.getInstance().getBuilder().getExtra("subjectId"))
                                .setRecordTime(System.currentTimeMillis())
                                .setManual(1);
                        // The event goes both to the cloud-event database save and to the
                        // per-sensor local store, the same pair used for FlashClear and
                        // BatteryLow.
                        DatabaseManager.postCloudEventSave(new CloudEvent[]{event});
                        // 保存到本地
                        SensorEventStore.saveEvent(receiveListener.owner.device.getName(), event);

                    } else {
                        scheduleLeadOffCheck(receiveListener, getLastDataTime(receiveListener.owner) + 100 * 1000 - now);
                    }
                }
            }
        }

        /**
         * Static bridge that lets the static nested task reach the instance method.
         */
        private static void scheduleLeadOffCheck(ReceiveListener receiveListener, long delayMillis) {
            receiveListener.scheduleLeadOffCheck(delayMillis);
        }

        /**
         * Removing before posting keeps at most one check pending, so repeated lead-off reports
         * restart the 100 s wait rather than stacking tasks.
         */
        private void scheduleLeadOffCheck(long delayMillis) {
            owner.mainHandler.removeCallbacks(leadOffCheck);
            owner.mainHandler.postDelayed(leadOffCheck, delayMillis);
        }

        ReceiveListener(EcgDeviceMaster owner) {

            this.owner = owner;
            // The task is built after owner is set, because it reads owner when it runs.
            leadOffCheck = new LeadOffCheckTask(this);
        }

        @Override
        public void onReceiveData(Device device, Map<String, Object> result) {
            // The timestamp is taken before forwarding, so the lead-off check counts any data even
            // when no listener is attached.
            setLastDataTime(owner, System.currentTimeMillis());
            if (owner.dataListener != null) {
                owner.dataListener.onReceiveData(device, result);
            }
            // The sample listener is called only when the result's data entry is a SampleData, and
            // it also receives that sample's flash flag.
            if (owner.sampleDataListener != null && result.get("data") instanceof SampleData) {
                SampleData sampleData = (SampleData) result.get("data");
                owner.sampleDataListener.onReceiveSampleData(device, sampleData.isFlash(), sampleData);
            }
        }

        @Override
        public void onDeviceInfoUpdate(Device device, Map<String, Object> result) {
            if (owner.dataListener != null) {
                owner.dataListener.onDeviceInfoUpdate(device, result);
            }
            if (owner.statusListener != null) {
                owner.statusListener.onDeviceInfoUpdate(device, result);
            }
        }

        @Override
        public void onFlashStatusChange(Device device, int remainderFlashBlock) {
            // The remaining block count overwrites patchNumber on every call.
            setPatchNumber(owner, remainderFlashBlock);
            // A count above 30 arms the flag, and a later count of exactly 0 while armed fires one
            // FlashClear event and disarms it. Example: 45 arms, 12 keeps it armed, 0 reports and
            // disarms, and a second 0 reports nothing; a drop from 20 to 0 that never passed 30
            // reports nothing.
            if (remainderFlashBlock > 30) {
                // 擦除标记有效
                setFlashClearPending(owner, true);
            }

            if (remainderFlashBlock == 0 && isFlashClearPending(owner)) {
                // 当前flash序号是0，且擦除标记有效
                setFlashClearPending(owner, false);
                CloudEvent event = new CloudEvent()
                        .setSubtype("FlashClear")
                        .setType("sensorEvent")
                        .setSensorId(owner.device.getName())
                        .setManual(1)
                        .setSubjectId((String) VitalClient.getInstance().getBuilder().getExtra("subjectId"))
                        .setRecordTime(System.currentTimeMillis());
                DatabaseManager.postCloudEventSave(new CloudEvent[]{event});
                SensorEventStore.saveEvent(owner.device.getName(), event);
            }

            if (owner.dataListener != null) {
                owner.dataListener.onFlashStatusChange(device, remainderFlashBlock);
            }
            if (owner.statusListener != null) {
                owner.statusListener.onFlashStatusChange(device, remainderFlashBlock);
            }
        }

        @Override
        public void onFlashUploadFinish(Device device) {
            if (owner.dataListener != null) {
                owner.dataListener.onFlashUploadFinish(device);
            }
            if (owner.statusListener != null) {
                owner.statusListener.onFlashUploadFinish(device);
            }
        }

        @Override
        public void onBatteryChange(Device device, Map<String, Object> result) {
            // Each battery notice also triggers an RSSI refresh.
            owner.refreshRssi();
            // Only a BatteryInfo under data is stored; anything else is still forwarded to the
            // listeners unchanged.
            BatteryInfo batteryInfo = MapUtils.parserMapValue(result, "data", BatteryInfo.class, null);
            if (batteryInfo != null) {
                owner.storeBatteryInfo(batteryInfo);
            }
            if (owner.dataListener != null) {
                owner.dataListener.onBatteryChange(device, result);
            }
            if (owner.statusListener != null) {
                owner.statusListener.onBatteryChange(device, result);
            }
        }

        @Override
        public void onLeadStatusChange(Device device, boolean isLeadOn) {
            // The flag is stored first because a pending lead-off check reads it when it fires.
            owner.setExtraInfo("patchLeadStatus", isLeadOn);

            LogEventHelper.postEventWithLeadStatus(owner.device, "leadStatus", isLeadOn);

            if (isLeadOn) {
                // A lead that is back on cancels the pending check and resends the ack with an
                // error count of 0; a lead that goes off starts a fresh 100 s wait.
                owner.mainHandler.removeCallbacks(leadOffCheck);
                // 如果恢复接触，更新 ack
                owner.sendDataAck(0);
            } else {
                scheduleLeadOffCheck(100 * 1000);
            }
            if (owner.dataListener != null) {
                owner.dataListener.onLeadStatusChange(device, isLeadOn);
            }
            if (owner.statusListener != null) {
                owner.statusListener.onLeadStatusChange(device, isLeadOn);
            }
        }
    }


    /**
     * 将指令加入队列
     */
    @Override
    public void handleCommand(RealCommand command) {
        // Commands are only queued here; the parser receives the current one through
        // onCharacteristicData.
        commandQueue.add(command);
    }


    /**
     * 处理ble传入的数据
     *
     * @param device         设备
     * @param characteristic NotifyChange 的 characteristic
     * @param bytes          原始的byte数据
     */
    @Override
    public void onCharacteristicData(Device device, BluetoothGattCharacteristic characteristic, byte[] bytes) {
        // Frames whose first byte is 254 are logged as error frames and never reach the protocol.
        // This reads bytes[0] without a length check, so callers must drop empty payloads first,
        // as handleCharacteristicEvent does.
        if ((bytes[0] & 0xff) == 254) {
            LogUtils.w(LogCommon.getPrefix(this.device) + ", error frame = " + ByteUtils.byteToString(bytes));
            return;
        }

        // Bytes that arrive before startStreaming has built the parser, or after close, are
        // dropped.
        if (null == streamProtocol) {
            return;
        }

        streamProtocol.onReceive(this, commandQueue.getCurrent(), bytes);

    }

    /**
     * 关闭
     */
    @Override
    public void close() {
        // The base teardown runs first, then the config, queue and parser are cleared; nulling
        // them makes later callers see the not-connected state.
        super.close();
        if (dataStreamConfig != null) {
            dataStreamConfig.destroy();
            dataStreamConfig = null;
        }
        commandQueue.clear();
        if (streamProtocol != null) {
            streamProtocol.stop();
            streamProtocol = null;
        }
    }


    /**
     * 开启 notify
     *
     * @param listener 监听器
     */
    @Override
    public void enableNotification(NotifyRequest.NotifyChangeListener listener) {
        // Both overloads target this class's fixed service and characteristic UUIDs; the forms
        // without a log flag log by default.
        this.enableNotification(listener, true);
    }

    /**
     * 开启 read notify
     */
    @Override
    public void enableNotification(NotifyRequest.NotifyChangeListener listener, boolean enableLog) {
        enableNotification(listener, BleUuids.SERVICE_UUID, BleUuids.CHARACTERISTIC_UUID, enableLog);
    }

    /**
     * 关闭 notify
     */
    @Override
    public void disableNotification(Callback callback) {
        this.disableNotification(callback, true);
    }

    /**
     * 关闭 notify
     */
    @Override
    public void disableNotification(Callback callback, boolean enableLog) {
        disableNotification(callback, BleUuids.SERVICE_UUID, BleUuids.CHARACTERISTIC_UUID, enableLog);
    }


    @Override
    public void readRssi(Callback callback) {
        readRssi(callback, true);
    }

    @Override
    public void readRssi(Callback callback, boolean loggable) {
        // The integer RSSI is wrapped in a map under rssi, the key that setUpConnection reads
        // back; errors pass through unchanged.
        connectionManager.readRemoteRssi(device.getId(), new ReadRemoteRssi.ReadRssiListener() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete(int rssi, int status) {
                if (loggable) {
                    LogUtils.i(LogCommon.getPrefix(device, EcgDeviceMaster.this) + ", readRemoteRssi onComplete(rssi = " + rssi
                            + ", status = " + status + ")");
                }
                Map<String, Object> map = new HashMap<>();
                map.put("rssi", rssi);
                callback.onComplete(map);
            }

            @Override
            public void onError(int code, String msg) {
                if (loggable) {
                    LogUtils.w(LogCommon.getPrefix(device, EcgDeviceMaster.this) + ", readRemoteRssi onError(code = " + code
                            + ", msg = " + msg + ")");
                }
                callback.onError(code, msg);
            }
        }, loggable);
    }

    @Override
    public void setUpConnection(BluetoothConnectListener listener, BleConnectOptions options) {
        // Entry to the connect chain. An RSSI failure is not fatal: both outcomes continue with
        // readModelInfo, and the device's RSSI is updated only when the value is an Integer.
        readRssi(new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                if (result.get("rssi") != null && result.get("rssi") instanceof Integer) {
                    Integer rssi = (Integer) result.get("rssi");
                    device.setRssi(rssi);
                }
                readModelInfo(listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                readModelInfo(listener, options);
            }
        });
    }

    public void readModelInfo(BluetoothConnectListener listener, BleConnectOptions options) {
        // Command 1018 with a 3 s timeout; its result is copied into a HashMap before the
        // DeviceInfoUtils parsers read it.
        CommandRequest request = new CommandRequest.Builder().setType(1018).setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                // 保存 modelInfo 信息
                HashMap<String, Object> map = new HashMap<>(result);
                DeviceModel model = DeviceInfoUtils.getModelFromVivalinkEcgDeviceInfo(map);
                device.setModel(model);

                // Extras are kept in insertion order and written in one putExtras call;
                // productType starts at 0 here, and readProductType later writes the read value
                // under the same key through putExtraInfo.
                Map<String, Object> extraInfoMap = new LinkedHashMap<>();
                extraInfoMap.put("model", model);
                extraInfoMap.put("productType", 0);
                extraInfoMap.put("ecgSamplingFrequency", DeviceInfoUtils.getEcgSFFromDeviceAttributeTable(map));
                extraInfoMap.put("magnification", DeviceInfoUtils.getMagnification(map));
                extraInfoMap.put("encryption", DeviceInfoUtils.isEncryption(map));
                extraInfoMap.put("manufacturer", DeviceInfoUtils.getManufacturer(map));
                extraInfoMap.put("hasHR", DeviceInfoUtils.hasHR(map));
                // The accelerometer sampling frequency is not read from the attribute table for
                // the VV330_1 model.
                if (!DeviceInfoUtils.isVV330_1(model)) {
                    extraInfoMap.put("accSamplingFrequency", DeviceInfoUtils.getAccSFFromDeviceAttributeTable(map));
                }
                extraInfoMap.put("accSamplingAccuracy", DeviceInfoUtils.getAccSamplingAccuracy(map));
                device.putExtras(extraInfoMap);
                // Version reading runs only after the model is known, because readVersionInfo
                // branches on the model.
                readVersionInfo(listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                cancelRequests();
                if (listener != null) {
                    listener.onError(device, code, msg);
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }

    // 指令交互-start
    public void sendStartCommand(BluetoothConnectListener listener, BleConnectOptions options) {
        // Command 1005 is sent once the serial number has been set and leads on to
        // readChannelNumber; if it fails, the connection is aborted.
        CommandRequest request = new CommandRequest.Builder().setType(1005).setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                readChannelNumber(listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                cancelRequests();
                if (listener != null) {
                    listener.onError(device, code, msg);
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }

    public void readVersionInfo(BluetoothConnectListener listener, BleConnectOptions options) {
        // Command 1016 stores the firmware and hardware versions and the serial number parsed from
        // the device name, before later steps compare firmware versions.
        CommandRequest request = new CommandRequest.Builder().setType(1016).setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                String fwVersion = (String) result.get("fwVersion");
                String hwVersion = (String) result.get("hwVersion");
                DeviceInfoUtils.setFwVersion(device, fwVersion);
                DeviceInfoUtils.setHwVersion(device, hwVersion);
                device.putExtraInfo("sn", parseSerialNumber(device));

                // Both bounds are exclusive: 1.0.9.0005 becomes VVBP, while 1.0.9.0001 and
                // 1.0.9.0016 keep the model from readModelInfo.
                if (!StringUtils.isEmpty(fwVersion) && VersionUtils.compareVersion(fwVersion, "1.0.9.0001") > 0 && VersionUtils.compareVersion(fwVersion, "1.0.9.0016") < 0) {
                    device.setModel(DeviceModel.VVBP);
                }
                // The characteristic listener and the parser are set up before notifications are
                // enabled, so an early frame does not find streamProtocol null.
                startStreaming(listener, options);

                // The model is read after the possible VVBP override, so a VVBP patch takes the
                // notify path directly.
                DeviceModel model = device.getModel();
                // VV330 系列先请求 MTU
                if (model == DeviceModel.VV330_1 || model == DeviceModel.VV330_2) {
                    // VV330 models negotiate the MTU first. requestMtu then calls startStreaming
                    // again, which keeps the existing parser, because createStreamProtocol builds
                    // only when none exists, and calls reset again.
                    requestMtu(listener, options);
                } else {
                    setupNotify(listener, options);
                }
            }

            @Override
            public void onError(int code, String msg) {
                cancelRequests();
                if (listener != null) {
                    listener.onError(device, code, msg);
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }

    /**
     * 从设备名中解析序列号
     */
    public final String parseSerialNumber(Device device) {
        // Example: ECGRec_A1B2 gives A1B2 once the 7-character prefix is removed, and the
        // 11-character Vitalscout_ prefix is removed the same way; any other name, or an empty
        // one, gives an empty string.
        String name = device.getName();
        if (StringUtils.isEmpty(name)) {
            return "";
        }
        if (name.startsWith("Vitalscout_")) {
            return name.substring(11);
        }
        if (name.startsWith("ECGRec_")) {
            return name.substring(7);
        }
        return "";
    }


    // 指令交互-end


    private void startStreaming(BluetoothConnectListener listener, BleConnectOptions options) {
        // Registers this master for characteristic data, builds the parser only once, and resets
        // it on every call.
        connectionManager.addCharacteristicListener(device.getId(), this);

        createStreamProtocol();

        if (null != streamProtocol) {
            streamProtocol.reset();
        }
    }

    /**
     * VV310 和 VV330_2 以外的设备，设置数据 ack 的重试策略
     */
    public void sendDataAck(Integer assignedErrCount) {

        // VV310 and VV330_2 never get a retry policy here; a config in None mode also skips it,
        // while a missing config does not.
        if (DeviceInfoUtils.isVV310(device) || DeviceInfoUtils.isVV330_2(device)) {
            return;
        }

        DataStreamConfig config = getDataStreamConfig();
        if (null != config && config.getDataStreamMode() == DataStreamMode.None) {
            LogUtils.d(TAG, LogCommon.getPrefix(device, this) + "， None mode, do not sendDataAck");
            return;
        }
        AbsProtocol.isParseFinished(device);
        // The error count stays 0 for firmware up to 1.4.0.0006; newer firmware uses the given
        // count, or 1 when it is null. Example: with fw 1.4.0.0010, sendDataAck(0) from lead-on
        // gives 0 and sendDataAck(1) gives 1.
        int errorCount = 0;
        if (VersionUtils.compareVersion(DeviceInfoUtils.getFwVersion(device), "1.4.0.0006") > 0) {
            errorCount = null == assignedErrCount ? 1 : assignedErrCount;
        }
        if (null != streamProtocol) {
            streamProtocol.setRetryPolicy(errorCount, 3000, 0);
        }
    }


    public void setupNotify(BluetoothConnectListener listener, BleConnectOptions options) {
        // On success the listener hears onEnableNotify before the serial number is read; a notify
        // failure aborts the connection.
        enableNotification(new NotifyRequest.NotifyChangeListener() {

            @Override
            public void onComplete(boolean notify) {
                if (listener != null) {
                    listener.onEnableNotify(device);
                }
                LogUtils.i("BluetoothConnectListener#onEnableNotify()");

                readSerialNumber(listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                cancelRequests();
                if (listener != null) {
                    listener.onError(device, code, msg);
                }
            }
        });
    }


    public void requestMtu(BluetoothConnectListener listener, BleConnectOptions options) {
        // Asks for an MTU of 517. Error 3209 is taken as no MTU support, and the chain continues
        // at the default of 23; any other error aborts.
        requestMtu(517, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                startStreaming(listener, options);
                setupNotify(listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                if (code == 3209) {
                    LogUtils.w("not support requestMtu request, mtu set to 23");
                    startStreaming(listener, options);
                    setupNotify(listener, options);
                } else {
                    cancelRequests();
                    if (listener != null) {
                        listener.onError(device, code, msg);
                    }
                }
            }
        }, false);
    }


    public void readSerialNumber(BluetoothConnectListener listener, BleConnectOptions options) {
        // Command 1015; a non-empty sn is stored on the device and passed to the parser together
        // with the hardware version before the start command is sent.
        CommandRequest request = new CommandRequest.Builder().setType(1015).setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                String sn = (String) result.get("sn");
                if (!StringUtils.isEmpty(sn)) {
                    device.setSn(sn);
                    // streamProtocol must already exist here; startStreaming created it earlier in
                    // the chain. An empty serial number fails the connection as a parse error.
                    setSnAndHwVersion(device.getSn(), DeviceInfoUtils.getHwVersion(device));

                    sendStartCommand(listener, options);
                } else {
                    onError(4002, "empty sn");
                }

            }

            @Override
            public void onError(int code, String msg) {
                cancelRequests();
                if (listener != null) {
                    listener.onError(device, code, msg);
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }


    public final void readChannelNumber(BluetoothConnectListener listener, BleConnectOptions options) {
        CommandRequest request = new CommandRequest.Builder().setType(1021).setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {

            @Override
            public void onComplete(Map<String, Object> result) {
                // A missing channelNumber is stored as null rather than skipped.
                String channelNumber = MapUtils.parserMapValue(result, "channelNumber", String.class, null);
                device.putExtraInfo("channelNumber", channelNumber);

                readProductType(listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                // Errors 4024 and 4026 are tolerated here and in the product-type and calibration
                // steps, and only this value is skipped; any other error aborts the connection.
                if (code == 4024
                        || code == 4026
                ) {
                    readProductType(listener, options);
                } else {
                    cancelRequests();
                    if (listener != null) {
                        listener.onError(device, code, msg);
                    }
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }


    public final void readProductType(BluetoothConnectListener listener, BleConnectOptions options) {

        CommandRequest request = new CommandRequest.Builder().setType(2030).setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {

            @Override
            public void onComplete(Map<String, Object> result) {
                // productType is 0 when absent, and the 4024 and 4026 error paths store the same
                // 0.
                Integer product = MapUtils.parserMapValue(result, "productType", Integer.class, 0);
                device.putExtraInfo("productType", product);

                readAccTempCalibration(listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                if (code == 4024
                        || code == 4026
                ) {
                    device.putExtraInfo("productType", 0);

                    readAccTempCalibration(listener, options);
                } else {
                    cancelRequests();
                    if (listener != null) {
                        listener.onError(device, code, msg);
                    }
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }

    public final void readAccTempCalibration(BluetoothConnectListener listener, BleConnectOptions options) {
        CommandRequest request = new CommandRequest.Builder().setType(1023).setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {

            @Override
            public void onComplete(Map<String, Object> result) {
                // Stored as accChipTempCalibration; it is 0 when absent or when the device answers
                // 4024 or 4026.
                Integer acc = MapUtils.parserMapValue(result, "calibration", Integer.class, 0);
                device.putExtraInfo("accChipTempCalibration", acc);

                readPatchNumber(listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                if (code == 4024
                        || code == 4026
                ) {
                    device.putExtraInfo("accChipTempCalibration", 0);

                    readPatchNumber(listener, options);
                } else {
                    cancelRequests();
                    if (listener != null) {
                        listener.onError(device, code, msg);
                    }
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }

    public void readPatchNumber(BluetoothConnectListener listener, BleConnectOptions options) {
        // Command 1001 is best effort: any error, or a failure while storing the number, still
        // continues with readPatchStatus.
        CommandRequest request = new CommandRequest.Builder().setType(1001).setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {

            @Override
            public void onComplete(Map<String, Object> result) {

                try {
                    // A missing number leaves null, and unboxing it into setPatchNumber throws;
                    // the catch logs the error, patchNumber keeps its old value and the parser is
                    // not updated.
                    Long number = MapUtils.parserMapValue(result, "number", Long.class, null);
                    setPatchNumber(EcgDeviceMaster.this, number);
                    setNumberToProtocol(number);
                } catch (Exception e) {
                    LogUtils.e(TAG, LogCommon.getPrefix(device, EcgDeviceMaster.this) + ", e = " + e.getMessage());
                }
                readPatchStatus(listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                readPatchStatus(listener, options);
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }

    public void readPatchStatus(BluetoothConnectListener listener, BleConnectOptions options) {
        // Sent through VitalHelper instead of the command factory; the result carries a
        // PatchStatusInfo under data, which configures the data stream, the battery data and the
        // lead extras.
        CommandRequest request = new CommandRequest.Builder().setType(1017).setTimeout(3000L).build();
        VitalHelper.handleRequest(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                patchStatus = (PatchStatusInfo) result.get("data");
                // A new DataStreamConfig is built on each connect and seeded with the patch's
                // real-time send, flash save and channel flags.
                dataStreamConfig = new DataStreamConfig(EcgDeviceMaster.this, device);
                dataStreamConfig.setRTSDataSend(patchStatus.RTSDataSend);
                dataStreamConfig.setRTSDataSaveToFlash(patchStatus.RTSDataSaveToFlash);
                dataStreamConfig.setRTSChannelEnable(patchStatus.RTSChannelEnable);
                dataStreamConfig.setFlashChannelEnable(patchStatus.flashChannelEnable);
                storeBatteryInfo(patchStatus.batteryInfo);
                storePatchStatus(patchStatus);
                Boolean baseLineAlgo = patchStatus.baseLineAlgoOpen;
                // 未上报时默认开启
                baseLineAlgoOpen = baseLineAlgo == null || baseLineAlgo;
                // The three sampling extras are written after prepareDevice returns; finishConnect
                // takes the sampling multiple from the patchStatus field, not from these extras.
                prepareDevice(patchStatus, listener, options);
                device.putExtraInfo("samplingMultiple", patchStatus.samplingMultiple);
                device.putExtraInfo("ecgSamplingFrequency", patchStatus.ecgSampleFrequency);
                device.putExtraInfo("accSamplingFrequency", patchStatus.accSampleFrequency);
            }

            @Override
            public void onError(int code, String msg) {
                cancelRequests();
                if (listener != null) {
                    listener.onError(device, code, msg);
                }
            }
        });
    }
    // 指令交互-end


    public void setNumberToProtocol(Long number) {
        // Only the VV330 parser receives the previous flash number, and the long is narrowed to an
        // int.
        if (streamProtocol instanceof VV330VitalBleManager && null != number) {
            ((VV330VitalBleManager) streamProtocol).setPreFlashNum(number.intValue());
        }
    }


    // 连接指令流程

    /**
     * VV330 开启背景电算法时，先发送 2003 指令确认，再进入连接流程
     */
    public final void prepareDevice(PatchStatusInfo patchStatus, BluetoothConnectListener listener, BleConnectOptions options) {
        // VV310 skips the baseline check. For VV330 with the algorithm on, a successful 2003 reply
        // turns baseLineAlgoOpen off and an error keeps it on; in both cases connectProcess
        // follows.
        if (DeviceInfoUtils.isVV310(device)) {
            connectProcess(patchStatus, listener, options);
            return;
        }
        if (baseLineAlgoOpen && DeviceInfoUtils.isVV330(device)) {
            fetchCalibrationState(new Callback() {
                @Override
                public void onComplete(Map<String, Object> data) {
                    baseLineAlgoOpen = Boolean.FALSE;
                    connectProcess(patchStatus, listener, options);
                }

                @Override
                public void onError(int code, String msg) {
                    baseLineAlgoOpen = Boolean.TRUE;
                    connectProcess(patchStatus, listener, options);
                }
            });
            return;
        }
        connectProcess(patchStatus, listener, options);
    }

    /**
     * 设备未在采样且允许自动采样时先开始采样，然后完成连接
     *
     * @param patchStatus 采样数据的状态
     */
    public final void startSamplingIfNeeded(PatchStatusInfo patchStatus, BluetoothConnectListener listener, BleConnectOptions options) {

        // Command 1009 is sent only when the patch is not sampling and the builder allows auto
        // start; a failure is logged and the connection still finishes.
        boolean autoStartSampling = VitalClient.getInstance().getBuilder().isAutoStartSampling();
        if (!patchStatus.isSampling() && autoStartSampling) {
            CommandRequest request = new CommandRequest.Builder().setType(1009).setTimeout(3000L).build();
            CommandExecutor.getInstance().executeInternal(device, request, new DefaultCallback() {
                @Override
                public void onComplete(Map<String, Object> result) {
                    finishConnect(patchStatus, listener, options);
                }

                @Override
                public void onError(int code, String msg) {
                    LogUtils.e(TAG, LogCommon.getPrefix(device, EcgDeviceMaster.this) + ", startSampling code = " + code + ", msg = " + msg);
                    finishConnect(patchStatus, listener, options);
                }
            });
        } else {
            finishConnect(patchStatus, listener, options);
        }

    }

    /**
     * 最终触发 ready
     *
     * @param listener
     * @param options
     */
    public void finishConnect(PatchStatusInfo patchStatus, BluetoothConnectListener listener, BleConnectOptions options) {
        // Reads streamProtocol and this.patchStatus without null checks, relying on startStreaming
        // and readPatchStatus having run earlier in the chain.
        streamProtocol.setBaseline(device, baseLineAlgoOpen);
        streamProtocol.setMultiple(this.patchStatus.samplingMultiple);
        // VV330_2 turns off the parser's algorithm and its automatic acks; sendDataAck also skips
        // this model.
        if (DeviceInfoUtils.isVV330_2(device)) {
            streamProtocol.setUseAlgorithm(false);
            setAutoAck(false);
        }

        // The ready step is posted on the main handler 100 ms later instead of being called
        // inline.
        mainHandler.postDelayed(new ConnectTask(this, listener, options), 100);
    }

    /**
     * 根据连接因子决定是否先同步时间，再开始采样
     *
     * @param patchStatus 采集数据的状态
     * @param options     连接选型
     * @param listener    连接监听器
     */
    public void connectProcess(PatchStatusInfo patchStatus, BluetoothConnectListener listener, BleConnectOptions options) {
        long now = System.currentTimeMillis();
        // Any charge status other than NOT_INCHARGING counts as charging and forces a sync.
        BatteryInfo.ChargeStatus chargeStatus = patchStatus.getBatteryInfo().getStatus();

        ConnectFactor factor = new ConnectFactor()
                .setForceSync(VitalClient.getInstance().getBuilder().isAllowForceClockSyncOnceConnected())
                .setLeadOn(patchStatus.isLeadOn())
                .setSampling(patchStatus.isSampling())
                .setInCharging(!chargeStatus.equals(BatteryInfo.ChargeStatus.NOT_INCHARGING));

        LogUtils.i(TAG, LogCommon.getPrefix(device, this) + ", ConnectProcess: Factor = " + GSON.toJson(factor));
        if (!factor.isSyncRequired()) {
            // store current time to replace lastTime
            lastTime = now;
            startSamplingIfNeeded(patchStatus, listener, options);
            return;
        }

        // Command 1006 sends the phone time taken at the start of this method; lastTime becomes
        // the time in the reply, or that phone time when the reply has none.
        CommandRequest request = new CommandRequest.Builder().setType(1006)
                .addParam("time", now)
                .setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                lastTime = MapUtils.parserMapValue(result, "time", Long.class, now);
                startSamplingIfNeeded(patchStatus, listener, options);
            }

            @Override
            public void onError(int code, String msg) {
                // 4017 is always tolerated, and 4028 only when the firmware is newer than
                // 2.0.0.0014: 2.0.0.0015 continues, but 2.0.0.0014 aborts. Both tolerated cases
                // keep the phone time.
                if (code == 4017) {
                    lastTime = now;
                    startSamplingIfNeeded(patchStatus, listener, options);
                } else if (VersionUtils.compareVersion(DeviceInfoUtils.getFwVersion(device), "2.0.0.0014") > 0
                        && code == 4028) {
                    lastTime = now;
                    startSamplingIfNeeded(patchStatus, listener, options);
                } else {
                    cancelRequests();
                    if (listener != null) {
                        listener.onError(device, code, msg);
                    }
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }

    /**
     * 向设备设置时区
     */
    public final void sendTimeZone(int timeZone, Callback callback) {
        // Command 2035 carries the zone under the command's own key. Success is forwarded, but a
        // failure never reaches the callback: it closes the master and reports to connectListener.
        CommandRequest request = new CommandRequest.Builder().setType(2035)
                .addParam(SetTimeZoneCommand.TIME_ZONE_KEY, timeZone)
                .setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                callback.onComplete(data);
            }

            @Override
            public void onError(int code, String msg) {
                cancelRequests();
                if (connectListener != null) {
                    connectListener.onError(device, code, msg);
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }


    /**
     * 获取 DeviceStatus 信息
     *
     * @param callback 回调
     */
    public final void fetchDeviceState(Callback callback) {
        // Command 2034 works the same way: success passes the state map through, and failure
        // closes the master and reports to connectListener.
        CommandRequest request = new CommandRequest.Builder().setType(2034)
                .setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                callback.onComplete(data);
            }

            @Override
            public void onError(int code, String msg) {
                cancelRequests();
                if (connectListener != null) {
                    connectListener.onError(device, code, msg);
                }
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }


    /**
     * 组织一次校准事件，当前 Pending 状态是 true
     *
     * @param type 姿态类型
     */
    public void startPostureCalibration(PostureCalibrationHelper.CalibrationType type) {
        // Only records the request; the type is kept until it is replaced, and the pending flag
        // until clearCalibration.
        this.calibrationPending = true;
        this.calibrationType = type;
    }

    public void fetchCalibrationState(Callback callback) {
        // Unlike the two methods above, both outcomes of command 2003 go to the caller, so
        // prepareDevice can set the baseline flag from them.
        CommandRequest request = new CommandRequest.Builder().setType(2003)
                .setTimeout(3000L).build();
        RealCommand realCommand = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                callback.onComplete(data);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
        CommandExecutor.getInstance().executeInternal(realCommand);
    }

    /**
     * 设置数据模式
     *
     * @param mode
     */
    public void setDataStreamMode(DataStreamMode mode, Callback callback) {
        // Fails with 3210 when no config exists, that is before readPatchStatus or after close;
        // otherwise the config carries out the change.
        DataStreamConfig config = getDataStreamConfig();
        if (null == config) {
            callback.onError(3210, "is your device not connected?");
            return;
        }
        config.setDataStreamMode(mode, callback);
    }

    @Override
    public void updateDeviceInfo(Device d) {
        // Only a non-empty name is copied, and an RSSI of exactly -100 is not copied; a null
        // device changes nothing.
        if (d != null) {
            if (!StringUtils.isEmpty(d.getName())) {
                device.setName(d.getName());
            }
            if (d.getRssi() != -100) {
                device.setRssi(d.getRssi());
            }
        }
    }


    @Override
    public void notifyDeviceReady(BluetoothConnectListener listener) {
        // The time-zone sync starts only once the device has been reported ready.
        super.notifyDeviceReady(listener);
        syncTimeZone();

    }

    /**
     * 低于 fw 2.2.0.0047 直接设置 ack，否则先发送请求再设置 ack
     */
    public final void sendInitialAck(BluetoothConnectListener listener, BleConnectOptions options) {
        // Firmware below 2.2.0.0047 gets the ack at once; newer firmware first requests connection
        // priority 1 and sends the ack whether that request succeeds or fails.
        if (VersionUtils.compareVersion(DeviceInfoUtils.getFwVersion(device), "2.2.0.0047") < 0) {
            sendDataAck(1);
            return;
        }
        requestConnectionPriority(1, new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                sendDataAck(1);
            }

            @Override
            public void onError(int code, String msg) {
                sendDataAck(1);
            }
        }, true);
    }

    @Override
    public Map<String, Object> getExtras() {
        // Each call builds a new map holding only batteryInfo, which is null before the first
        // reading.
        Map<String, Object> extras = new HashMap<>();
        extras.put("batteryInfo", batteryInfo);
        return extras;
    }

    // flash 清除事件标记
    private static void setFlashClearPending(EcgDeviceMaster self, boolean flag) {
        // Static accessors used by ReceiveListener, which reaches this master through its owner
        // reference.
        self.flashClearPending = flag;
    }

    private static boolean isFlashClearPending(EcgDeviceMaster self) {
        return self.flashClearPending;
    }


    ////////////////////////////////////////////////////// 以下为扩展方法 ////////////////////////////////////////////////////////

    public void setPatchStatus(PatchStatusInfo patchStatusInfo) {
        this.patchStatus = patchStatusInfo;
    }


    public PatchStatusInfo getPatchStatus() {
        return patchStatus;
    }

    public PostureCalibrationHelper.CalibrationType getCalibrationType() {
        return calibrationType;
    }

    public boolean isCalibrationPending() {
        return calibrationPending;
    }

    public void clearCalibration() {
        this.calibrationPending = false;
    }

    public VitalDataHandler getStreamProtocol() {
        return streamProtocol;
    }


    /**
     * 记录最近一次收到数据的时间
     */
    private static void setLastDataTime(EcgDeviceMaster self, long now) {
        self.lastDataTime = now;
    }

    private static long getLastDataTime(EcgDeviceMaster self) {
        return self.lastDataTime;
    }

    public DataStreamConfig getDataStreamConfig() {
        return this.dataStreamConfig;
    }

    /**
     * 设置温度补偿参数
     */
    public void setTemperatureCompensation(float value) {
        // The value is saved under a per-device key, so each patch keeps its own compensation;
        // reads return 0 when nothing has been saved.
        VivaLINKMMKV.defaultMMKV().putFloat(getTemperatureCompensationKey(), value);
    }

    public final String getTemperatureCompensationKey() {
        // The key is the device id, an underscore, and TEMPERATURE_COMPENSATION_KEY.
        return device.getId() + "_" + TEMPERATURE_COMPENSATION_KEY;
    }

    public float getTemperatureCompensation() {
        return VivaLINKMMKV.defaultMMKV().getFloat(getTemperatureCompensationKey(), 0f);
    }


    private static void setPatchNumber(EcgDeviceMaster self, long num) {
        self.patchNumber = num;
    }


    public long getPatchNumber() {
        return patchNumber;
    }


    @Subscribe
    public void onPatchStatusInfo(PatchStatusEvent event) {
        // A null event device throws before the comparison; events for other devices are ignored.
        Objects.requireNonNull(event.device);

        if (!device.equals(event.device)) {
            return;
        }
        // The event's status replaces patchStatus and refreshes the lead, sampling and acc extras,
        // but not the battery data or the stream config.
        PatchStatusInfo status = patchStatus = event.patchStatus;
        storePatchStatus(status);
    }

    @Subscribe
    public void onDataModeChange(DataStreamConfig.DataModeChangeEvent event) {
        // sendDataAck does nothing while in None mode, so leaving None resends the ack with a
        // count of 1.
        if (event.device.equals(device) && event.preMode == DataStreamMode.None) {
            sendDataAck(1);
        }
    }


    @Subscribe
    @Override
    public void onInitProfileEvent(ProfileEvent event) {
        super.onInitProfileEvent(event);
        // The base class handles the event first; the profile reaches the parser only when a
        // parser already exists.
        if (device.equals(event.device)) {
            if (null != streamProtocol) {
                streamProtocol.setProfile(profile);
            }
        }
    }


    @Override
    public void storeBatteryInfo(BatteryInfo info) {
        batteryInfo = info;
        // The reading is mirrored into the current patch status, so both hold the same battery
        // data.
        if (patchStatus != null) {
            patchStatus.batteryInfo = info;
        }
        super.storeBatteryInfo(info);

        // info is dereferenced here, so callers must pass a non-null reading; onBatteryChange
        // checks this, while readPatchStatus passes patchStatus.batteryInfo as it is.
        setExtraInfo("batteryLevel", info.getLevel());
        setExtraInfo("batteryStatus", info.getStatus());
        // 获取可能进入低电状态
        if (info.getPercent() == 0) {
            // A 0 percent reading reports BatteryLow at most once per 10 s of elapsedRealtime.
            // Example: readings at 100 s and 105 s report once, and another at 111 s reports
            // again.
            if (lastBatteryEventTime + 10 * 1000 < SystemClock.elapsedRealtime()) {
                lastBatteryEventTime = SystemClock.elapsedRealtime();
                // 上报低电事件
                CloudEvent event = new CloudEvent()
                        .setSubtype("BatteryLow")
                        .setType("sensorEvent")
                        .setSensorId(device.getName())
                        .setSubjectId((String) VitalClient.getInstance().getBuilder().getExtra("subjectId"))
                        .setRecordTime(System.currentTimeMillis())
                        .setManual(1);
                DatabaseManager.postCloudEventSave(new CloudEvent[]{event});
                // 保存到本地
                SensorEventStore.saveEvent(device.getName(), event);
            }
        }
    }


    @Override
    public void storePatchStatus(PatchStatusInfo patchStatus) {
        // The lead and sampling flags are always written; leadOffAccEnable and accSamplingEnable
        // are written only when the status carries them, so otherwise their earlier values remain.
        setExtraInfo("patchLeadStatus", patchStatus.isLeadOn());
        setExtraInfo("patchSamplingStatus", patchStatus.isSampling());
        Boolean leadOffAccEnable = (Boolean) patchStatus.getExtra("leadOffAccEnable");
        if (leadOffAccEnable != null) {
            setExtraInfo("leadOffAccEnable", leadOffAccEnable);
        }
        Boolean accSamplingEnable = (Boolean) patchStatus.getExtra("accSamplingEnable");
        if (accSamplingEnable != null) {
            setExtraInfo("accSamplingEnable", accSamplingEnable);
        }
    }


    public void createStreamProtocol() {
        // Built at most once per connection: VV310 gets a VitalDataDispatcher and every other
        // model a VV330VitalBleManager, and both report to dataReceiveListener; close nulls it, so
        // the next connection builds a new one.
        if (streamProtocol == null) {
            DeviceInfoUtils.initVVDeviceSN(device);
            boolean vv310 = DeviceInfoUtils.isVV310(device);
            if (vv310) {
                streamProtocol = new VitalDataDispatcher(this, device, dataReceiveListener);
            } else {
                streamProtocol = new VV330VitalBleManager(this, device, dataReceiveListener);
            }
        }
    }

    public void setSnAndHwVersion(String sn, String hwVersion) {
        // Has no null check; in the connect chain, readSerialNumber calls it after startStreaming
        // has built the parser.
        streamProtocol.setDeviceInfo(sn, hwVersion);
    }


    // 设置是否自动回复 Ack
    public void setAutoAck(boolean autoAck) {
        // Does nothing when no parser exists; finishConnect uses it to turn auto acks off for
        // VV330_2.
        if (null != streamProtocol) {
            streamProtocol.setAutoAck(autoAck);
        }
    }

    public boolean ensureStreamReady() {
        // Reports false when no parser exists, so callers get not-ready before startStreaming and
        // after close.
        if (null != streamProtocol) {
            return streamProtocol.isReady();
        }
        return false;
    }
}
