/*
 * Runs the config sync in two stages and reports them through the inherited callback. start
 * registers a protocol listener and begins the config sync. That listener's onStart reports
 * progress 50, and its onSuccess registers a device-event listener and requests the device
 * summary. Receiving the function table completes the task at progress 100. A failure or stop in
 * the protocol stage removes the listeners, reports failure and resets.
 */
package com.brirotro.sdk.sync2;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.control.DeviceController;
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

public class SyncConfigTask extends BaseTask {
    /**
     * Each handler calls callback directly, so setCallback must be called before start.
     */
    public HealthDataCallbacks.ProtocolListener syncListener = new HealthDataCallbacks.ProtocolListener() {
        @Override
        public void onStart() {
            LogTool.logInfo("SYNC_ALL_PROGRESS_LOG", "[SyncConfigTask] onStart");
            callback.onProgress(50);
        }

        @Override
        public void onSuccess() {
            LogTool.logInfo("SYNC_ALL_PROGRESS_LOG", "[SyncConfigTask] onSuccess");
            registerDeviceListener();
        }

        @Override
        public void onFailed() {
            LogTool.logError("SYNC_ALL_PROGRESS_LOG", "[SyncConfigTask] onFailed");
            // Listeners are removed before failure is reported, so no further protocol or device
            // events reach this task.
            unregisterListeners();
            callback.onFailed();
            // reset runs last because it clears callback, which the line above still uses.
            reset();
        }

        @Override
        public void onStop() {
            LogTool.logInfo("SYNC_ALL_PROGRESS_LOG", "[SyncConfigTask] onStop");
            unregisterListeners();
            callback.onFailed();
            reset();
        }
    };

    /**
     * Only the function table reply moves the task forward; every other device event is ignored.
     */
    public class DeviceInfoListener implements DeviceEventCallbacks.DeviceEventListener {

        @Override
        public void onGetTime(DeviceTime time) {
            // Do nothing
        }

        @Override
        public void onGetHIDInfo(HIDInfo HIDInfo) {
            // Do nothing
        }

        @Override
        public void onGetSNInfo(SerialNumberInfo info) {
            // Do nothing
        }

        @Override
        public void onGetMacAddress(String mac) {
            // Do nothing
        }

        @Override
        public void onGetDeviceSummarySoftVersionInfo(SoftVersionInfo info) {
            // Do nothing
        }

        @Override
        public void onGetBatteryInfo(WatchBatteryInfo info) {
            // Do nothing
        }

        @Override
        public void onGetNoticeCenterSwitchStatus(NoticeSwitchStatus status) {
            // Do nothing
        }

        @Override
        public void onGetBasicInfo(BasicInfo info) {
            // Do nothing
        }

        @Override
        public void onGetLiveData(LiveData data) {
            // Do nothing
        }

        @Override
        public void onGetActivityCount(ActivityCount count) {
            // Do nothing
        }

        @Override
        public void onGetFunctionTable(FunctionTable table) {
            // Receiving the function table is taken as the end of the summary, and it finishes the
            // task.
            complete();
        }
    }

    public DeviceInfoListener deviceInfoListener;

    @Override
    public void start() {
        super.start();
        LogTool.logInfo("SYNC_ALL_PROGRESS_LOG", "[SyncConfigTask] start...");
        // The listener is added before the sync request so that events the request triggers find
        // it registered.
        CallbackRegistry.getInstance().addProtocolListener(syncListener);
        DeviceController.startSyncConfig();
    }

    /**
     * Called from the protocol onSuccess; the settings listener is added before the summary
     * request so the reply reaches it.
     */
    public final void registerDeviceListener() {
        deviceInfoListener = new DeviceInfoListener();
        CallbackRegistry.getInstance().addSettingsListener(deviceInfoListener);
        DeviceController.requestDeviceSummary();
    }

    /**
     * Reports progress 100, then removes the listeners, then reports success; reset comes last
     * because it clears callback.
     */
    public final void complete() {
        callback.onProgress(100);
        unregisterListeners();
        callback.onSuccess();
        reset();
    }

    /**
     * Shared by the success path and the failure or stop path; the protocol listener is always
     * registered by then, so it is removed without a check.
     */
    private void unregisterListeners() {
        LogTool.logInfo("SYNC_ALL_PROGRESS_LOG", "[SyncConfigTask] finished");
        CallbackRegistry.getInstance().removeProtocolListener(syncListener);
        // deviceInfoListener is still null if the protocol stage failed or stopped.
        if (deviceInfoListener != null) CallbackRegistry.getInstance().removeSettingsListener(deviceInfoListener);
    }
}
