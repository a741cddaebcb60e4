/*
 * Routes SDK log events to one FileLogger per Bluetooth device, keyed by the mac with colons
 * removed. init must run first: it creates the logger map, starts a HandlerThread with its
 * Handler, applies the save-local switch and deletes log files a week old or more. postMessage
 * then registers loggers for the given mac and for the FFFFFFFFFFFF catch-all, wraps the event in
 * a ReportTask and posts it to that thread. There checkAction chooses between dispatch, which can
 * reach every logger, and dispatchToDevice, which reaches only the named one. The shared
 * DebugProfiles is checked through isSdkPermission by the lookup, adding, removing, posting,
 * cleaning and refreshing methods, and is handed to each new FileLogger.
 */
package com.brirotro.sdk.log4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.brirotro.sdk.codec.StorageDirUtils;
import com.brirotro.sdk.gatt2.BleConnectionManager;
import com.brirotro.sdk.gatt2.DeviceUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class ReportCentre {
    /**
     * Created lazily by getInstance, but the public constructor also allows separate instances.
     */
    public static ReportCentre instance;
    public Context context;
    /**
     * init creates this as a ConcurrentSkipListMap, so the handler thread can iterate it while
     * callers add or remove loggers without a ConcurrentModificationException; it stays null until
     * init runs.
     */
    public Map<String, FileLogger> devices;
    public HandlerThread thread;
    /**
     * Bound to the looper of thread, so every ReportTask runs there, one at a time and in posting
     * order.
     */
    public Handler handler;
    public DebugProfiles reportConfig;

    public FileLogger getDevice(String mac) {
        if (reportConfig == null || !reportConfig.isSdkPermission()) {
            return null;
        }
        if (devices == null || devices.size() == 0) {
            return null;
        }
        // The mac is normalised the same way as the keys, through DeviceUtils.toUpperOrNull with
        // colons removed, so AA:BB:CC:DD:EE:FF looks up AABBCCDDEEFF.
        mac = DeviceUtils.toUpperOrNull(mac).replace(":", "");
        if (mac != null && devices.containsKey(mac)) {
            return devices.get(mac);
        }
        return null;
    }

    public final void dispatchToDevice(String deviceMac, ActionEventInfo messageInfo) {

        try {
            if (devices == null || devices.size() == 0 || messageInfo == null) {
                return;
            }

            EventType eventType = messageInfo.getEventType();
            deviceMac = DeviceUtils.toUpperOrNull(deviceMac).replace(":", "");

            if (deviceMac != null && devices.get(deviceMac) != null && devices.get(deviceMac) instanceof FileLogger) {
                FileLogger reportTarget = devices.get(deviceMac);
                // Only these two types are filtered here, and only while BleConnectionManager
                // reports a gatt for this mac; every other event reaches the logger.
                if ((EventType.Reset_Protocol == eventType || EventType.Scan_Caching == eventType)
                        && BleConnectionManager.getInstance().hasGatt(deviceMac)) {
                    // 搜索过程中的日志不缓存
                    return;
                }
                reportTarget.postEvent(messageInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 分发日志
     */
    public final void dispatch(String deviceMac, ActionEventInfo messageInfo) {
        try {
            if (messageInfo == null) {
                return;
            }

            String shortMac = null;

            if (deviceMac != null) {
                shortMac = DeviceUtils.toUpperOrNull(deviceMac).replace(":", "");
            }

            // A mac that has its own logger gets the event alone, even for the broadcast types
            // that checkAction selects.
            if (shortMac != null && devices.get(shortMac) != null && devices.get(shortMac) instanceof FileLogger) {
                devices.get(shortMac).postEvent(messageInfo);
                return;
            }

            // With no mac, or a mac without a logger, the event is broadcast to every registered
            // logger, including the FFFFFFFFFFFF catch-all.
            for (Map.Entry<String, FileLogger> entry : devices.entrySet()) {
                FileLogger target = entry.getValue();
                if (target != null) {
                    String mac = entry.getKey();
                    EventType eventType = messageInfo.getEventType();
                    // Each logger is checked by its own key, so scan events still reach the
                    // loggers of devices without a gatt.
                    if (BleConnectionManager.getInstance().hasGatt(mac)
                            && (EventType.Stop_Scan == eventType || EventType.Start_Scan == eventType
                            || EventType.Scan_Message == eventType || EventType.Scan_Results == eventType
                            || EventType.Scan_Timeout == eventType)) {
                        // 已连接的状态，搜索相关的日志不缓存
                        continue;
                    }
                    target.postEvent(messageInfo);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 是否需要将日志分发到所以开启的设备
     */
    public final boolean checkAction(EventType eventType) {
        // A result of true sends the event through dispatch, which broadcasts unless its mac has a
        // logger; false sends it through dispatchToDevice, which posts nothing for an unregistered
        // mac.
        if (EventType.Device_Filter == eventType
                || EventType.Operating_Msg == eventType
                || EventType.Close_Gatt == eventType || EventType.Close_Gatt_Request == eventType
                || EventType.Cancel_Connection == eventType || EventType.Notification_Service == eventType
                || EventType.Access_Service == eventType
                || EventType.Scan_Timeout == eventType || EventType.Release_Resources == eventType
                || EventType.Update_Gps_Status == eventType
                || EventType.Callback_Msg == eventType
                || EventType.Check_Connected == eventType || EventType.Player_Service == eventType
                || EventType.Start_SDK == eventType
                || EventType.Stop_SDK == eventType
                || EventType.Start_Service == eventType
                || EventType.Stop_Service == eventType
                || EventType.Warning_Message == eventType
                || EventType.Restart_Service == eventType
                || EventType.Upgrade_Message == eventType
                || EventType.App_Message == eventType
                || EventType.Broadcast_Message == eventType
                || EventType.Add_Device == eventType
                || EventType.Measure_Devices == eventType
                || EventType.Ble_Event_Change == eventType
                || EventType.Check_Permission == eventType
                || EventType.Message_Remind == eventType
                || EventType.Call_State_Changed == eventType
                || EventType.Set_Measure_Device == eventType
                || EventType.Program_Exception == eventType
                || EventType.Connect_Failure == eventType
                || EventType.Add_Action == eventType
                || EventType.Bluetooth_Status == eventType
                || EventType.Update_Event == eventType
                || EventType.Restart_Bluetooth == eventType
                || EventType.Close_Bluetooth == eventType
                || EventType.Enable_Bluetooth == eventType
                || EventType.Scan_Results == eventType
                || EventType.Scan_Message == eventType
                || EventType.Stop_Scan == eventType
                || EventType.Start_Scan == eventType) {
            return true;
        }

        return false;
    }

    /**
     * Synchronized on the class, so concurrent first calls create a single instance.
     */
    public synchronized static ReportCentre getInstance() {
        if(instance == null)
            return instance = new ReportCentre();
        return instance;
    }

    public ReportCentre()
    {
        // Starts with no file path; cleanOldLogs later stores the resolved log folder here.
        this.reportConfig = new DebugProfiles(false);
        this.reportConfig.setFilePath(null);
    }

    @SuppressLint("NewApi")
    public synchronized void init(Context context, boolean isSaveLocal) {
        devices = new ConcurrentSkipListMap<String, FileLogger>();
        this.context = context;
        thread = new HandlerThread("ReportCentreThread");
        thread.start();
        handler = new Handler(thread.getLooper());

        // This is set before cleanOldLogs, which returns early without permission. context is
        // assigned earlier because cleanOldLogs resolves the folder from it.
        reportConfig.setSdkPermission(isSaveLocal);
        String lastVersion = DeviceUtils.getAppVersionCode(context);
        reportConfig.setAppVersion(lastVersion);
        // Passing no user name keeps any stored one unchanged.
        cleanOldLogs("samplevendor/log", null, lastVersion);
    }


    /**
     * New loggers created here get a Measure_Devices event carrying the original mac, instead of
     * the startRecord call that addDevice makes; macs already in the map are skipped.
     */
    public void addDevices(Set<String> scanStoreMap) {
        if (reportConfig == null || !reportConfig.isSdkPermission()
                || scanStoreMap == null || scanStoreMap.size() == 0) {
            return;
        }

        for (String mac : scanStoreMap) {
            String shortMac = DeviceUtils.toUpperOrNull(mac).replace(":", "");
            if (shortMac == null) {
                return;
            }
            if (devices != null && !devices.containsKey(shortMac)) {
                FileLogger target = new FileLogger(context, shortMac, reportConfig);
                devices.put(shortMac, target);
                ActionEventInfo messageInfo = new ActionEventInfo(EventType.Measure_Devices, true, mac, null);
                target.postEvent(messageInfo);
            }
        }
    }

    public void addDevice(String mac) {
        if (getDevice(mac) != null) {
            return;
        }

        if (reportConfig == null || !reportConfig.isSdkPermission()) {
            return;
        }

        mac = DeviceUtils.toUpperOrNull(mac).replace(":", "");
        if (mac != null && !devices.containsKey(mac)) {
            FileLogger target = new FileLogger(context, mac, reportConfig);
            devices.put(mac, target);
            // startRecord runs only after the logger is in the map.
            target.startRecord(mac);
        }
    }

    public synchronized void removeDevice(String mac) {
        if (reportConfig == null || !reportConfig.isSdkPermission()) {
            return;
        }

        mac = DeviceUtils.toUpperOrNull(mac).replace(":", "");
        if (mac != null && devices.containsKey(mac)) {
            devices.get(mac).release();
            devices.remove(mac);
        }
    }

    public synchronized void postMessage(String mac, EventType eventType, boolean isSuccess, String data,
                                         String remark) {
        // There are three gates: logging is permitted, action reports are enabled, and init has
        // created the handler.
        if (reportConfig == null || !reportConfig.isSdkPermission() || !reportConfig.isSaveActionReport()) {
            return;
        }

        if (handler == null) {
            return;
        }

        // Registration happens on the caller's thread, so the logger already exists when the task
        // runs and dispatch can reach it.
        if (!TextUtils.isEmpty(mac) && getDevice(mac) == null) {
            addDevice(mac);
        }

        // we add the empty device to receive the log message which is not specified device.
        if (getDevice("FFFFFFFFFFFF") == null) {
            addDevice("FFFFFFFFFFFF");
        }

        ActionEventInfo messageInfo = new ActionEventInfo(eventType, isSuccess, data, remark);
        messageInfo.setTag(mac);
        // Routing happens later on ReportCentreThread, and this method returns right after
        // posting.
        ReportTask task = new ReportTask(this, eventType, mac, messageInfo);
        handler.post(task);
    }

    public synchronized void cleanOldLogs(String logsFolder, String userName, String appVersion) {
        try {
            if (!reportConfig.isSdkPermission()) {
                return;
            }

            if (userName != null && userName.length() > 0) {
                reportConfig.setUserName(userName);
            }

            if (appVersion != null && appVersion.length() > 0) {
                reportConfig.setAppVersion(appVersion);
            }

            // The resolved path is stored in reportConfig, which every FileLogger created
            // afterwards receives.
            String logFolder = StorageDirUtils.resolveStorageDir(logsFolder, "samplevendor/log", context);
            reportConfig.setFilePath(logFolder);
            // With 7 days, every matching file whose name date is seven or more calendar days
            // before today is deleted, and the result of delete is not checked.
            List<File> expiredLogFiles = LogFileInfo.listExpiredLogFiles(new File(logFolder), 7);
            if (expiredLogFiles != null && expiredLogFiles.size() > 0) {
                for (File expiredLogFile : expiredLogFiles) {
                    expiredLogFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.toString();
        }

    }

    /**
     * Only flips the switch; loggers already in the map stay, and init is still needed to create
     * the map and the handler.
     */
    public void setLogEnabled(boolean isSaveLocal) {
        if (this.reportConfig != null) {
            this.reportConfig.setSdkPermission(isSaveLocal);
        } else {
            this.reportConfig = new DebugProfiles(false);
            this.reportConfig.setSdkPermission(isSaveLocal);
        }
    }

    public void refreshAll() {
        if (reportConfig == null || !reportConfig.isSdkPermission()) {
            return;
        }

        if (devices == null || devices.size() == 0) {
            return;
        }

        for (Map.Entry<String, FileLogger> entry : devices.entrySet()) {
            FileLogger logger = entry.getValue();
            // Each logger restarts with the address it holds itself.
            logger.startRecord(logger.getDeviceAddress());
        }
    }

    /**
     * Static forwarders that ReportTask calls from the handler thread.
     */
    public static boolean checkAction(ReportCentre reportCentre, EventType eventType) {
        return reportCentre.checkAction(eventType);
    }

    public static void dispatch(ReportCentre reportCentre, String mac, ActionEventInfo messageInfo) {
        reportCentre.dispatch(mac, messageInfo);
    }


    public static void dispatchToDevice(ReportCentre reportCentre, String mac, ActionEventInfo messageInfo) {
        reportCentre.dispatchToDevice(mac, messageInfo);
    }
}
