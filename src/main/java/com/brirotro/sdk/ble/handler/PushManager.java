/*
 * Sends push messages to devices and delivers each device's replies to the ResultCallback
 * registered under the message key. init takes effect only on its first call; it creates the
 * listener map and a maximum-priority handler thread. sendPush then registers the caller's
 * callback and hands the message to the DeviceConnection, with this manager as its
 * ConnectionListener. Progress, status and response callbacks look the callback up and leave it
 * registered. The final result removes it, so each registration gets at most one onMessage or
 * onError from notifySettingResult.
 */
package com.brirotro.sdk.ble.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.brirotro.sdk.api.ResultCallback;
import com.brirotro.sdk.bluetooth3.GattEventInfo;
import com.brirotro.sdk.gatt2.ConnectionListener;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.LogRecorder;
import com.brirotro.sdk.push.PushMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

@SuppressLint("DefaultLocale")
public class PushManager extends LogRecorder implements ConnectionListener {
    public static PushManager instance;
    public Context context;
    public HandlerThread pushThread;
    public Handler pushHandler;
    public int retryCount;
    public Map<String, Integer> pendingCodes;
    //key=messageType,value=ResultCallback
    public Map<String, ResultCallback> listeners;
    public final int typeSetting = 1;
    public final int typeUpgrade = 8;
    public final int typeStat = 6;
    public final int typeLog = 7;
    public final long timeoutMs = 6 * 1000;
    public final int defaultPriority = 1;
    public String unknownLabel = "未知";
    public boolean started;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public PushManager() {
    }

    @SuppressLint("NewApi")
    public void init(Context context) {
        if (started) {
            return;
        }
        started = true;
        this.context = context;
        this.listeners = new ConcurrentSkipListMap<>();
        pendingCodes = new HashMap<>();
        pushThread = new HandlerThread("PushHandler");
        pushThread.start();
        pushHandler = new PushHandler(this, pushThread.getLooper());
        pushThread.setPriority(Thread.MAX_PRIORITY);
        retryCount = 0;
    }

    public void sendPush(DeviceConnection client, String message, PushMessage msg, final ResultCallback listener) {
        // A missing connection or a missing message is reported to the callback as ParameterError
        // and logged, and nothing is registered.
        if (client == null || msg == null) {
            if (listener != null) {
                listener.onError(GattEventInfo.ParameterError.getCode());
            }
            String str = "failed to send push msg,parameter error.";
            writeLog(newWarningLog(message, str, EventType.Warning_Message, null, false));
            return;
        }
        // Registered before sending, so that a reply arriving straight away already finds its
        // callback.
        registerListener(msg.getMsgKey(), listener);
        client.sendPushMessage(msg, this);
    }

    public final void registerListener(String messageKey, ResultCallback listener) {
        if (listener == null || messageKey == null) {
            return;
        }
        // Before init the map is null, so the callback is not kept and later replies for this key
        // are only logged.
        if (listeners != null) {
            //push only has one message of the same type
            if (listeners.containsKey(messageKey)) {
                // The replaced callback is dropped without being called, so only the latest send
                // with a given key hears the outcome.
                listeners.remove(messageKey);
            }
            listeners.put(messageKey, listener);
        }
    }

    /**
     * Removing and returning the callback makes the caller responsible for its final notification;
     * a null or unknown key yields null.
     */
    public ResultCallback removeListener(String messageType) {
        if (messageType == null) {
            return null;
        }
        if (listeners != null && listeners.containsKey(messageType)) {
            return listeners.remove(messageType);
        }
        return null;
    }

    public final ResultCallback getListener(String messageType) {
        if (messageType == null) {
            return null;
        }
        if (listeners != null && listeners.containsKey(messageType)) {
            return listeners.get(messageType);
        }
        return null;
    }

    public void start() {
    }

    public void stop() {

    }


    @Override
    public void onPushProgress(String deviceSN, String messageKey, int value) {
        // Progress is passed on through the listener's two-argument onFailed with the raw value,
        // and the listener stays registered for later updates; with no listener the value is only
        // logged.
        ResultCallback listener = getListener(messageKey);
        if (listener != null) {
            listener.onFailed(deviceSN, value);
            return;
        }
        String str = "failed to callback onUpgradeProgress,no listener=" + messageKey + "; value=" + value;
        writeLog(newInfoLog(deviceSN, str, EventType.Warning_Message, null, true));
    }

    @Override
    public void onPushStatusChanged(String deviceSN, String messageKey, int messageValue, int valueOfDevice) {
        // Passes both the message's value and the device's value through the three-argument
        // onFailed, and keeps the listener registered.
        ResultCallback listener = getListener(messageKey);
        if (listener != null) {
            listener.onFailed(deviceSN, messageValue, valueOfDevice);
            return;
        }
        String str = "failed to callback statChanged,no listener=" + messageKey + "; status=" + messageValue;
        writeLog(newInfoLog(deviceSN, str, EventType.Warning_Message, null, true));
    }

    @Override
    public void onPushResponse(String sn, String messageType, Object obj) {
        // Only String payloads reach the listener; a null payload is ignored, and any other type
        // is logged and dropped.
        if (obj == null) {
            return;
        }
        if (obj instanceof String) {
            String json = (String) obj;
        } else {
            String str = "undefined setting push response." + obj.toString();
            writeLog(newInfoLog(sn, str, EventType.Warning_Message, null, true));
            return;
        }
        // onSuccess does not unregister the callback, so the final onPushResult still reaches the
        // same one.
        ResultCallback listener = getListener(messageType);
        if (listener != null) {
            listener.onSuccess(obj);
        }
    }

    @Override
    public void onPushResult(String sn, String messageType, boolean succ, GattEventInfo errorCode) {
        // Unwraps the GattEventInfo to its numeric code before notifying.
        notifySettingResult(sn, messageType, errorCode.getCode(), succ);
    }

    public final void notifySettingResult(String sn, String messageType, int errorCode, boolean isSuccess) {
        // Removal makes this the last notification for the key: a later result with the same key
        // finds no listener and is logged instead.
        ResultCallback listener = removeListener(messageType);
        if (listener != null) {
            String msg = "onPushSettingResp=" + isSuccess + "[" + errorCode + "], msgKey=" + messageType;
            writeLog(newInfoLog(sn, msg, EventType.Callback_Msg, null, true));
            if (isSuccess) {
                listener.onMessage(sn);
            } else {
                listener.onError(errorCode);
            }
        } else {
            // The log lists the keys still registered, which shows whether this result came for a
            // key that was never registered or was already answered.
            String str = "failed to callback push results=" + messageType +
                    ", no listener=" + (listeners != null ? listeners.keySet() != null ? listeners.keySet().toString() : "null" : "null") +
                    ", code=" + errorCode;
            writeLog(newWarningLog(sn, str, EventType.Callback_Msg, null, false));
        }
    }

}
