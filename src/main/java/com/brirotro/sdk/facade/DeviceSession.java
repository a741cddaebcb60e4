package com.brirotro.sdk.facade;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.brirotro.sdk.dispatch.Tracker;
import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.entity.SleepItem;
import com.brirotro.sdk.entity.SportItem;
import com.brirotro.sdk.health3.ActivityCount;
import com.brirotro.sdk.health3.AlarmSetting;
import com.brirotro.sdk.health3.BasicInfo;
import com.brirotro.sdk.health3.DeviceTime;
import com.brirotro.sdk.health3.FunctionTable;
import com.brirotro.sdk.health3.Goal;
import com.brirotro.sdk.health3.HandWearMode;
import com.brirotro.sdk.health3.HeartRateInterval;
import com.brirotro.sdk.health3.HeartRateMode;
import com.brirotro.sdk.health3.IncomingCallInfo;
import com.brirotro.sdk.health3.LiveData;
import com.brirotro.sdk.health3.LongSitSetting;
import com.brirotro.sdk.health3.NewMessageDetail;
import com.brirotro.sdk.health3.NotDisturbSetting;
import com.brirotro.sdk.health3.QuickSportMode;
import com.brirotro.sdk.health3.UnitSetting;
import com.brirotro.sdk.health3.UpHandGesture;
import com.brirotro.sdk.health3.UserInfo;
import com.brirotro.sdk.timeout.ByteDecoder;
import com.brirotro.sdk.timeout.PayloadEncoder;
import com.brirotro.sdk.timeout.StructConverter;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The band's command facade. Each command goes to the band through the native protocol library
 * (Tracker.sendCommand, its payload the command's value as JSON, as GpsProtocol sends the GPS
 * commands); the band's reply comes back through dispatch.Dispatcher under the command's id, and
 * handleEvent and handleData tell it to the callback4 listeners.
 */
public class DeviceSession {

    // The band's command ids. Its protocol lives in the native library (a stand-in here,
    // stubs/native/VeryFitMulti.c) and nothing in the tree gives them: these numbers are this
    // program's own, and they stand only here.
    public static final int BIND = 200;
    public static final int UNBIND = 201;
    public static final int REBOOT = 202;
    public static final int ACTIVITY_COUNT = 203;
    public static final int BASIC_INFO = 204;
    public static final int FUNCTION_INFO = 205;
    public static final int LIVE_DATA = 206;
    public static final int MAC_ADDRESS = 207;
    public static final int SYNC_CONFIG = 208;
    public static final int STOP_SYNC_CONFIG = 209;
    public static final int SYNC_HEALTH = 210;
    public static final int STOP_SYNC_HEALTH = 211;
    public static final int SYNC_ACTIVITY = 212;
    public static final int STOP_SYNC_ACTIVITY = 213;
    public static final int INCOMING_CALL = 214;
    public static final int STOP_INCOMING_CALL = 215;
    public static final int NEW_MESSAGE = 216;
    public static final int HEART_RATE_DATA = 217;
    public static final int SLEEP_DATA = 218;
    public static final int SPORT_DATA = 219;
    public static final int BLOOD_PRESSURE_DATA = 220;
    /** The settings: each SettingType's id is SETTING + its ordinal. */
    public static final int SETTING = 221;

    /** A sync's state, the value of its id's event: progress comes with its percentage. */
    public static final int SYNC_START = 0;
    public static final int SYNC_STOP = 1;
    public static final int SYNC_PROGRESS = 2;
    public static final int SYNC_SUCCESS = 3;
    public static final int SYNC_FAILED = 4;

    private static final List<BindCallbacks.BindListener> bindListeners = new CopyOnWriteArrayList<>();
    private static final List<SettingCallbacks.SettingListener> settingListeners = new CopyOnWriteArrayList<>();
    private static final List<NoticeCallbacks.NoticeListener> noticeListeners = new CopyOnWriteArrayList<>();

    /** Kept by setUserInfoPending; the next config sync writes it to the band. */
    private static UserInfo pendingUserInfo;

    private static void send(int id, Object value) {
        byte[] payload = value == null ? new byte[0] : PayloadEncoder.encode(StructConverter.convert(value));
        Tracker.sendCommand(payload, id);
    }

    private static void set(SettingCallbacks.SettingType type, Object value) {
        send(SETTING + type.ordinal(), value);
    }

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
        send(ACTIVITY_COUNT, null);
    }

    public static void queryActivityCount() {
        requestActivityCount();
    }

    public static void queryBasicInfo() {
        send(BASIC_INFO, null);
    }

    public static void queryFunctionInfo() {
        send(FUNCTION_INFO, null);
    }

    public static void queryLiveData() {
        send(LIVE_DATA, null);
    }

    public static void queryMacAddress() {
        send(MAC_ADDRESS, null);
    }

    public static void syncConfig() {
        if (pendingUserInfo != null) {
            setUserInfo(pendingUserInfo);
            pendingUserInfo = null;
        }
        send(SYNC_CONFIG, null);
    }

    public static void stopSyncConfig() {
        send(STOP_SYNC_CONFIG, null);
    }

    public static void syncHealth() {
        send(SYNC_HEALTH, null);
    }

    public static void stopSyncHealth() {
        send(STOP_SYNC_HEALTH, null);
    }

    public static void syncActivity() {
        send(SYNC_ACTIVITY, null);
    }

    public static void stopSyncActivity() {
        send(STOP_SYNC_ACTIVITY, null);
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

    /** The ids of the band's replies. */
    public static boolean isSupported(int type) {
        return type >= BIND && type < SETTING + SettingCallbacks.SettingType.values().length;
    }

    /**
     * A command's result: errorCode 0 is a success. For a sync's id the value is the sync's state
     * (SYNC_START .. SYNC_FAILED) and, with SYNC_PROGRESS, the revision its percentage.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
        final boolean ok = errorCode == 0;
        switch (type) {
            case BIND:
                if (ok) {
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
                BooleanResultCallbacks.notifyResult(ok);
                return;
            case UNBIND:
                if (ok) {
                    DeviceManager.getCurrentDevice().getConfig().macAddress = null;
                    SimpleResultCallbacks.notifySuccess();
                } else {
                    SimpleResultCallbacks.notifyFailed();
                }
                return;
            case INCOMING_CALL:
            case STOP_INCOMING_CALL:
            case NEW_MESSAGE:
                if (ok) {
                    notifyMain(() -> {
                        for (NoticeCallbacks.NoticeListener listener : noticeListeners) {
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
            case SYNC_CONFIG:
                switch (errorCode) {
                    case SYNC_START: HealthDataCallbacks.notifyProtocolStart(); break;
                    case SYNC_STOP: HealthDataCallbacks.notifyProtocolStop(); break;
                    case SYNC_SUCCESS: HealthDataCallbacks.notifyProtocolSuccess(); break;
                    case SYNC_FAILED: HealthDataCallbacks.notifyProtocolFailed(); break;
                }
                return;
            case SYNC_HEALTH:
                switch (errorCode) {
                    case SYNC_START: HealthDataCallbacks.notifySyncStart(); break;
                    case SYNC_STOP: HealthDataCallbacks.notifySyncStop(); break;
                    case SYNC_PROGRESS: HealthDataCallbacks.notifySyncProgress(revision); break;
                    case SYNC_SUCCESS: HealthDataCallbacks.notifySyncSuccess(); break;
                    case SYNC_FAILED: HealthDataCallbacks.notifySyncFailed(); break;
                }
                return;
            case SYNC_ACTIVITY:
                switch (errorCode) {
                    case SYNC_START: HealthDataCallbacks.notifyActivityStart(); break;
                    case SYNC_STOP: HealthDataCallbacks.notifyActivityStop(); break;
                    case SYNC_SUCCESS: HealthDataCallbacks.notifyActivitySuccess(); break;
                    case SYNC_FAILED: HealthDataCallbacks.notifyActivityFailed(); break;
                }
                return;
            default:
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

    /** An answer: the band's JSON of the asked information, or of a synced record with its items. */
    public static void handleData(final int type, final byte[] data, final int size) {
        final String json = ByteDecoder.decode(data);
        final Gson gson = new Gson();
        switch (type) {
            case ACTIVITY_COUNT: {
                ActivityCount count = gson.fromJson(json, ActivityCount.class);
                notifyDeviceEvent(listener -> listener.onGetActivityCount(count));
                return;
            }
            case BASIC_INFO: {
                BasicInfo info = gson.fromJson(json, BasicInfo.class);
                notifyDeviceEvent(listener -> listener.onGetBasicInfo(info));
                return;
            }
            case FUNCTION_INFO: {
                FunctionTable table = gson.fromJson(json, FunctionTable.class);
                notifyDeviceEvent(listener -> listener.onGetFunctionTable(table));
                return;
            }
            case LIVE_DATA: {
                LiveData live = gson.fromJson(json, LiveData.class);
                notifyDeviceEvent(listener -> listener.onGetLiveData(live));
                return;
            }
            case MAC_ADDRESS:
                notifyDeviceEvent(listener -> listener.onGetMacAddress(json));
                return;
            case SYNC_ACTIVITY:
                HealthDataCallbacks.notifyActivityData(gson.fromJson(json, ActivityData.class));
                return;
            case HEART_RATE_DATA: {
                Records<HeartRateData, Event2> records = records(gson, json, HeartRateData.class, Event2.class);
                HealthDataCallbacks.notifyHeartRateData(records.record, records.items);
                return;
            }
            case SLEEP_DATA: {
                Records<SampleRecord, SleepItem> records = records(gson, json, SampleRecord.class, SleepItem.class);
                HealthDataCallbacks.notifySleepData(records.record, records.items);
                return;
            }
            case SPORT_DATA: {
                Records<AlarmRecord, SportItem> records = records(gson, json, AlarmRecord.class, SportItem.class);
                HealthDataCallbacks.notifySportData(records.record, records.items);
                return;
            }
            case BLOOD_PRESSURE_DATA: {
                Records<BloodPressureData, BloodPressureItem> records = records(gson, json, BloodPressureData.class, BloodPressureItem.class);
                HealthDataCallbacks.notifyBloodPressureData(records.record, records.items);
            }
        }
    }

    /** A synced record and its items, as the band sends them. */
    private static class Records<R, I> {
        R record;
        List<I> items;
    }

    private static <R, I> Records<R, I> records(Gson gson, String json, Class<R> record, Class<I> item) {
        Type type = TypeToken.getParameterized(Records.class, record, item).getType();
        Records<R, I> records = gson.fromJson(json, type);
        return records == null ? new Records<R, I>() : records;
    }

    private interface DeviceEvent {
        void deliver(DeviceEventCallbacks.DeviceEventListener listener);
    }

    private static void notifyDeviceEvent(final DeviceEvent event) {
        notifyMain(() -> {
            for (DeviceEventCallbacks.DeviceEventListener listener : CallbackRegistry.getInstance().getSettingsListeners()) {
                event.deliver(listener);
            }
        });
    }

    private static void notifyMain(Runnable runnable) {
        CallbackRegistry.getInstance().runOnMainThread(runnable);
    }

    public static void addBindListener(BindCallbacks.BindListener listener) {
        bindListeners.add(listener);
    }

    public static void removeBindListener(BindCallbacks.BindListener listener) {
        bindListeners.remove(listener);
    }

    public static void addUnbindListener(SimpleResultCallbacks.SimpleResultListener listener) {
        CallbackRegistry.getInstance().addSimpleResultListener(listener);
    }

    public static void removeUnbindListener(SimpleResultCallbacks.SimpleResultListener listener) {
        CallbackRegistry.getInstance().removeSimpleResultListener(listener);
    }

    public static void addDeviceInfoListener(DeviceEventCallbacks.DeviceEventListener listener) {
        CallbackRegistry.getInstance().addSettingsListener(listener);
    }

    public static void removeDeviceInfoListener(DeviceEventCallbacks.DeviceEventListener listener) {
        CallbackRegistry.getInstance().removeSettingsListener(listener);
    }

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

    public static void addCameraListener(EventBus.EventListener listener) {
        EventBus.addEventListener(listener);
    }

    public static void removeCameraListener(EventBus.EventListener listener) {
        EventBus.removeEventListener(listener);
    }

    public static void addConfigSyncListener(HealthDataCallbacks.ProtocolListener listener) {
        CallbackRegistry.getInstance().addProtocolListener(listener);
    }

    public static void removeConfigSyncListener(HealthDataCallbacks.ProtocolListener listener) {
        CallbackRegistry.getInstance().removeProtocolListener(listener);
    }

    public static void addHealthDataSyncListener(HealthDataCallbacks.SyncListener listener) {
        CallbackRegistry.getInstance().addSyncListener(listener);
    }

    public static void removeHealthDataSyncListener(HealthDataCallbacks.SyncListener listener) {
        CallbackRegistry.getInstance().removeSyncListener(listener);
    }

    public static void addActivitySyncListener(HealthDataCallbacks.ActivityListener listener) {
        CallbackRegistry.getInstance().addActivityListener(listener);
    }

    public static void removeActivitySyncListener(HealthDataCallbacks.ActivityListener listener) {
        CallbackRegistry.getInstance().removeActivityListener(listener);
    }
}
