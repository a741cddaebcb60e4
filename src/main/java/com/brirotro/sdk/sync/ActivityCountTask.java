/*
 * Requests one activity count from the device and reports it through ActivityCountCallback. start
 * stores the callback, registers the event listener, schedules a 15-second timeout and only then
 * sends the request. Both the reply path and the timeout path call release, which cancels the
 * timeout and unregisters the listener, before notifying the callback. Only onGetActivityCount in
 * the listener acts; every other device event is ignored.
 */
package com.brirotro.sdk.sync;

import com.brirotro.sdk.callback4.DeviceEventCallbacks.DeviceEventListener;
import com.brirotro.sdk.facade.DeviceSession;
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
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.timeout.TimeOutTaskManager;

import java.util.concurrent.TimeUnit;

public class ActivityCountTask {

    /**
     * Stays -1 until start schedules the timeout; release hands this id to
     * TimeOutTaskManager.cancel as is.
     */
    public int timeoutId = -1;

    public final void release() {
        TimeOutTaskManager.cancel(timeoutId);
        DeviceSession.removeEventListener(listener);
    }

    /**
     * Assigned in start; both the listener and the timeout call it, so start must run before
     * either can fire.
     */
    public ActivityCountCallback callback;

    public void start(ActivityCountCallback callback) {
        LogTool.logPrint(SyncLogTags.LOG_TAG, "[GetActivityCountTask] start to get activity count");
        this.callback = callback;

        // Registered before the request goes out, so a reply that arrives at once is not missed.
        DeviceSession.addEventListener(listener);

        // If no activity count arrives within 15 seconds, the timeout fails the task through
        // callback.onFailed(). It is scheduled before the request, so a quick reply's release
        // cancels it.
        timeoutId = TimeOutTaskManager.schedule(new TimeOutTaskManager.TimeOutListener() {
            @Override
            public void onTimeout() {
                LogTool.logError(SyncLogTags.LOG_TAG, "[GetActivityCountTask] get activity count failed, timeout.");
                release();
                callback.onFailed();
            }
        }, TimeUnit.SECONDS.toMillis(15));
        DeviceSession.requestActivityCount();
    }

    public DeviceEventListener listener = new DeviceEventListener() {

        @Override
        public void onGetMacAddress(String mac) {

        }

        @Override
        public void onGetHIDInfo(HIDInfo hidInfo) {

        }

        @Override
        public void onGetSNInfo(SerialNumberInfo serialNumberInfo) {

        }

        @Override
        public void onGetFunctionTable(FunctionTable functionTable) {

        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {

        }

        @Override
        public void onGetLiveData(LiveData liveData) {

        }

        @Override
        public void onGetTime(DeviceTime deviceTime) {

        }

        @Override
        public void onGetDeviceSummarySoftVersionInfo(SoftVersionInfo softVersionInfo) {

        }

        @Override
        public void onGetNoticeCenterSwitchStatus(NoticeSwitchStatus noticeSwitchStatus) {

        }

        @Override
        public void onGetActivityCount(ActivityCount activityCount) {

            // Released first so that the timeout cannot also report a failure after this result
            // has been delivered.
            release();

            // A null count ends the task as a failure, the same outcome as a timeout.
            if (activityCount == null) {
                LogTool.logPrint(SyncLogTags.LOG_TAG, "[GetActivityCountTask] get activity count failed!");
                callback.onFailed();
            } else {
                LogTool.logPrint(SyncLogTags.LOG_TAG, "[GetActivityCountTask] get activity count ok," + activityCount.toString());
                callback.onActivityCount(activityCount);
            }
        }

        @Override
        public void onGetBatteryInfo(WatchBatteryInfo battery) {

        }
    };


    public interface ActivityCountCallback {

        void onActivityCount(ActivityCount activityCount);

        void onFailed();
    }
}
