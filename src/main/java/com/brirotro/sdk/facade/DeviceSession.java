/*
 * Sends the band's commands and reports their results to registered listeners. Each command goes
 * out through send: the value passes through StructConverter, then PayloadEncoder, and the bytes
 * go to Tracker.sendCommand under the command's id, while a command with no value carries an empty
 * payload. Results for ids from BIND up to the last setting id come back to handleEvent. There it
 * records or clears the current device's MAC address and then calls this class's own listener
 * lists on the main thread. The other listener kinds are only forwarded to CallbackRegistry or
 * EventBus, and a user info kept by setUserInfoPending is written just before the next syncConfig.
 */
package com.brirotro.sdk.facade;

import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.callback4.BindCallbacks;
import com.brirotro.sdk.callback4.BooleanResultCallbacks;
import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.callback4.EventBus;
import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.callback4.NoticeCallbacks;
import com.brirotro.sdk.callback4.SettingCallbacks;
import com.brirotro.sdk.callback4.SimpleResultCallbacks;
import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.dispatch.ActivityHandler;
import com.brirotro.sdk.dispatch.ConfigHandler;
import com.brirotro.sdk.dispatch.SensorHandler;
import com.brirotro.sdk.dispatch.StatusHandler;
import com.brirotro.sdk.dispatch.StepHandler;
import com.brirotro.sdk.dispatch.Tracker;
import com.brirotro.sdk.health3.AlarmSetting;
import com.brirotro.sdk.health3.DeviceTime;
import com.brirotro.sdk.health3.Goal;
import com.brirotro.sdk.health3.HandWearMode;
import com.brirotro.sdk.health3.HeartRateInterval;
import com.brirotro.sdk.health3.HeartRateMode;
import com.brirotro.sdk.health3.IncomingCallInfo;
import com.brirotro.sdk.health3.LongSitSetting;
import com.brirotro.sdk.health3.NewMessageDetail;
import com.brirotro.sdk.health3.NotDisturbSetting;
import com.brirotro.sdk.health3.QuickSportMode;
import com.brirotro.sdk.health3.UnitSetting;
import com.brirotro.sdk.health3.UpHandGesture;
import com.brirotro.sdk.health3.UserInfo;
import com.brirotro.sdk.timeout.PayloadEncoder;
import com.brirotro.sdk.timeout.StructConverter;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The band's command facade. Each command goes to the band through the native protocol library
 * (Tracker.sendCommand, its payload the command's value as JSON, as GpsProtocol sends the GPS
 * commands), under dispatch's numbering where its handlers tell the band's reply to the callback4
 * listeners, else under the ids here, whose results handleEvent tells.
 */
public class DeviceSession {

    // The band's commands that dispatch's handlers don't number (their results come back to
    // handleEvent, through ConfigHandler). The band's protocol lives in the native library (a
    // stand-in here, stubs/native/VeryFitMulti.c) and nothing in the tree gives these ids: they
    // are this program's own, and they stand only here.
    public static final int BIND = 270;
    /**
     * The ids run 270 to 275 with SETTING (276) last, because the setting ids extend upward from
     * SETTING and isSupported treats everything from BIND to the last setting id as one range.
     */
    public static final int UNBIND = 271;
    public static final int REBOOT = 272;
    public static final int INCOMING_CALL = 273;
    public static final int STOP_INCOMING_CALL = 274;
    public static final int NEW_MESSAGE = 275;
    /** The settings: each SettingType's id is SETTING + its ordinal. */
    public static final int SETTING = 276;

    /**
     * Copy-on-write lists let handleEvent's main-thread runnables iterate while other threads add
     * or remove listeners, without a ConcurrentModificationException; a listener added twice is
     * notified twice, and one remove drops only one copy.
     */
    private static final List<BindCallbacks.BindListener> bindListeners = new CopyOnWriteArrayList<>();
    private static final List<SettingCallbacks.SettingListener> settingListeners = new CopyOnWriteArrayList<>();
    private static final List<NoticeCallbacks.NoticeListener> noticeListeners = new CopyOnWriteArrayList<>();

    /** Kept by setUserInfoPending; the next config sync writes it to the band. */
    private static UserInfo pendingUserInfo;

    /**
     * A null value sends a zero-length payload rather than encoding anything, which is how every
     * query and sync command without arguments is sent.
     */
    private static void send(int id, Object value) {
        byte[] payload = value == null ? new byte[0] : PayloadEncoder.encode(StructConverter.convert(value));
        Tracker.sendCommand(payload, id);
    }

    /**
     * The id is SETTING plus the enum ordinal, so GOAL at ordinal 2 would go out as 278;
     * reordering SettingType changes the ids, and handleEvent maps them back by the same ordinal.
     */
    private static void set(SettingCallbacks.SettingType type, Object value) {
        send(SETTING + type.ordinal(), value);
    }

    /**
     * The band's answer arrives later through handleEvent under BIND, which stores the MAC address
     * on success.
     */
    public static void bindDevice() {
        send(BIND, null);
    }

    public static void unbindDevice() {
        send(UNBIND, null);
    }

    public static boolean isBound() {
        return BindManager.isBound();
    }

    public static boolean isConnected() {
        return BindManager.isConnected();
    }

    public static void disconnect() {
        ConnectStateHelper.getInstance().disconnect();
    }

    public static void reboot() {
        send(REBOOT, null);
    }

    public static void requestActivityCount() {
        send(ActivityHandler.ACTIVITY_COUNT, null);
    }

    /**
     * Same command as requestActivityCount; both names send ACTIVITY_COUNT.
     */
    public static void queryActivityCount() {
        requestActivityCount();
    }

    public static void queryBasicInfo() {
        send(StatusHandler.BASIC_INFO, null);
    }

    public static void queryFunctionInfo() {
        send(StatusHandler.FUNCTION_INFO, null);
    }

    public static void queryLiveData() {
        send(SensorHandler.LIVE_DATA, null);
    }

    public static void queryMacAddress() {
        send(StatusHandler.MAC_ADDRESS, null);
    }

    /**
     * The pending user info goes out as its own setting command before SYNC_CONFIG and is then
     * cleared, so it is written once; with none pending only the sync command is sent.
     */
    public static void syncConfig() {
        if (pendingUserInfo != null) {
            setUserInfo(pendingUserInfo);
            pendingUserInfo = null;
        }
        send(ConfigHandler.SYNC_CONFIG, null);
    }

    public static void stopSyncConfig() {
        send(ConfigHandler.STOP_SYNC_CONFIG, null);
    }

    public static void syncHealth() {
        send(StepHandler.SYNC_HEALTH, null);
    }

    public static void stopSyncHealth() {
        send(StepHandler.STOP_SYNC_HEALTH, null);
    }

    public static void syncActivity() {
        send(ActivityHandler.SYNC_ACTIVITY, null);
    }

    public static void stopSyncActivity() {
        send(ActivityHandler.STOP_SYNC_ACTIVITY, null);
    }

    public static void setIncomingCallInfo(IncomingCallInfo info) {
        send(INCOMING_CALL, info);
    }

    public static void stopIncomingCall() {
        send(STOP_INCOMING_CALL, null);
    }

    public static void setNewMessageDetailInfo(NewMessageDetail detail) {
        send(NEW_MESSAGE, detail);
    }

    public static void setAlarms(List<AlarmSetting> alarms) {
        set(SettingCallbacks.SettingType.ALARM, alarms);
    }

    public static void setDeviceTime(DeviceTime time) {
        set(SettingCallbacks.SettingType.TIME, time);
    }

    /** The phone's time; the band counts weekdays from 0 (Sunday). */
    public static void setDeviceTimeNow() {
        // Calendar counts months from 0 and weekdays from 1 (Sunday), hence the +1 and -1: a
        // Wednesday in March gives month 3 and week 3. The default time zone and locale decide the
        // fields.
        Calendar now = Calendar.getInstance();
        DeviceTime time = new DeviceTime();
        time.year = now.get(Calendar.YEAR);
        time.month = now.get(Calendar.MONTH) + 1;
        time.day = now.get(Calendar.DAY_OF_MONTH);
        time.hour = now.get(Calendar.HOUR_OF_DAY);
        time.minute = now.get(Calendar.MINUTE);
        time.second = now.get(Calendar.SECOND);
        time.week = now.get(Calendar.DAY_OF_WEEK) - 1;
        setDeviceTime(time);
    }

    public static void setGoal(Goal goal) {
        set(SettingCallbacks.SettingType.GOAL, goal);
    }

    public static void setUserInfo(UserInfo info) {
        set(SettingCallbacks.SettingType.USER_INFO, info);
    }

    /**
     * Only the last value is kept: a second call before syncConfig replaces the first, and passing
     * null cancels the pending write.
     */
    public static void setUserInfoPending(UserInfo info) {
        pendingUserInfo = info;
    }

    public static void setHandWearMode(HandWearMode mode) {
        set(SettingCallbacks.SettingType.HAND_MODE, mode);
    }

    public static void setUpHandGesture(UpHandGesture gesture) {
        set(SettingCallbacks.SettingType.UP_HAND_GESTURE, gesture);
    }

    public static void setHeartRateInterval(HeartRateInterval interval) {
        set(SettingCallbacks.SettingType.HEART_RATE_INTERVAL, interval);
    }

    public static void setHeartRateMode(HeartRateMode mode) {
        set(SettingCallbacks.SettingType.HEART_RATE_MEASURE_MODE, mode);
    }

    public static void setNotDisturb(NotDisturbSetting setting) {
        set(SettingCallbacks.SettingType.NOT_DISTURB, setting);
    }

    public static void setQuickSportMode(QuickSportMode mode) {
        set(SettingCallbacks.SettingType.QUICK_SPORT_MODE, mode);
    }

    public static void setLongSit(LongSitSetting setting) {
        set(SettingCallbacks.SettingType.LONG_SIT, setting);
    }

    public static void setUnit(UnitSetting setting) {
        set(SettingCallbacks.SettingType.UNIT, setting);
    }

    /** The ids of the band's results that handleEvent tells. */
    public static boolean isSupported(int type) {
        // With n setting types this accepts 270 through 275 + n; ids inside the range with no case
        // in handleEvent, such as REBOOT (272), are accepted but notify no one.
        return type >= BIND && type < SETTING + SettingCallbacks.SettingType.values().length;
    }

    /** The band's result of one of the commands above: errorCode 0 is a success. */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
        // Any nonzero errorCode counts as failure, and the value is not passed on to listeners.
        final boolean ok = errorCode == 0;
        switch (type) {
            case BIND:
                if (ok) {
                    // The address is stored synchronously, before the listener runnable is queued,
                    // so bind listeners already see it when they run on the main thread.
                    DeviceManager.getCurrentDevice().getConfig().macAddress = ConnectStateHelper.getInstance().getAddress();
                }
                notifyMain(() -> {
                    for (BindCallbacks.BindListener listener : bindListeners) {
                        if (ok) {
                            listener.onSuccess();
                        } else {
                            listener.onFailed(BindCallbacks.BindError.FAILED);
                        }
                    }
                });
                // BooleanResultCallbacks is called directly on the calling thread, not through
                // notifyMain, and it hears both outcomes.
                BooleanResultCallbacks.notifyResult(ok);
                return;
            case UNBIND:
                if (ok) {
                    // A successful unbind forgets the stored address; the result goes out through
                    // SimpleResultCallbacks rather than a list kept here.
                    DeviceManager.getCurrentDevice().getConfig().macAddress = null;
                    SimpleResultCallbacks.notifySuccess();
                } else {
                    SimpleResultCallbacks.notifyFailed();
                }
                return;
            case INCOMING_CALL:
            case STOP_INCOMING_CALL:
            case NEW_MESSAGE:
                // Failed notices are dropped: notice listeners hear only successes.
                if (ok) {
                    notifyMain(() -> {
                        for (NoticeCallbacks.NoticeListener listener : noticeListeners) {
                            // The captured final type picks the callback: 273 gives onCalling, 274
                            // onStopCall, and 275 onNewMessage.
                            if (type == INCOMING_CALL) {
                                listener.onCalling();
                            } else if (type == STOP_INCOMING_CALL) {
                                listener.onStopCall();
                            } else {
                                listener.onNewMessage();
                            }
                        }
                    });
                }
                return;
            default:
                // The SETTING lower bound keeps REBOOT and other ids below 276 out of the enum
                // lookup; for example, type 279 becomes values()[3].
                if (type >= SETTING && isSupported(type)) {
                    final SettingCallbacks.SettingType setting = SettingCallbacks.SettingType.values()[type - SETTING];
                    notifyMain(() -> {
                        for (SettingCallbacks.SettingListener listener : settingListeners) {
                            if (ok) {
                                listener.onSuccess(setting);
                            } else {
                                listener.onFailed(setting);
                            }
                        }
                    });
                }
        }
    }

    /**
     * Every list walk in handleEvent runs inside a runnable handed to CallbackRegistry's
     * runOnMainThread.
     */
    private static void notifyMain(Runnable runnable) {
        CallbackRegistry.getInstance().runOnMainThread(runnable);
    }

    public static void addBindListener(BindCallbacks.BindListener listener) {
        bindListeners.add(listener);
    }

    public static void removeBindListener(BindCallbacks.BindListener listener) {
        bindListeners.remove(listener);
    }

    /**
     * UNBIND results are reported through SimpleResultCallbacks, so these listeners live in
     * CallbackRegistry's simple-result list and not in this class.
     */
    public static void addUnbindListener(SimpleResultCallbacks.SimpleResultListener listener) {
        CallbackRegistry.getInstance().addSimpleResultListener(listener);
    }

    public static void removeUnbindListener(SimpleResultCallbacks.SimpleResultListener listener) {
        CallbackRegistry.getInstance().removeSimpleResultListener(listener);
    }

    /**
     * These go into CallbackRegistry's settings list, which is separate from settingListeners
     * here, the list that hears the results of the set commands.
     */
    public static void addDeviceInfoListener(DeviceEventCallbacks.DeviceEventListener listener) {
        CallbackRegistry.getInstance().addSettingsListener(listener);
    }

    public static void removeDeviceInfoListener(DeviceEventCallbacks.DeviceEventListener listener) {
        CallbackRegistry.getInstance().removeSettingsListener(listener);
    }

    /**
     * Same list as addDeviceInfoListener; both names register a DeviceEventListener with
     * CallbackRegistry.
     */
    public static void addEventListener(DeviceEventCallbacks.DeviceEventListener listener) {
        addDeviceInfoListener(listener);
    }

    public static void removeEventListener(DeviceEventCallbacks.DeviceEventListener listener) {
        removeDeviceInfoListener(listener);
    }

    public static void addSettingListener(SettingCallbacks.SettingListener listener) {
        settingListeners.add(listener);
    }

    public static void removeSettingListener(SettingCallbacks.SettingListener listener) {
        settingListeners.remove(listener);
    }

    public static void addNoticeListener(NoticeCallbacks.NoticeListener listener) {
        noticeListeners.add(listener);
    }

    public static void removeNoticeListener(NoticeCallbacks.NoticeListener listener) {
        noticeListeners.remove(listener);
    }

    /**
     * Camera listeners are plain EventBus listeners, so they receive whatever EventBus dispatches
     * to its listeners.
     */
    public static void addCameraListener(EventBus.EventListener listener) {
        EventBus.addEventListener(listener);
    }

    public static void removeCameraListener(EventBus.EventListener listener) {
        EventBus.removeEventListener(listener);
    }

    /**
     * Config sync listeners are CallbackRegistry's protocol listeners; syncConfig and
     * stopSyncConfig only send the commands.
     */
    public static void addConfigSyncListener(HealthDataCallbacks.ProtocolListener listener) {
        CallbackRegistry.getInstance().addProtocolListener(listener);
    }

    public static void removeConfigSyncListener(HealthDataCallbacks.ProtocolListener listener) {
        CallbackRegistry.getInstance().removeProtocolListener(listener);
    }

    /**
     * Health data sync listeners go to CallbackRegistry's sync list; syncHealth and stopSyncHealth
     * only send the commands.
     */
    public static void addHealthDataSyncListener(HealthDataCallbacks.SyncListener listener) {
        CallbackRegistry.getInstance().addSyncListener(listener);
    }

    public static void removeHealthDataSyncListener(HealthDataCallbacks.SyncListener listener) {
        CallbackRegistry.getInstance().removeSyncListener(listener);
    }

    /**
     * Activity sync listeners go to CallbackRegistry's activity list, apart from the activity
     * count query's own reply path.
     */
    public static void addActivitySyncListener(HealthDataCallbacks.ActivityListener listener) {
        CallbackRegistry.getInstance().addActivityListener(listener);
    }

    public static void removeActivitySyncListener(HealthDataCallbacks.ActivityListener listener) {
        CallbackRegistry.getInstance().removeActivityListener(listener);
    }
}
