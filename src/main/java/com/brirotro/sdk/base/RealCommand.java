/*
 * Runs one request–response exchange with a BLE device and reports its outcome once through
 * registered callbacks. execute() marks the command started, starts a timeout timer and writes
 * getRequestData() to a GATT characteristic. Incoming frames go through parseResponse(), which
 * checks the checksum, turns device error acks into SDK error codes and passes accepted frames to
 * the subclass's onResponse(). The subclass then ends the command with onComplete or onError, or
 * it is cancelled. The shared state field makes sure only the first of these counts. Each terminal
 * path stops the timer and asks the CommandQueue to dispatch the next command, and timeouts are
 * retried up to the request's retry count before being reported.
 */
package com.brirotro.sdk.base;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.common.ble.BleDeviceManager;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.common.ble.connect.request.CharacterWrite;
import com.brirotro.sdk.common.ble.poster.AbsPoster;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.CharUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.vv330.DataStreamConfig;
import com.brirotro.sdk.device7.BleUuids;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.logging2.LogEventHelper;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.MapUtils;
import com.brirotro.sdk.utils.RxTimer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Base class of smart ECG commands, describes how a command
 * is executed
 */
public abstract class RealCommand implements Handler.Callback {

    public static final String TAG = "RealCommand";
    public static final String STATE_ON_START = "STATE_ON_START";
    public static final String STATE_ON_COMPLETE = "STATE_ON_COMPLETE";
    public static final String STATE_ON_ERROR = "STATE_ON_ERROR";
    public static final String STATE_ON_CANCEL = "STATE_ON_CANCEL";
    private final static int MSG_SCHEDULE_TIMEOUT = 19;
    /**
     * Lifecycle marker: set to STATE_ON_START by onStart, then to exactly one terminal state. It
     * is volatile so a write from one thread is seen by other threads that read it.
     */
    public volatile String state;
    public CallbackPoster poster;
    public RxTimer mRxTimer;
    public Device device;
    public CommandRequest request;
    /**
     * Number of timeout retries already performed for this command; compared against
     * request.getRetryCount() in onError.
     */
    public int retry;
    /**
     * Handle of the currently running timeout timer, replaced on every startTimer so stopTimer
     * cancels the latest one.
     */
    public long disposableId = 0L;
    /**
     * Must be set through setDispatcher before any terminal callback, because scheduleNextCall
     * dereferences it.
     */
    private CommandQueue dispatcher;
    public Priority priority;
    public Map<String, Object> params;

    /**
     * The params map is read from the request once, here. Callers get the poster, not the raw
     * callback, so every notification is posted through CallbackPoster.
     */
    public RealCommand(@NonNull Device device, @NonNull CommandRequest command, @NonNull Callback callback) {
        this.device = device;
        this.request = command;
        this.params = command.getParams();
        poster = new CallbackPoster();
        poster.registerCallback(callback);
        mRxTimer = new RxTimer();
        priority = Priority.DEFAULT;
    }

    /**
     * @return the bytes to write to the device
     */
    public abstract byte[] getRequestData();

    /**
     * parse hex value array send back by device
     * 解析设备响应过来的数据，如果 Command 设置了 Listener, 请通过 Listener 抛回解析完成的数据
     */
    public abstract void onResponse(byte[] data);

    /**
     * onStart must run first: the error paths inside realExecute (such as "device not connected")
     * are ignored unless state is already STATE_ON_START.
     */
    public void execute() {
        onStart();
        realExecute();
    }

    public Callback getCallback() {
        return poster;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * 通过 Command 携带的 device 去 deviceHub 获取 EcgDeviceMaster
     */
    public EcgDeviceMaster getEcgDeviceMaster() {
        // Casts whatever handler DeviceHub registered for this device, so a non-ECG handler would
        // fail here with ClassCastException.
        return (EcgDeviceMaster) DeviceHub.getInstance().getDeviceHandler(device);
    }

    public abstract int getType();

    public String getTypeName() {
        return CommandAllType.getTypeName(getType());
    }

    public Priority getPriority() {
        return priority;
    }

    public CommandRequest getRequest() {
        return request;
    }

    /**
     * Routes MSG_SCHEDULE_TIMEOUT to the same timeout path as the RxTimer. Returning false leaves
     * the message unmarked as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SCHEDULE_TIMEOUT:
                handleTimeoutCall();
                break;
        }
        return false;
    }

    /**
     * @return 是否开启脏数据拦截, 默认不拦截
     */
    public boolean shouldInterceptData() {
        // When a subclass returns true, onComplete sends null to callbacks instead of the result
        // map, unless isInternal() is true.
        return false;
    }

    /**
     * True only when params holds key "internal" mapped to a Boolean true; a missing key, null
     * params or a non-Boolean value all yield false.
     */
    public boolean isInternal() {
        if (params != null && params.containsKey(key_internal)) {
            Object v = params.get(key_internal);
            if (v instanceof Boolean) {
                return ((Boolean) v).booleanValue();
            }
        }
        return false;
    }

    /**
     * Hook run by realExecute before writing. On false, no write happens but the timeout timer
     * keeps running, so the command ends only when the check reports an error itself or the
     * timeout fires.
     */
    public boolean isParameterOK() {
        return true;
    }

    /**
     * Like the other terminal methods, this acts only from STATE_ON_START. A second terminal call,
     * such as a cancel after completion, is logged and dropped without notifying callbacks or
     * dispatching again.
     */
    public void onCancel() {
        stopTimer();
        if (!STATE_ON_START.equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + this.getTypeName() + ", " + System.identityHashCode(this) + ")，"
                    + " receiver return after STATE_ON_START, state = " + state);
            return;
        }
        state = STATE_ON_CANCEL;
        try {
            if (request.isLoggable()) {
                LogUtils.e(TAG, LogCommon.getPrefix(device, this) + ", #onCancel: type = " + getTypeName());
            }
            poster.onCancel();
        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }
        } finally {
            // Runs in finally so the queue advances even if notifying the callbacks throws.
            scheduleNextCall();
        }
    }

    /**
     * Called after the request data has been written to the characteristic.
     */
    public void onCharacterWriteComplete(byte[] data) {
    }

    public void onComplete() {
        onComplete(null);
    }

    /**
     * Posts a completion log event only when params maps both "LogEvent" and "LogEvent_complete"
     * to true, so logging is off unless requested. The result map is copied into a fresh HashMap
     * before being serialized to JSON, and a null result is sent as the string "null".
     */
    public void onCommandCompleteEvent(Map<String, Object> value) {
        Boolean logEventValue = MapUtils.parserMapValue(params, "LogEvent", Boolean.class);
        if (logEventValue != null && logEventValue) {
            Boolean logEventCompleteValue = MapUtils.parserMapValue(params, "LogEvent_complete", Boolean.class);
            if (logEventCompleteValue != null && logEventCompleteValue) {
                // For devices named O2… or BabyO2…, completions of the real-time waveform and data
                // requests are not logged.
                if (device.getName().startsWith("O2") || device.getName().startsWith("BabyO2")) {
                    if (request.getType() == CommandType.getRealTimeWaveform || request.getType() == CommandType.getRealTimeData) {
                        //ignore
                        return;
                    }
                }
                if (value != null) {
                    Map<String, Object> newValue = new HashMap<>();
                    newValue.putAll(value);
                    LogEventHelper.postCommandEvent(device, getTypeName(), null, GSON.toJson(newValue));
                } else {
                    LogEventHelper.postCommandEvent(device, getTypeName(), null, "null");
                }

            }
        }
    }

    /**
     * JSON body of an error log event, serialized with GSON in onCommandErrorEvent.
     */
    public static class ErrorInfo {
        public int code;
        public String message;
    }

    /**
     * Unlike completion logging, error logging is on by default. It is skipped only when
     * "LogEvent" or "LogEvent_error" is present and false.
     */
    public void onCommandErrorEvent(int code, String message) {
        if (params.containsKey("LogEvent") && !(Boolean) params.get("LogEvent")) {
            return;
        }
        if (params.containsKey("LogEvent_error") && !(Boolean) params.get("LogEvent_error")) {
            return;
        }
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.code = code;
        errorInfo.message = message;
        String value = GSON.toJson(errorInfo);
        LogEventHelper.postCommandEvent(device, getTypeName(), value, null);
    }

    /**
     * Helper for subclasses whose onResponse cannot decode a frame; ends the command with code
     * 4002 and the raw bytes in the message.
     */
    public void onDataParseError(byte[] data) {
        onError(4002, " parse error, data = " + ByteUtils.getRawData(data));
    }

    /**
     * Status values from byte 4 of a 7-byte ack frame; handleErrorAck maps each one to an SDK
     * error code.
     */
    protected static class ErrorAck {
        public static final int CHARGING = 1;
        public static final int LOW_BATTERY = 2;
        public static final int TEST_HK = 3;
        public static final int NO_FLASH_DATA = 4;
        public static final int UPLOADING_FLASH = 5;
        public static final int SWITCHING_MODE = 6;
        public static final int CONNECTED_PARAMETER_UPDATE_FAIL = 7;
        public static final int NO_UPLOAD_FLASH_OPERATION = 8;
        public static final int UNKNOWN_FAILURE = 9;
        public static final int ANOTHER_COMMAND_IN_PROGRESS = 10;
        public static final int INPUT_PARAMETER_FAIL = 11;
        public static final int CLOCK_NOT_SET = 12;
        public static final int SELF_TEST_FAIL = 13;
        public static final int SUM_CHECK_FAIL = 14;
        public static final int IS_SAMPLING = 15;//0x0F 正在采样
        public static final int IS_NOT_SAMPLING = 16;//0x10 没有采样
        public static final int UNKNOWN_SF_MODE = 17;//0x11 未知SF模式
        public static final int IS_CURRENT_SF_MODE = 18;//0x12 已经是此SF模式
        public static final int ALREADY_WRITE_SN = 20;//0x14 已经写入过sn
        public static final int ALREADY_WRITE_HW = 21;//0x15 已经写入HW
        public static final int ALREADY_WRITE_SECURITY_KEY = 22;//0x16 已经写入SecurityKey
        public static final int INVALID_COMMAND = 255;//0xFF invalid command
        public static final int ALREADY_SETUP_THIS_IP = 253;//0xFD already setup this input parameters
        public static final int ERROR_IP_PARAMETER = 254;//0xFE error input parameters
        public static final int ALREADY_SETUP_THIS_CHANNEL_NUMBER = 25;//0x19 already setup this channel number
        public static final int INVALID_ACC_SAMPLING_FREQUENCY = 24;//0x18 invalid ACC sampling frequency
        public static final int DUPLICATE_MODE = 0x17; // already set this SF Mode ,
    }

    public static final String key_internal = "internal";

    /**
     * Codes 4031, 4041, 4020 and 4027 come from handleErrorAck for acks that mean the setting is
     * already in place. They are turned into onComplete with a null result, which does its own
     * state check. Example: ack byte 0x19 (25) maps to 4031 and completes.
     */
    public void onError(int code, String message) {
        // "already set" acks are treated as success
        if (code == 4031 || code == 4041
                || code == 4020 || code == 4027) {
            LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", code = " + code + ", msg = " + message);
            onComplete();
            return;
        }
        // The timer is stopped before the state check so a late error never leaves a timer
        // running.
        stopTimer();

        if (!STATE_ON_START.equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + this.getTypeName() + ", " + System.identityHashCode(this) + "), " + " receiver return after STATE_ON_START, state = " + state);
            return;
        }
        // 超时先重试
        if (code == 4097 && retry < request.getRetryCount()) {
            LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", code = " + code + ", msg = " + message + ", command retry = " + retry);
            retry++;
            // realExecute starts a fresh timer and rewrites the request, replacing the timer
            // handle stopped above.
            realExecute();
            return;
        }
        state = STATE_ON_ERROR;
        try {
            if (request.isLoggable()) {
                LogUtils.e(TAG, LogCommon.getPrefix(device, this) + ", #onError: type = " + getTypeName() + ", code = " + code + ", msg = " + message);
            }
            poster.onError(code, message);
            // The error log event is sent after callbacks are notified. Both sit in the same try,
            // so an exception from the poster skips the event but not the dispatch.
            onCommandErrorEvent(code, message);
        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }
        } finally {
            scheduleNextCall();
        }
    }

    /**
     * Ends the command successfully if it is still in STATE_ON_START; a late or duplicate call is
     * only logged.
     */
    public void onComplete(Map<String, Object> value) {
        stopTimer();
        if (!STATE_ON_START.equals(state)) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", command(" + this.getTypeName() + ", " + System.identityHashCode(this) + "), " + "receiver return after STATE_ON_START, state = " + state);
            return;
        } else {
            state = STATE_ON_COMPLETE;
        }
        try {
            if (request.isLoggable()) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onComplete: type = " + getTypeName() + ", ret = " + GSON.toJson(value));
            }
            // A separate try keeps a failure while building the log event from stopping callback
            // delivery.
            try {
                onCommandCompleteEvent(value);
            } catch (Exception e) {
                if (request.isLoggable()) {
                    LogUtils.e(e);
                }
            }
            if (shouldInterceptData() && !isInternal()) {
                poster.onComplete(null);
            } else {
                poster.onComplete(value);
            }
        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }
        } finally {
            scheduleNextCall();
        }
    }

    /**
     * Subclasses that override must call super, or the state never reaches STATE_ON_START and
     * every later onComplete, onError or onCancel is ignored.
     */
    @CallSuper
    public void onStart() {
        state = STATE_ON_START;
        try {
            if (request.isLoggable()) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", #onStart: type = " + getTypeName());
            }
            poster.onStart();
        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }
        }
    }

    /**
     * Wraps onResponse so a parsing exception is logged (when the request allows logging) and
     * never reaches the BLE layer. The command then stays open until the subclass reports an
     * outcome or the timeout fires.
     */
    public void parse(byte[] data) {
        try {
            onResponse(data);
        } catch (Exception e) {
            if (request.isLoggable()) {
                LogUtils.e(e);
            }
        }
    }

    /**
     * @param data 设备返回的数据
     */
    public void parseResponse(byte[] data) {
        // Frames pass a series of filters in order, and anything not explicitly accepted is
        // dropped without ending the command.
        if (data == null) {
            return;
        }
        // A frame whose first byte is 0x37 goes straight to the subclass without checksum or
        // header checks.
        if (((int) data[0] & 0xFF) == 0x37) {
            parse(data);
            return;
        }


        // The checksum is the plain sum of every byte except the last two, compared with the last
        // two bytes read as a big-endian 16-bit value. Example: FF FE 0A 05 00 sums to
        // 255+254+10+5+0 = 524 = 0x020C, so the frame must end with 02 0C.
        int checksum = 0;
        for (int i = 0; i < data.length - 2; i++) {
            checksum += (data[i] & 0xFF);
        }
        int temp = ((int) data[data.length - 2] & 0xff) << 8;
        temp = temp | (data[data.length - 1] & 0xff);
        if (checksum != temp) {
            onError(4001, "check sum error: " + ByteUtils.getRawData(data));
            return;
        }

        // With &&, a frame is rejected here only when byte 0 is not 0xFF and byte 1 is also not
        // 0xFE.
        if (((int) data[0] & 0xFF) != 0xFF && ((int) data[1] & 0xFF) != 0xFE) {
            LogUtils.i(LogCommon.getPrefix(device) + ", not a command response:" + ByteUtils.byteToString(data));
            return;
        }
        // Byte 2 of 0x0A with byte 3 of 0xFF is reported as unsupported (4024) before the 7-byte
        // ack handling below.
        if (((int) data[2] & 0xFF) == 0x0A && ((int) data[3] & 0xFF) == 0xFF) {
            onError(4024, "unsupported command");
            return;
        }

        // For a 7-byte frame with byte 2 equal to 0x0A, a nonzero byte 4 is a device error ack. A
        // zero byte 4 is a success ack, handed to the subclass unless byte 3 is one of the
        // filtered values below.
        if ((data.length == 7) && ((int) data[2] & 0xFF) == 0x0A) {
            if (data[4] != 0) {
                handleErrorAck(data[4]);
                return;
            }
            // #### 添加对神秘命令返回的过滤
            if (((((int) data[3]) & 0xFF) == 0xF) || ((((int) data[3]) & 0xFF) == 0x14) || ((((int) data[3]) & 0xFF) == 0x13)
                    || ((((int) data[3]) & 0xFF) == 0x16) || ((((int) data[3]) & 0xFF) == 0x39)) {
                // Success acks with these byte-3 values are dropped without parsing or completing.
                return;
            }
            parse(data);
            return;
        }

        // Other frames reach the subclass only when byte 2 is in this fixed set of values; any
        // other value is silently ignored.
        if ((((int) data[2] & 0xFF) == 0x09) || (((int) data[2] & 0xFF) == 0x08) || (((int) data[2]
                & 0xFF) == 0x0b) || (((int) data[2] & 0xFF) == 0x0C) || (((int) data[2] & 0xFF) ==
                0x0E) || (((int) data[2] & 0xFF) == 0x32) || (((int) data[2] & 0xFF) == 0x35) || (((int) data[2]
                & 0xFF) == 0x36) || (((int) data[2] & 0xFF) == 0x38) || (((int) data[2] & 0xFF) == 0x39) || (((int) data[2]
                & 0xFF) == 0x40) || (((int) data[2] & 0xFF) == 0x41) || (((int) data[2] & 0xFF) == 0x42) || (((int) data[2] & 0xFF)
                == 0x49) || (((int) data[2] & 0xFF) == 0x50) || (((int) data[2] & 0xFF) == 0x52) || (((int) data[2] & 0xFF) == 0x54)
                || (((int) data[2] & 0xFF) == 0x56) || (((int) data[2] & 0xFF) == 0x59) || (((int) data[2] & 0xFF) == 0x61) || (((int) data[2]
                & 0xFF) == 0x65)) {
            parse(data);
            return;
        }
    }

    /**
     * Publishes a mode-switch result through DataStreamConfig, unless the request params map
     * "flagTransient" to true.
     */
    public void postModeSwitchEvent(Map<String, Boolean> ret) {
        boolean transParam = false;
        if (request.getParams() != null && request.getParams().containsKey("flagTransient")) {
            transParam = (Boolean) request.getParams().get("flagTransient");
        }
        if (transParam) {
            return;
        }
        DataStreamConfig.postSwitchEvent(device, ret);
    }

    /**
     * The timer is started before the connection check, so the "device not connected" error (3200)
     * also goes through stopTimer. A timeout retry re-enters here and repeats the check.
     */
    public void realExecute() {
        startTimer();

        if (!BleDeviceManager.getInstance().isConnected(device.getId())) {
            onError(3200, "device not connected");
            return;
        }
        if (!isParameterOK()) {
            return;
        }
        doWriteCharacter();
    }

    /**
     * Uses the default service and characteristic UUIDs from BleUuids; subclasses needing another
     * characteristic call the two-argument overload.
     */
    public void doWriteCharacter() {
        doWriteCharacter(BleUuids.serviceUuid, BleUuids.characteristicUuid);
    }
    /**
     * Writes getRequestData() once. A successful write only reaches the onCharacterWriteComplete
     * hook and does not complete the command. A write failure is forwarded to onError with the BLE
     * layer's code and message.
     */
    public void doWriteCharacter(UUID serviceUUID, UUID charUUID) {

        BleDeviceManager.getInstance().writeCharacter(device.getId(), serviceUUID, charUUID, getRequestData(), new CharacterWrite.CharacterWriteListener() {
            @Override
            public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] value) {
                onCharacterWriteComplete(value);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onError(int code, String msg) {
                if (request.isLoggable()) {
                    LogUtils.w(TAG, LogCommon.getPrefix(device, RealCommand.this) + ", writeCharacter -- onError: code = " + code + ", msg = " + msg);
                }
                RealCommand.this.onError(code, msg);
            }
        }, request.isLoggable());
    }

    public void setDispatcher(CommandQueue dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Arms a one-shot timeout of request.getTimeout(). When it fires, handleTimeoutCall reports
     * 4097, which onError may turn into a retry.
     */
    public void startTimer() {
        disposableId = mRxTimer.timer(request.getTimeout(), new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                handleTimeoutCall();
            }
        });
    }

    public void stopTimer() {
        mRxTimer.cancel(disposableId);
    }

    /**
     * Hands control back to the queue. It is reached only from the finally blocks of the three
     * terminal methods, after the state has changed.
     */
    private void scheduleNextCall() {

        dispatcher.dispatchNext(this);
    }

    @Override
    public String toString() {
        return "RealCommand{request=" + request + ", command=" + getTypeName() + ", device=" + device.getName() + '}';
    }

    private void handleTimeoutCall() {
        if (request.isLoggable()) {
            LogUtils.w(TAG, LogCommon.getPrefix(device, this) + ", RealCommand#handleTimeoutCall: on command timeout, " + request);
        }
        // Code 4097 is the value onError checks for when deciding whether to retry.
        onError(4097, "command type " + getTypeName() + ", time out for " + request.getTimeout() + "");
    }


    /**
     * Masks the ack byte to 0–255 and maps it to an SDK code and message. Values with no case keep
     * the defaults 4013 "patch unknown failure". Example: 0x0F (15, IS_SAMPLING) becomes 4017
     * "patch is sampling".
     */
    private void handleErrorAck(byte errorAck) {
        int value = (int) errorAck & 0xff;
        int errorCode = 4013;
        String errorMsg = "patch unknown failure";
        switch (value) {
            case ErrorAck.CHARGING:
                errorCode = 4003;
                errorMsg = "patch on charging";
                break;
            case ErrorAck.LOW_BATTERY:
                errorCode = 4004;
                errorMsg = "patch low battery";
                break;
            case ErrorAck.TEST_HK:
                errorCode = 4005;
                errorMsg = "patch rf test pin disable";
                break;
            case ErrorAck.NO_FLASH_DATA:
                errorCode = 4006;
                errorMsg = "patch no flash data";
                break;
            case ErrorAck.UPLOADING_FLASH:
                errorCode = 4007;
                errorMsg = "patch uploading flash now";
                break;
            case ErrorAck.SWITCHING_MODE:
                errorCode = 4008;
                errorMsg = "patch switching mode now";
                break;
            case ErrorAck.CONNECTED_PARAMETER_UPDATE_FAIL:
                errorCode = 4009;
                errorMsg = "patch connected parameter updated fail";
                break;
            case ErrorAck.NO_UPLOAD_FLASH_OPERATION:
                errorCode = 4010;
                errorMsg = "patch no uploading flash operation";
                break;
            case ErrorAck.UNKNOWN_FAILURE:
                errorCode = 4013;
                errorMsg = "patch unknown failure";
                break;
            case ErrorAck.ANOTHER_COMMAND_IN_PROGRESS:
                errorCode = 4011;
                errorMsg = "patch another command in progress";
                break;
            case ErrorAck.INPUT_PARAMETER_FAIL:
                errorCode = 4012;
                errorMsg = "patch input parameter fail";
                break;
            case ErrorAck.CLOCK_NOT_SET:
                errorCode = 4014;
                errorMsg = "clock not set";
                break;
            case ErrorAck.SELF_TEST_FAIL:
                errorCode = 4015;
                errorMsg = "self test fail";
                break;
            case ErrorAck.SUM_CHECK_FAIL:
                errorCode = 4016;
                errorMsg = "sum check fail";
                break;
            case ErrorAck.IS_SAMPLING:
                errorCode = 4017;
                errorMsg = "patch is sampling";
                break;
            case ErrorAck.IS_NOT_SAMPLING:
                errorCode = 4018;
                errorMsg = "patch is not sampling";
                break;
            case ErrorAck.UNKNOWN_SF_MODE:
                errorCode = 4019;
                errorMsg = "unknown SF mode";
                break;
            case ErrorAck.IS_CURRENT_SF_MODE:
                errorCode = 4020;
                errorMsg = "already current SF mode";
                break;
            case ErrorAck.ALREADY_WRITE_SN:
                errorCode = 4021;
                errorMsg = "already write SN";
                break;
            case ErrorAck.ALREADY_WRITE_HW:
                errorCode = 4022;
                errorMsg = "already write HW";
                break;
            case ErrorAck.ALREADY_WRITE_SECURITY_KEY:
                errorCode = 4023;
                errorMsg = "already write Security Key";
                break;
            case ErrorAck.INVALID_ACC_SAMPLING_FREQUENCY:
                errorCode = 4030;
                errorMsg = "invalid acc sampling frequency";
                break;
            case ErrorAck.ALREADY_SETUP_THIS_CHANNEL_NUMBER:
                errorCode = 4031;
                errorMsg = "already set this channel number";
                break;
            case ErrorAck.ALREADY_SETUP_THIS_IP:
                errorCode = 4041;
                errorMsg = "already setup this input parameters";
                break;
            case ErrorAck.ERROR_IP_PARAMETER:
                errorCode = 4042;
                errorMsg = "error input parameters";
                break;
            case ErrorAck.INVALID_COMMAND:
                errorCode = 4026;
                errorMsg = "invalid command";
                break;
            case ErrorAck.DUPLICATE_MODE:
                errorCode = 4027;
                errorMsg = "already set this SF mode";
                break;
        }
        onError(errorCode, errorMsg);
    }

    /**
     * Scheduling priority for the command queue; every command starts at DEFAULT, set in the
     * constructor.
     */
    public enum Priority {
        LOW, DEFAULT,

        HIGH,

        Immediately;

        Priority() {

        }

    }


    /**
     * Sums indices 0 through length-3 inclusive, leaving out the two trailing checksum slots.
     */
    public static int getCheckSum(int[] bytes) {
        return getCheckSum(bytes, 0, bytes.length - 3);
    }

    /**
     * Writes the checksum into the last two slots as high byte then low byte. Example: a sum of
     * 524 stores 524/256 = 2 and 524%256 = 12. Any earlier contents of those slots are not part of
     * the sum.
     */
    public static void initCheckSum(int[] bytes) {
        int sum = getCheckSum(bytes);
        bytes[bytes.length - 2] = sum / 256;
        bytes[bytes.length - 1] = sum % 256;
    }

    /**
     * Inclusive on both ends; each element is masked with 0xFF, so values above 255 count only by
     * their low byte.
     */
    public static int getCheckSum(int[] bytes, int start, int end) {
        int sum = 0;
        for (int i = start; i <= end; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum;
    }


    /**
     * Fans each lifecycle event out to every registered callback. Each one is posted as a separate
     * Runnable on the poster's handler, so callbacks run asynchronously on that handler's thread
     * and after the calling method has returned.
     */
    public static class CallbackPoster extends AbsPoster<Callback> implements Callback {

        public CallbackPoster() {
        }

        @Override
        public void onCancel() {
            Iterator<Callback> iterator = callbackList.iterator();

            while (iterator.hasNext()) {
                Callback listener = iterator.next();
                if (listener != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            Callback callback = listener;
                            if (callback != null) {
                                callback.onCancel();
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onComplete(final Map<String, Object> ret) {
            Iterator<Callback> iterator = callbackList.iterator();

            while (iterator.hasNext()) {
                Callback listener = iterator.next();
                if (listener != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            Callback callback = listener;
                            if (callback != null) {
                                callback.onComplete(ret);
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onError(final int code, final String msg) {
            Iterator<Callback> iterator = callbackList.iterator();

            while (iterator.hasNext()) {
                Callback listener = iterator.next();
                if (listener != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            Callback callback = listener;
                            if (callback != null) {
                                callback.onError(code, msg);
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onStart() {
            Iterator<Callback> iterator = callbackList.iterator();

            while (iterator.hasNext()) {
                Callback listener = iterator.next();
                if (listener != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            Callback callback = listener;
                            if (callback != null) {
                                callback.onStart();
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Checks run in order: null, non-String, empty, non-ASCII, then longer than max. The first
     * failure ends the command with error 5000 and returns false. Example: with max 16, "ABC"
     * passes, while a 17-character ASCII string fails only the length check.
     */
    public boolean isASCIIStringOK(Object o, String paName, int max) {

        if (o == null) {
            onError(5000, "parameter " + paName + " can not be null");
            return false;
        }
        if (!(o instanceof String)) {
            onError(5000,
                    "parameter " + paName + " must be a instance of String");
            return false;
        }
        String sn = (String) o;
        if (sn.length() <= 0) {
            onError(5000,
                    "parameter " + paName + " can not be an empty string");
            return false;
        }
        if (!CharUtils.isASCIIString(sn)) {
            onError(5000,
                    paName + " string can not contains un-ASCII char, now " + paName + " = " + o);
            return false;
        }
        if (sn.length() > max) {
            onError(5000,
                    "parameter " + paName + " character length can not more than " + max);
            return false;
        }
        return true;
    }

    public <T> boolean isTypeParameterOK(Class<T> clazz, Object item, String fieldName) {
        return isTypeParameterOK(clazz, item, fieldName, true);
    }

    /**
     * A null item fails with 5000 only when notNull is true; otherwise it is accepted. A non-null
     * item must be an instance of clazz, subclasses included.
     */
    public <T> boolean isTypeParameterOK(Class<T> clazz, Object item, String fieldName, boolean notNull) {
        if (item == null) {
            if (notNull) {
                onError(5000, "parameter " + fieldName + " can not be null");
                return false;
            }
            return true;
        }

        if (!clazz.isInstance(item)) {
            onError(5000,
                    fieldName + " must be a " + clazz.getSimpleName() + " Object, now " + fieldName + " = " + item);
            return false;
        }
        return true;
    }

    /**
     * Compares the device's stored firmware version against "2.2.0", treating a non-negative
     * result as at or above it.
     */
    public static boolean isOver_V2_2_0(Device device) {
        String version = DeviceInfoUtils.getFwVersion(device);
        return VersionUtils.compareVersion(version, "2.2.0") >= 0;
    }

    public static boolean isUnder_V2_2_0(Device device) {
        String version = DeviceInfoUtils.getFwVersion(device);
        return VersionUtils.compareVersion(version, "2.2.0") < 0;
    }

    /**
     * Both bounds are checked against the same firmware version: at least 2.0.0 and below 2.2.0.
     */
    public static boolean isBetween_V2_0_0_And_V2_2_0(Device device) {
        String version = DeviceInfoUtils.getFwVersion(device);
        return VersionUtils.compareVersion(version, "2.0.0") >= 0 && VersionUtils.compareVersion(version, "2.2.0") < 0;
    }

    public static boolean isUnder_V2_0_0(Device device) {
        String version = DeviceInfoUtils.getFwVersion(device);
        version = DeviceInfoUtils.getFwVersion(device);
        return VersionUtils.compareVersion(version, "2.0.0") < 0;
    }
}
