/*
 * Singleton entry point that sets up the SDK's Bluetooth subsystems and forwards app calls to
 * them. Scanning goes to ScanController, the device list and data sync go to SyncService, setting
 * pushes go to PushManager over GattClientManager connections, and log output goes to ReportCentre
 * and DebugLog. Most calls need a successful init(Context) first; before that they log and return
 * false, Unknown or nothing. Adapter state changes reach updateWorkingStatus through StateListener
 * once registerReceiver has run. The static workingStatus holds the last adapter state, so
 * scanning is cancelled when Bluetooth turns off and syncing restarts when it comes back on.
 */
package com.brirotro.sdk.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.link.JLinkManager;
import com.brirotro.sdk.ble.command.BleCommandHandler;
import com.brirotro.sdk.ble.command.BpmDeviceSession;
import com.brirotro.sdk.ble.command.DeviceSession;
import com.brirotro.sdk.ble.handler.GattClientManager;
import com.brirotro.sdk.ble.handler.PushManager;
import com.brirotro.sdk.ble.handler.ScanController;
import com.brirotro.sdk.ble.handler.SyncService;
import com.brirotro.sdk.ble4.BleConnectionManager;
import com.brirotro.sdk.ble4.CommandType;
import com.brirotro.sdk.ble4.StateCallback;
import com.brirotro.sdk.bluetooth3.BaseSyncSetting;
import com.brirotro.sdk.bluetooth3.ConnectionConfig;
import com.brirotro.sdk.bluetooth3.ConnectionState;
import com.brirotro.sdk.bluetooth3.DeviceSyncSetting;
import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.bluetooth3.GattEventInfo;
import com.brirotro.sdk.bluetooth3.LoggerConfig;
import com.brirotro.sdk.bluetooth3.OtaProfilesConfig;
import com.brirotro.sdk.bluetooth3.ScanFilter2;
import com.brirotro.sdk.bluetooth3.ScanIntervalConfig;
import com.brirotro.sdk.bluetooth3.ScanMode;
import com.brirotro.sdk.bluetooth3.ScanState;
import com.brirotro.sdk.bluetooth3.TimeoutConstants;
import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.codec.DeviceLookup;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.GattHandlerFactory;
import com.brirotro.sdk.log4.DebugLog;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.FileLogger;
import com.brirotro.sdk.log4.LogRecorder;
import com.brirotro.sdk.log4.ReportCentre;
import com.brirotro.sdk.push.PushMessage;
import com.brirotro.sdk.session.GattUuids;
import com.brirotro.sdk.config.BondedDeviceFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint({"DefaultLocale", "NewApi"})
public final class DeviceManager extends LogRecorder implements SdkApi {

    // Set to true only as the last step of a successful init, and every guarded method checks it.
    public boolean initialized;
    // Static and set by init, so it is shared by every user of the class.
    public static Context context;
    public static DeviceManager instance;
    public JLinkManager bluetoothReceiver;
    // Last adapter state seen. init sets it to UNSET_STATUS, so the first STATE_ON counts as a
    // change but only gets recorded, because restartDeviceSync acts only after an off state.
    public static int workingStatus;
    // Keeps registerReceiver from registering twice; unregisterReceiver clears it.
    public boolean receiverRegistered;
    // The Context the receiver was registered on; unregistering has to use this same one.
    private Context receiverContext;
    // Replaced by updateConfig; restartDeviceSync reads its delay time and getConfigInfo prints
    // it.
    public ConnectionConfig connectionConfig;
    // Handed to the receiver built in init, so adapter state broadcasts end up in
    // updateWorkingStatus.
    public StateCallback stateListener = new StateListener(this);

    // Synchronized, so two threads calling it at once for the first time still share one lazily
    // created instance.
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * 版本
     */
    @Override
    public String getSdkVersion() {
        return VERSION;
    }

    @Override
    public boolean init(Context ctx) {
        // Calling it again after success is a no-op that returns true, so the receiver and
        // subsystems are not rebuilt.
        if (initialized) {
            return true;
        }
        // A null Context, or a level below 18 from DeviceLookup.getSdkVersion, fails without
        // touching any subsystem and leaves the manager uninitialized.
        if (ctx == null || DeviceLookup.getSdkVersion() < 18) {
            writeLog(newLogInfo("failed to init LSBluetoothManager,unsupported:" + DeviceLookup.getSdkVersion(), 1));
            initialized = false;
            return initialized;
        }
        context = ctx;
        workingStatus = UNSET_STATUS;
        receiverRegistered = false;
        // The receiver is only created here; it gets no broadcasts until registerReceiver
        // registers it.
        bluetoothReceiver = new JLinkManager(stateListener);
        GattClientManager.getInstance().init(ctx);
        BleConnectionManager.getInstance().initialize(ctx);

        ScanController.getInstance().init(context);
        ReportCentre.getInstance().init(context, DEBUG_ENABLED);
        PushManager.getInstance().init(context);

        BondedDeviceFilter.getInstance().init();
        // The device sessions that run each supported type once its GATT services are discovered.
        GattHandlerFactory.registerHandler(GattUuids.NOTIFY_SERVICE_UUID, DeviceType.BloodPressureMeter, BpmDeviceSession.class);
        GattHandlerFactory.registerHandler(GattUuids.NOTIFY_SERVICE_UUID, DeviceType.Thermometer, DeviceSession.class);
        GattHandlerFactory.registerHandler(GattUuids.NOTIFY_SERVICE_UUID, DeviceType.DigitalThermometer, DeviceSession.class);
        GattHandlerFactory.registerHandler(GattUuids.NOTIFY_SERVICE_UUID, DeviceType.Oximeter, BleCommandHandler.class);
        // Default config built from 5 * 1000L = 5000; updateConfig can swap in another
        // ConnectionConfig later.
        connectionConfig = new ConnectionConfig(5 * 1000L);
        initialized = true;
        return true;
    }

    // Starts the push message service, but only after init; before that it just writes a failure
    // log.
    public void registerMessageService() {
        // Register For Push Message service.
        if (!initialized) {
            writeLog(newLogInfo("failed to register message service,uninitialize..", 1));
        } else {
            writeLog(newInfoLog(null, "register message service now... ", EventType.Operating_Msg, null, true));
            PushManager.getInstance().start();
        }
    }

    // Counterpart of registerMessageService with the same init guard, stopping PushManager.
    public void unregisterMessageService() {
        if (!initialized) {
            writeLog(newLogInfo("failed to unregister message service,uninitialize..", 1));
        } else {
            writeLog(newInfoLog(null, "unregister message service now... ", EventType.Operating_Msg, null, true));
            PushManager.getInstance().stop();
        }
    }

    // Linear search of the list for a type whose code matches. A null or empty list gives false
    // and null entries are skipped; for example, a list holding only Oximeter matches only
    // Oximeter.getCode().
    public final boolean containsCode(List<DeviceType> list, int code) {
        if (list == null || list.size() == 0) {
            return false;
        }
        for (DeviceType type : list) {
            if (type != null && type.getCode() == code) {
                return true;
            }
        }
        return false;
    }

    // Checks run in order: no callback means return silently with nothing sent; missing setting or
    // data means ParameterError; no client for the address, or a client not in ConnectSuccess,
    // means DeviceNotConnected.
    public final void pushSetting(final String addr, DeviceSyncSetting setting, final ResultCallback callback) {
        if (callback == null) {
            return;
        }
        if (setting == null || setting.getData() == null) {
            callback.onError(GattEventInfo.ParameterError.getCode());
            return;
        }
        String.format("%X", setting.getCommand());
        GattClientManager gattManager = GattClientManager.getInstance();
        DeviceConnection gattClient = gattManager.getClient(addr);
        if (gattClient == null) {
            callback.onError(GattEventInfo.DeviceNotConnected.getCode());
            return;
        }
        if (gattClient.getConnectionState() != com.brirotro.sdk.gatt2.ConnectionState.ConnectSuccess) {
            writeLog(newInfoLog(addr, "failed to push setting,not connected. device=[" + addr + "]; cmd=" + ByteConversions.bytesToHex(setting.getData()),
                                EventType.Operating_Msg, null, true));
            callback.onError(GattEventInfo.DeviceNotConnected.getCode());
            return;
        }
        if (gattClient.getConnectParams() != null && gattClient.getConnectParams() instanceof BTDeviceInfo) {
            BTDeviceInfo deviceInfo = (BTDeviceInfo) gattClient.getConnectParams();
        }
        // The setting is tagged with the target address before the message is built and handed to
        // PushManager with it.
        setting.setParam(addr);
        writeLog(newInfoLog(addr, "#PushSetting=" + ByteConversions.bytesToHex(setting.getData()) + ", cls=" + setting.getClass().getSimpleName() + "; model=" + setting.getValue() +
                                     ", msgKey=" + setting.buildCommand() + "",
                            EventType.Operating_Msg, null, true));
        // The Write message carries the raw bytes, the command, the key from buildCommand and the
        // setting itself; PushManager sends it over this client and reports to the callback.
        PushMessage msg = new PushMessage(CommandType.Write);
        msg.setData(setting.getData());
        msg.setDeviceMac(addr);
        msg.setCmd(setting.getCommand());
        msg.setMsgKey(setting.buildCommand());
        msg.setSyncSetting(setting);
        PushManager.getInstance().sendPush(gattClient, addr, msg, callback);
    }

    @Override
    public void pushSetting(String addr, BaseSyncSetting setting, ResultCallback callback) {
        // The caller must pass a DeviceSyncSetting; any other BaseSyncSetting subclass fails this
        // cast with a ClassCastException.
        pushSetting(addr, (DeviceSyncSetting) setting, callback);
    }

    @Override
    public ConnectionState getDeviceStatus(String deviceId) {
        // Returns Unknown before init or for a null or empty id, without asking GattClientManager.
        if (!initialized || deviceId == null || deviceId.length() == 0) {
            return ConnectionState.Unknown;
        }
        return GattClientManager.getInstance().getDeviceState(deviceId);
    }

    @Override
    public void writeLog(String log) {
        DebugLog.setLogMode(log);
    }

    @Override
    public void writeAppLog(String log) {
        // Before init, the text is still logged, but as a failure under Operating_Msg instead of
        // App_Message.
        if (!initialized) {
            writeLog(newInfoLog(null, "failed to write app log message,no initManager..." + log,
                                EventType.Operating_Msg, null, true));
            return;
        }
        writeLog(newInfoLog(null, "app message >>" + log, EventType.App_Message, null, true));
    }

    @Override
    public void initLogging(boolean on, String logFolder, String logNamePrefix) {
        // Needs no init; it only toggles ReportCentre logging and passes the folder and name
        // prefix on to cleanOldLogs.
        ReportCentre.getInstance().setLogEnabled(on);
        ReportCentre.getInstance().cleanOldLogs(logFolder, "", logNamePrefix);
        ReportCentre.getInstance().addDevice("FFFFFFFFFFFF");
    }

    /**
     * 蓝牙是否开启
     */
    @Override
    public boolean isBluetoothEnabled() {
        // Returns false before init instead of asking the adapter, and searchDevice depends on
        // this result.
        if (!initialized) {
            writeLog(newInfoLog(null, "bluetooth unavailable,uninitilaize...", EventType.Warning_Message, null, true));
            return false;
        }
        return BleConnectionManager.getInstance().isBluetoothEnabled();
    }

    /**
     * 蓝牙是否可用,当前设备是否支持蓝牙
     */
    @Override
    public boolean isBleSupported() {
        if (!initialized) {
            writeLog(newInfoLog(null, "unsupported low energy,uninitilaize...", EventType.Warning_Message, null, true));
            return false;
        }
        return BleConnectionManager.getInstance().isLeSupported();
    }


    @Override
    public boolean setDevices(List<BTDeviceInfo> list) {
        if (!initialized) {
            writeLog(newLogInfo("failed to set measure device,uninitialize..", 1));
            return false;
        }
        // The list is cleared first, so a null or empty list empties the set and returns true.
        // Otherwise the result is true if any add succeeded: for [a fails, b succeeds], ok goes
        // false, false, then true.
        boolean ok = true;
        SyncService.getInstance().clearDevices();
        if (list != null && list.size() > 0) {
            ok = false;
            for (BTDeviceInfo dev : list) {
                boolean result = SyncService.getInstance().addDevice(dev);
                ok |= result;
            }
        }
        return ok;
    }

    @Override
    public boolean addDevice(BTDeviceInfo btDevInfo) {
        if (!initialized) {
            writeLog(newLogInfo("failed to add measure device,uninitialize..", 1));
            return false;
        }
        return SyncService.getInstance().addDevice(btDevInfo);
    }

    @Override
    public List<BTDeviceInfo> getDevices() {
        // Not guarded by init. Returns null rather than an empty list when nothing is registered,
        // and a new list, so changing it does not change SyncService's map.
        Map<String, BTDeviceInfo> syncDeviceList = SyncService.getInstance().getDevices();
        if (syncDeviceList == null || syncDeviceList.isEmpty()) {
            return null;
        }
        return new ArrayList<>(syncDeviceList.values());
    }

    @Override
    public boolean deleteDevice(String deviceId) {
        if (!initialized) {
            writeLog(newLogInfo("failed to delete measure device,uninitialize..", 1));
            return false;
        }

        return SyncService.getInstance().removeDevice(deviceId);
    }

    /**
     * set event notification callback
     */
    @Override
    public void setEventCallback(DeviceCallback2 callback) {
        // Silently ignored before init, without even a log line.
        if (!initialized) {
            return;
        }
        SyncService.getInstance().setListener(callback);
    }

    /**
     * Search for devices needs to consider the filtering conditions, here is the filtering function implemented in the API layer.
     */
    @Override
    public boolean searchDevice(ScanFilter2 filter, SearchCallback callback) {
        // Checks callback, then init, then whether Bluetooth is on, and logs the first one that
        // fails.
        if (callback == null) {
            writeLog(newLogInfo("failed to search device,no callback...", 1));
            return false;
        }
        if (!initialized) {
            writeLog(newLogInfo("failed to search device,no initManager...", 1));
            return false;
        }
        if (!isBluetoothEnabled()) {
            writeLog(newLogInfo("failed to search device,bluetooth unavailable...", 1));
            return false;
        }
        // With no filter or no type list, every result goes straight to the app callback in
        // UNKNOWN mode.
        if (filter == null || filter.getDeviceTypes() == null) {
            ScanController.getInstance().startScan(ScanMode.UNKNOWN, null, callback);
            return true;
        }

        // With a filter, all devices are scanned and the wrapper forwards only the matching types;
        // an empty type list forwards nothing.
        ScanController.getInstance().startScan(ScanMode.ALL, null, new FilteredScanCallback(this, filter, callback));
        return true;
    }

    /**
     * Stop device search.
     */
    @Override
    public boolean stopSearch() {
        if (!initialized) {
            writeLog(newLogInfo("failed to stop search device,no initManager...", 1));
            return false;
        }

        ScanController.getInstance().stopScan();
        return true;
    }

    /**
     * clear search cache
     */
    @Override
    public void clearSearchCache() {
        // Not guarded by init.
        ScanController.getInstance().clearCache();
    }


    /**
     * get current working status
     */
    @Override
    public ScanState getWorkingStatus() {
        // Returns SyncService's sync state, not the adapter state held in the workingStatus field.
        return SyncService.getInstance().getSyncState();
    }

    /**
     * get last data file generated for device id
     */
    public File getDataFile(String deviceId) {
        // Returns null for an empty id or when ReportCentre has no logger for the device.
        if (deviceId == null || deviceId.length() == 0) {
            return null;
        }
        FileLogger deviceLogger = ReportCentre.getInstance().getDevice(deviceId);
        if (deviceLogger != null) {
            return deviceLogger.getCurrentFile();
        }
        return null;
    }

    @Override
    public void registerReceiver(Context ctx) {
        if (!initialized || ctx == null) {
            return;
        }
        // The flag is set before registering, so calling this twice registers the receiver only
        // once.
        if (receiverRegistered) {
            return;
        } else {
            receiverRegistered = true;
        }
        // Listens for adapter state changes, ACL connect and disconnect events, and the screen
        // turning on and off.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        receiverContext = ctx;
        ctx.registerReceiver(bluetoothReceiver, intentFilter);
    }

    @Override
    public void unregisterReceiver() {
        // Unregisters from the Context that was passed to registerReceiver.
        if (!initialized || context == null || !receiverRegistered) {
            return;
        }
        if (bluetoothReceiver != null) {
            try {
                // The flag is cleared before the call, so even if unregistering throws, a later
                // registerReceiver can register again.
                receiverRegistered = false;
                receiverContext.unregisterReceiver(bluetoothReceiver);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开启同步数据服务
     */
    @Override
    public boolean startSyncService(DeviceCallback2 callback) {
        // Only starts SyncService after init; the result comes from SyncService.startSync.
        if (!initialized) {
            writeLog(newInfoLog(null, "failed to start data syncing service,uninitialized...", EventType.Warning_Message, null, true));
            return false;
        }
        writeLog(newWarningLog(null, "start data syncing service from app.", EventType.Operating_Msg, null, true));
        return SyncService.getInstance().startSync(callback);
    }

    /**
     * 停止同步数据服务
     */
    @Override
    public boolean stopSyncService() {
        // Same init guard for stopping; the result comes from SyncService.stopSync.
        if (!initialized) {
            writeLog(newLogInfo("no permission to stop data syncing service,uninitialize...", 1));
            return false;
        }
        writeLog(newWarningLog(null, "stop data syncing service from app.", EventType.Operating_Msg, null, true));
        return SyncService.getInstance().stopSync();
    }



    @Override
    public void updateConfig(TimeoutConstants constants) {
        if (constants == null) {
            return;
        }
        writeLog(newInfoLog(null, "update config info = " + constants.toString(), EventType.Operating_Msg, null, true));
        // Dispatches on the runtime type. Any other TimeoutConstants subclass is logged and then
        // ignored.
        if (constants instanceof ConnectionConfig) {
            this.connectionConfig = (ConnectionConfig) constants;
        }
        else if (constants instanceof ScanIntervalConfig) {
            ScanController.getInstance().updateConfig(constants);
        }
        else if (constants instanceof OtaProfilesConfig) {
            OtaProfilesConfig config = (OtaProfilesConfig) constants;
            // These are static fields of GattClientManager, so the new debug, reconnect and retry
            // values apply to every connection.
            GattClientManager.fullDebugPermission = config.isFullDebugPermission();
            GattClientManager.reconnectDisabled = config.isDisableReconnect();
            GattClientManager.maxRetries = config.getReconnectCount();
        }
        else if (constants instanceof LoggerConfig) {
            LoggerConfig config = (LoggerConfig) constants;
            if (config.isEnabled()) {
                // Turns DebugLog on or off globally, depending on LoggerConfig.isEnabled.
                DebugLog.enable();
            }
            else {
                DebugLog.disable();
            }
        }
    }

    public String getConfigInfo() {
        // Prints a fixed default label when no ConnectionConfig is set.
        if (connectionConfig == null) {
            return "LSConnectionConfig: default";
        }
        else {
            return connectionConfig.toString();
        }
    }

    public final void restartDeviceSync(int status) {

        // Posts an Enable_Bluetooth event on every call, whatever state came before.
        ReportCentre.getInstance().postMessage(null, EventType.Enable_Bluetooth, true, "Done", null);
        // Restarting only happens when the last recorded state was off or turning off, and only if
        // SyncService was syncing.
        if (workingStatus == BluetoothAdapter.STATE_OFF || workingStatus == BluetoothAdapter.STATE_TURNING_OFF) {
            workingStatus = status;
            ScanState syncStatus = SyncService.getInstance().getSyncState();
            ScanState workingStatus = getWorkingStatus();
            if (syncStatus == ScanState.Syncing) {
                // A positive delay time pauses the calling thread before the restart; for example,
                // 3000 means the restart runs about 3 s later. Zero, a negative value or no config
                // means it restarts at once.
                long delay = connectionConfig != null && connectionConfig.getDelayTime() > 0 ? connectionConfig.getDelayTime() : 0;
                if (delay > 0) {
                    writeLog(newInfoLog(null, "delay " + delay + " to restart device sync; status=" + workingStatus, EventType.Warning_Message, null, true));
                    try {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    writeLog(newInfoLog(null, "restart device sync without delay; status=" + workingStatus, EventType.Warning_Message, null, true));
                }
                SyncService.getInstance().restartSyncService();
            }
            else {
                writeLog(newErrorLog(null, "no permission to restart device sync" + ",syncStatus=" + syncStatus + "; workingStatus=" + workingStatus, EventType.Warning_Message, null, false));
            }
        }
        // The new state is always recorded, even when no restart happens.
        workingStatus = status;
    }

    public final void updateWorkingStatus(int status) {
        // STATE_OFF is recorded once; a repeated STATE_OFF returns without doing anything.
        if (status == BluetoothAdapter.STATE_OFF) {
            if (workingStatus != BluetoothAdapter.STATE_OFF) {

                if (workingStatus != BluetoothAdapter.STATE_TURNING_OFF) {
                    workingStatus = status;
                }
                workingStatus = status;
            }
            else {
                return;
            }
        }
        else if (status == BluetoothAdapter.STATE_TURNING_OFF) {
            workingStatus = status;
            handleSyncingStopped(status);
        }
        else if (status == BluetoothAdapter.STATE_ON && workingStatus != BluetoothAdapter.STATE_ON) {
            restartDeviceSync(status);
        }
    }

    // Always cancels any scan, but posts Close_Bluetooth only while SyncService is syncing.
    public final void handleSyncingStopped(int status) {
        ScanController.getInstance().cancelScan();
        ScanState syncStatus = getWorkingStatus();
        if (syncStatus == ScanState.Syncing) {
            ReportCentre.getInstance().postMessage(null, EventType.Close_Bluetooth, true, "Done", null);
        }
    }

}
