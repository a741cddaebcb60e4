/*
 * Assembles a multi-frame packet from a device, checks it and hands one SampleData to a
 * SampleCallback. Every incoming frame goes through handleFrame. A frame whose sequence byte is 0
 * clears stored data and starts collection; each frame is then kept in frames and given to the
 * subclass's parseFrame, and the subclass's isTailFrame decides when the packet is complete. On
 * the tail frame the sequence order and the CRC are checked, and then the inherited FrameDataStore
 * fields are parsed into a SampleData. The ackHandler is asked to schedule the first ack or a
 * retry, and a persisted per-device flag records whether parsing finished.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.fields.ProtocolValue;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.arrays.ArrayUtils2;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * BriroTro 数据帧
 */
public abstract class AbsProtocol extends FrameDataStore implements ProtocolInfo , SampleCallback{

    public static final String TAG = "AbsProtocol";
    /**
     * Appended to the device id to form the key of the persisted parse-finished flag.
     */
    public static final String FINISH_KEY_SUFFIX =     "make_key_parse_finish_suffix";

    /**
     * Looked up once in the constructor; isOutdated compares packet times against its last time.
     */
    public DeviceMaster deviceMaster;

    public Device device;


    public SampleCallback callback;
    /**
     * The frames of the current packet in arrival order; isSequenceValid sorts them in place.
     */
    public List<byte[]> frames;
    public AckHandler ackHandler;

    public long frameStartTime;

    /**
     * Runs 3000 ms after being posted, unless onError or onSamples removes it first, and reports
     * error 4029 so the ackHandler schedules a retry.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            ackHandler.removeTask(this);
            onError(4029,"data receive timeout");
            LogUtils.w(TAG, LogCommon.getPrefix(device) + ", parse data on time out!");
        }
    };


    /**
     * The callback must not be null (requireNonNull throws). FrameDataStore's constructor has
     * already registered the parsers by the time these fields are set.
     */
    public AbsProtocol(Device device, AckHandler ackHandler, SampleCallback callback) {
        super();
        this.device = device;
        this.callback = Objects.requireNonNull(callback);
        this.frames = new ArrayList<>();
        this.ackHandler = ackHandler;
        this.deviceMaster = DeviceHub.getInstance().getDeviceHandler(device);
    }

    /**
     * scheduleTimer decides whether the timeout task is posted for this frame. Errors while
     * storing or parsing a frame are only logged, whereas errors during tail handling are reported
     * as 4002.
     */
    public void handleFrame(byte[] frame, boolean scheduleTimer) {
        try {
            // A sequence byte of 0 starts a new packet, so frames and raw fields left from an
            // unfinished packet are dropped here.
            if (isFirstFrame(frame)) {
                frameStartTime = System.currentTimeMillis();
                clear();
                startCollect(scheduleTimer);
            }

            // Posted again for every frame, so a long packet still has the 3000 ms window after
            // its latest frame.
            if (scheduleTimer) ackHandler.postTask(timeoutTask, 3000L);
            frames.add(frame);
            parseFrame(frame);
        } catch (Throwable e) {
            LogUtils.e(LogCommon.getPrefix(device) + ", add frame exception, stack = " + LogUtils.getStackTraceString(e));
        }
        try {
            if (isTailFrame(frame)) {
                // Frames missing or out of order fail with 4002 before any CRC work is done.
                if (!isSequenceValid()) {
                    // 丢包
                    onError(4002,"serialNumberCheck check failed!"+ GSON.toJson(frames));
                } else {
                    onPacketsVerified();
                    boolean crcMatch = crcMatches();
                    // Packets with a CRC mismatch are refused MAX_CRC_RETRY times in a row and
                    // then let through with crc=false. For example, the count goes 1, 2, 3 over
                    // three rejected packets, the fourth is emitted, and the count resets to 0.
                    if (isCrcPassed(crcMatch) || crcFailCount >= MAX_CRC_RETRY) {
                        // 数据包有效
                        crcFailCount = 0;
                        onBeforeEmit();
                        emitSample(crcMatch, rawData);
                        long endTIme = System.currentTimeMillis();
                        LogUtils.d(LogCommon.getPrefix(device) + ", onFinishCollect total time = " + (endTIme - frameStartTime));
                    } else {
                        // CRC 校验不通过
                        crcFailCount++;
                        onError(4002,"crc check failed");
                    }
                }
            }
        } catch (Throwable e) {
            LogUtils.e(LogCommon.getPrefix(device) + ", parser exception, frame = " + ByteUtils.byteToString(frame));
            LogUtils.e(LogCommon.getPrefix(device) + ", parser exception, stack = " + LogUtils.getStackTraceString(e));
            onError(4002,"exception: "+ e.getMessage());
        }
    }

    /**
     * Entry point for live frames; the timeout is always used here.
     */
    public void onFrame(byte[] frame ) {
        handleFrame(frame,true) ;
    }

    public abstract boolean isTailFrame(byte[] frame);

    /**
     * Every error path cancels the pending timeout and asks for a retry before the caller is told.
     */
    @Override
    public void onError(int errorCode, String msg) {
        ackHandler.removeTask(timeoutTask);
        ackHandler.scheduleRetry();
        if (callback!=null) {
            callback.onError(errorCode, msg);
        }
    }

    @Override
    public void onStart() {
        startCollect(true);
    }

    @Override
    public void clear() {
        super.clear();
        frames.clear();
    }

    /**
     * The callback's return value decides the follow-up: true marks parsing finished and schedules
     * the first ack, while false leaves the flag false and schedules a retry.
     */
    @Override
    public boolean onSamples(SampleData... dataList) {
        boolean handled  = callback.onSamples(dataList);
        LogUtils.w(TAG,"callback.onHandle: return = "+handled);
        setParseFinished(device,handled);
        ackHandler.removeTask(timeoutTask);
        if (handled) {
            ackHandler.scheduleFirstAck();
        } else {
            ackHandler.scheduleRetry();
        }
        return handled;
    }

    public void onBeforeEmit() {

    }

    public void onPacketsVerified() {
    }

    /**
     * Adds the CRC result to the parsed values, so a packet passed after repeated failures is
     * marked crc=false in its sample.
     */
    public void emitSample(boolean crc, Map<String, byte[]> rawData) {
        Map<String, Object> sampleValues = parseAll(crc, this.rawData);
        sampleValues.put(DataType.DataKey.crc, crc);
        SampleData sampleData = buildSampleData(device, sampleValues);
        onSamples(sampleData);
    }


    /**
     * Static and shared by all protocol instances, while crcFailCount is counted per instance.
     */
    public static int MAX_CRC_RETRY = 3;
    public int crcFailCount = 0;

    /**
     * @param crcMatch
     * @return crc是否已经校验过
     */
    public boolean isCrcPassed(boolean crcMatch) {
        // A mismatch is forgiven only when the subclass opts in through isLegacyCrc and the
        // firmware version is at most "2.2.0.0045"; in every other case the real match result is
        // returned.
        if (!crcMatch
                && isLegacyCrc()
                && VersionUtils.compareVersion(DeviceInfoUtils.getFwVersion(device), "2.2.0.0045") <= 0) {
            return true;
        }
        return crcMatch;
    }

    /**
     * Base protocols never use the legacy CRC exception; subclasses override this to turn it on.
     */
    public boolean isLegacyCrc() {
        return false;
    }


    /**
     * Byte 1 of a frame is its sequence number, so frames must be at least 2 bytes long.
     */
    public boolean isFirstFrame(byte[] frame) {
        return (frame[1] & 0xff) == 0;
    }

    /**
     * 检查当前连接的设备的数据是否解析完成。
     *
     * @return 默认的，返回true。
     */
    public static final boolean isParseFinished(Device device) {
        // Kept in persistent key-value storage, so the flag outlives the protocol object; a device
        // that never had it set reads as finished.
        return VivaLINKMMKV.defaultMMKV().getBoolean(device.getId() + FINISH_KEY_SUFFIX, true);
    }


    /**
     * Clears the finished flag before the callback hears onStart, so a packet that never completes
     * stays marked unfinished.
     */
    public void startCollect(boolean scheduleTimer) {
        setParseFinished(device,false);
        if ( scheduleTimer) ackHandler.postTask(timeoutTask, 3000L);
        callback.onStart();
    }

    /**
     * Prefers the rate from the device handler's live patch status and falls back to the stored
     * device info when that status is null.
     */
    public final Object getEcgSampleFrequency(Device device) {
        PatchStatusInfo status = getPatchStatus().getPatchStatus();
        if (status == null) {
            return DeviceInfoUtils.getEcgSamplingFrequency(device);
        }
        return status.ecgSampleFrequency;
    }

    public final Object getAccSampleFrequency(Device device) {
        PatchStatusInfo status = getPatchStatus().getPatchStatus();
        if (status == null) {
            return DeviceInfoUtils.getAccSamplingFrequency(device);
        }
        return status.accSampleFrequency;
    }

    /**
     * For each key in preMetaDataMap, the current bytes of that key in metaDataMap are followed by
     * the earlier bytes and the result is written back. Keys found only in metaDataMap are left
     * untouched.
     */
    public void mergeMetaData(Map<String, byte[]> metaDataMap, Map<String, byte[]> preMetaDataMap) {
        for (Map.Entry<String, byte[]> entry : preMetaDataMap.entrySet()) {
            byte[] pre = entry.getValue();
            byte[] current = metaDataMap.get(entry.getKey());

            byte[] newData = ArrayUtils2.concatBytes(current, pre);
            metaDataMap.put(entry.getKey(), newData);
        }
    }

    /**
     * A negative time, including the Long.MIN_VALUE that parseTimestamp returns when there is no
     * timestamp, is logged and counted as not outdated.
     */
    public boolean isOutdated(Long generateTime) {
        if (generateTime < 0) {
            LogUtils.e(TAG,LogCommon.getPrefix(device,this) + ", parse time error or there is no time field");
            return false;
        }
        return generateTime < deviceMaster.getLastTime();
    }

    /**
     * Combines parsed packet fields with device identity and device-info values into one
     * SampleData.
     */
    public SampleData buildSampleData(Device device, Map<String, Object> result) {
        SampleData sampleData = new SampleData();
        sampleData.deviceID = device.getId();
        sampleData.deviceSN = device.getSn();
        sampleData.deviceName = device.getName();
        sampleData.deviceModel = device.getModel();
        sampleData.putData(DataType.DataKey.time, result.get(DataType.DataKey.time));
        sampleData.setTime((Long) result.get(DataType.DataKey.time));
        sampleData.putData(DataType.DataKey.crc, result.get(DataType.DataKey.crc));
        sampleData.putData(DataType.DataKey.leadOn, result.get(DataType.DataKey.leadOn));
        sampleData.putData(DataType.DataKey.activity, result.get(DataType.DataKey.activity));
        sampleData.putData(DataType.DataKey.hr, result.get(DataType.DataKey.hr));
        sampleData.putData(DataType.DataKey.rri, result.get(DataType.DataKey.rri));
        sampleData.putData(DataType.DataKey.rwl, result.get(DataType.DataKey.rwl));
        sampleData.putData(DataType.DataKey.acc, result.get(DataType.DataKey.acc));
        sampleData.putData(DataType.DataKey.ecg, result.get(DataType.DataKey.ecg));
        sampleData.putData(DataType.DataKey.rmssd, result.get(DataType.DataKey.rmssd));
        sampleData.putData(DataType.DataKey.temperature, result.get(DataType.DataKey.accTemperature));
        sampleData.putData(DataType.DataKey.accActivity, result.get(DataType.DataKey.accActivity));
        sampleData.putData(DataType.DataKey.accStepOffset, result.get(DataType.DataKey.accStepOffset));
        sampleData.putData(DataType.DataKey.accStepTotal, result.get(DataType.DataKey.accStepTotal));

        sampleData.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));
        sampleData.putData(DataType.DataKey.ecgFrequency, getEcgSampleFrequency(device));
        sampleData.putData(DataType.DataKey.accAccuracy, DeviceInfoUtils.getAccSamplingAccuracy(device));
        sampleData.putData(DataType.DataKey.accFrequency, result.get(DataType.DataKey.accFrequency));
        sampleData.putData(DataType.DataKey.protocol, getName());
        sampleData.putData(DataType.DataKey.hwVer, DeviceInfoUtils.getHwVersion(device));
        sampleData.putData(DataType.DataKey.fwVer, DeviceInfoUtils.getFwVersion(device));
        sampleData.putData(DataType.DataKey.fwError, result.get(DataType.DataKey.fwError));
        sampleData.putData(DataType.DataKey.deviceInfo, GSON.toJson(device.getExtras()));
        // An outdated packet is flagged here and, on the next line, its RSSI is replaced with
        // -10001 in place of the device's current value.
        sampleData.putData(DataType.DataKey.flash, isOutdated((Long) result.get(DataType.DataKey.time)));
        sampleData.putData(DataType.DataKey.rssi, isOutdated((Long) result.get(DataType.DataKey.time)) ? -10001 : device.getRssi());
        sampleData.putData(DataType.DataKey.receiveTime, System.currentTimeMillis());
        sampleData.putData(DataType.DataKey.battery, result.get(DataType.DataKey.battery));
        return sampleData;
    }

    public static final void setParseFinished(Device device, boolean finish) {
        VivaLINKMMKV.defaultMMKV().putBoolean(device.getId() + FINISH_KEY_SUFFIX, finish);
    }

    /**
     * 比较固件上报的CRC与SDK计算的CRC，没有CRC字段时视为通过
     */
    public boolean crcMatches() {
        byte[] crcBytes = getBytes(FrameField.CRC_FW);
        // Without a firmware CRC field the packet counts as matching. With one, it is compared
        // against the CRC_SDK value, which crcVal unboxes from the parsed result.
        if (crcBytes != null) {
            Integer crcFwVal = parseValue(FrameField.CRC_FW, crcBytes);

            byte[] crcMetaDataBytes = getBytes(FrameField.CRC_SDK);
            int crcVal = parseValue(FrameField.CRC_SDK, crcMetaDataBytes);
            LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", crc16_sdk = " + crcVal + ", hexString = 0x" + Integer.toHexString(crcVal).toUpperCase() +", crc16_fw = 0x" + Integer.toHexString(crcFwVal).toUpperCase() + ", success = " + (crcFwVal == crcVal));
            return crcFwVal == crcVal;
        }
        return true;
    }

    /** A field's decoded value, with its key. */
    public ProtocolValue decodeField(String key, byte[] data) {
        return new ProtocolValue(key, parseValue(key, data));
    }

    public void sendAck() {
        ackHandler.cancelPending();
    }

    /**
     * Sorts frames by sequence byte, then requires sequence 0 first, a tail frame last and no
     * gaps. For example, 0,1,2 passes, but 0,2 fails at pre=0, cur=2.
     */
    public boolean isSequenceValid() {
        Collections.sort(frames, new Comparator<byte[]>() {
            @Override
            public int compare(byte[] o1, byte[] o2) {
                return (o1[1] & 0xff) - (o2[1] & 0xff);
            }
        });
        if (!isFirstFrame(frames.get(0))) {
            LogUtils.e(TAG, LogCommon.getPrefix(device, this) + ", error first frame: " + ByteUtils.byteToString(frames.get(0)));
            return false;
        }
        if (!isTailFrame(frames.get(frames.size() - 1))) {
            LogUtils.e(TAG, LogCommon.getPrefix(device, this) + ", error tail frame: " + ByteUtils.byteToString(frames.get(frames.size() - 1)));
            return false;
        }
        int pre = frames.get(0)[1] & 0xff;
        for (int i = 1; i < frames.size(); i++) {
            int cur = frames.get(i)[1] & 0xff;
            if (cur != pre + 1) {
                LogUtils.e(TAG, LogCommon.getPrefix(device, this) + ", error frame SN: pre = " + pre + ", current = " + cur);
                return false;
            }
            pre = cur;
        }
        return true;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * The cast throws ClassCastException if the device's handler is not an EcgDeviceMaster.
     */
    public EcgDeviceMaster getPatchStatus() {
        return (EcgDeviceMaster)DeviceHub.getInstance().getDeviceHandler(device);
    }

    public abstract void parseFrame(byte[] frame);


}
