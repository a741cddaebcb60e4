/*
 * Hands the watch's information replies to every listener in CallbackRegistry's settings list,
 * inside one task given to CallbackRegistry.runOnMainThread. A caller wraps one
 * DeviceEventListener call, with its argument, in a Delivery. notifyListeners then gives that
 * Delivery to each listener in turn. The list is read only when the task runs.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.health3.ActivityCount;
import com.brirotro.sdk.health3.BasicInfo;
import com.brirotro.sdk.health3.WatchBatteryInfo;
import com.brirotro.sdk.health3.DeviceTime;
import com.brirotro.sdk.health3.FunctionTable;
import com.brirotro.sdk.health3.HIDInfo;
import com.brirotro.sdk.health3.LiveData;
import com.brirotro.sdk.health3.NoticeSwitchStatus;
import com.brirotro.sdk.health3.SerialNumberInfo;
import com.brirotro.sdk.health3.SoftVersionInfo;

/**
 * The listener for the watch information replies, kept in CallbackRegistry.settingListeners, and
 * their delivery on the main thread.
 */
public class DeviceEventCallbacks {
    public interface DeviceEventListener {
        void onGetTime(DeviceTime time);

        void onGetNoticeCenterSwitchStatus(NoticeSwitchStatus status);

        void onGetDeviceSummarySoftVersionInfo(SoftVersionInfo info);

        void onGetHIDInfo(HIDInfo info);

        void onGetBatteryInfo(WatchBatteryInfo info);

        void onGetSNInfo(SerialNumberInfo info);

        void onGetFunctionTable(FunctionTable table);

        void onGetActivityCount(ActivityCount count);

        void onGetLiveData(LiveData data);

        void onGetMacAddress(String mac);

        void onGetBasicInfo(BasicInfo info);
    }

    /**
     * The Delivery chooses which of the eleven callbacks each listener receives, so one
     * notifyListeners serves every reply type.
     */
    public interface Delivery {
        void deliver(DeviceEventListener listener);
    }

    public static void notifyListeners(final Delivery delivery) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A listener registered after notifyListeners returns, but before the task runs,
                // still gets this reply.
                for (DeviceEventListener listener : CallbackRegistry.getInstance().getSettingsListeners()) {
                    delivery.deliver(listener);
                }
            }
        });
    }
}
