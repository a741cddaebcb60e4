/*
 * Keeps a stored list of background Bluetooth devices and works to keep them connected. Adds,
 * removes and clears write to the device database first, then post a message to a private handler
 * thread, where one ResumeConnector per device id is created, started or stopped. A resume loop
 * driven by MSG_RESUME checks Bluetooth, picks stored devices whose connect status is 0, starts
 * their connectors and runs a scan. Every scan stop or error schedules the next pass after the
 * strategy's retry gap. startAll must run before any handler use, and setResumeStrategy before the
 * first resume pass, because both the scan callbacks and scanAndResume read the strategy directly.
 */
package com.brirotro.sdk.connect2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.base.connect.ConnectResumeStrategy;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.event.BluetoothStateEvent;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.log.IdentityLogger;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.event.store.ConnectEventStore;
import com.brirotro.sdk.event.store.SensorEventStore;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectWatchDog implements DeviceRegistry, Handler.Callback, IdentityLogger {
    public static final String TAG = "ConnectMonitor";
    /**
     * Message codes for handleMessage; all four are posted to the same handler, so their work runs
     * in order on one thread.
     */
    public static final int MSG_RESUME = 1;
    public static final int MSG_CONNECT = 2;
    public static final int MSG_DISCONNECT = 3;
    public static final int MSG_CLEAR = 4;
    public final Context context;
    public DeviceHub deviceHub;
    public HandlerThread handlerThread;
    public DatabaseManager databaseManager;
    /**
     * Volatile so that a start or stop on one thread is seen by checks on other threads.
     */
    public volatile boolean started;
    /**
     * Keyed by device id. Callers and the handler thread both read and write this map.
     */
    public Map<String, ResumeConnector> resumeConnectors;
    public BluetoothScanListener scanListener;
    public ConnectResumeStrategy resumeStrategy;
    public BluetoothConnectListener connectListener;
    public Handler handler;

    public ConnectWatchDog(Context context, DeviceHub deviceHub) {
        this.context = context;
        this.deviceHub = deviceHub;
        databaseManager = DatabaseManager.getInstance();
        resumeConnectors = new ConcurrentHashMap<>();
        // Only stop and error matter here: each reschedules a resume pass, so the loop keeps
        // running after every scan ends.
        scanListener = new BluetoothScanListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onDeviceFound(Device device) {

            }

            @Override
            public void onStop() {
                scheduleRetry(resumeStrategy.getRetryGapTime());
            }

            @Override
            public void onError(int code, String msg) {
                logV("background scan task onError(" + code + ", " + msg + ")");
                scheduleRetry(resumeStrategy.getRetryGapTime());
            }
        };
    }

    @Override
    public void startAll() {

        // Repeated calls are ignored while started is true. After stopAll, a new thread and
        // handler are created.
        LogUtils.d(TAG, "start connection monitor: started = " + started);
        if (!started) {
            EventBusHelper.register(this);
            handlerThread = new HandlerThread("ConnectionManager");
            handlerThread.start();
            // The handler routes messages to this object's handleMessage on the new thread.
            handler = new Handler(handlerThread.getLooper(), this);
            started = true;

        }
    }

    @Override
    public List<Device> getDevices() {
        // Besides reading the rows, this asks for an immediate resume pass; it replaces any pass
        // already waiting.
        List<VitalDevice> devices = databaseManager.getDeviceDAO().queryAll();
        scheduleRetry(0);
        return toDevices(devices);
    }

    @Override
    public void stopAll() {
        LogUtils.d(TAG, "stop connection monitor: started = " + started);
        if (started) {
            EventBusHelper.unregister(this);
            // Passing null drops every pending message, including a queued MSG_RESUME, before the
            // looper is quit.
            handler.removeCallbacksAndMessages(null);
            for (ResumeConnector resumer : resumeConnectors.values()) {
                resumer.stop();
            }
            resumeConnectors.clear();
            // After this the old handler no longer runs messages, so any add or remove calls need
            // startAll to run first.
            handlerThread.getLooper().quit();
            started = false;
        }
    }

    public void addDevice(Device device) {
        add(device);
    }

    public void addDeviceWithOptions(Device device, BleConnectOptions options) {

        add(device, options);
    }

    @Override
    public void add(Device device) {
        add(device, null);
    }

    public void remove(Device device) {
        // The row is deleted at once. The connector is stopped later on the handler thread.
        databaseManager.getDeviceDAO().delete(device.getId());
        Message message = Message.obtain();
        message.what = MSG_DISCONNECT;
        message.obj = device;
        handler.sendMessage(message);
    }

    @Override
    public void add(Device device, BleConnectOptions options) {
        VitalDevice vitalDevice = new VitalDevice(device);
        // Options travel with the stored row under the "options" extra. They are null when the
        // caller used add(Device).
        vitalDevice.putExtra("options", options);
        databaseManager.getDeviceDAO().insert(vitalDevice);
        Message message = Message.obtain();
        message.what = MSG_CONNECT;
        message.obj = device;
        handler.sendMessage(message);
    }

    /**
     * Rows are deleted here and again on the handler thread when MSG_CLEAR runs. In that handler
     * step, every connector is stopped.
     */
    @Override
    public void clear() {
        databaseManager.getDeviceDAO().deleteAll();
        Message message = Message.obtain();
        message.what = MSG_CLEAR;
        handler.sendMessage(message);
    }

    /**
     * Builds a Device from each row's id, name and extras and fills it through
     * DeviceInfoUtils.initModel. An empty input gives an empty list.
     */
    public final List<Device> toDeviceList(List<VitalDevice> devices) {
        List<Device> list = new ArrayList<>();
        for (VitalDevice device : devices) {
            Device ret = new Device(device.getDeviceID(), device.getDeviceName(), device.getExtras());
            DeviceInfoUtils.initModel(ret);
            list.add(ret);
        }
        return list;
    }

    /**
     * Only connectors created after this call receive the new listener, because getResumeConnector
     * passes the current value in at creation.
     */
    public void setConnectListener(BluetoothConnectListener connectResumeListener) {
        this.connectListener = connectResumeListener;
    }


    public void setResumeStrategy(ConnectResumeStrategy connectResumeStrategy) {
        this.resumeStrategy = connectResumeStrategy;
    }

    /**
     * Every path returns false, so Handler also calls its own handleMessage after this one.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RESUME:
                scanAndResume();
                break;
            case MSG_CONNECT: {
                Device device = null;
                Object obj = msg.obj;
                if (obj != null && obj instanceof Device) {
                    device = (Device) obj;
                }
                if (device == null) {
                    return false;
                }
                // Reuses the device's connector if one exists, otherwise creates and stores it,
                // then starts it.
                getResumeConnector(device).start();
            }
            break;
            case MSG_DISCONNECT: {
                Device device = null;
                Object obj = msg.obj;
                if (obj != null && obj instanceof Device) {
                    device = (Device) obj;
                }
                if (device == null) {
                    return false;
                }
                // Taking the entry out of the map means a later add builds a fresh connector
                // instead of restarting the stopped one.
                ResumeConnector resumer = resumeConnectors.remove(device.getId());
                if (resumer != null) {
                    resumer.stop();
                }
            }
            break;
            case MSG_CLEAR: {
                databaseManager.getDeviceDAO().deleteAll();
                for (ResumeConnector resumer :
                        resumeConnectors.values()) {
                    resumer.stop();
                }
                resumeConnectors.clear();
            }
            break;
        }
        return false;
    }

    /**
     * Removing first keeps at most one MSG_RESUME pending. For example, if a scan stop queues a
     * pass after the retry gap and Bluetooth then turns on, the 200 ms request replaces it.
     */
    public void scheduleRetry(long delay) {
        handler.removeMessages(MSG_RESUME);
        handler.sendEmptyMessageDelayed(MSG_RESUME, delay);
    }

    /**
     * Runs on the handler thread. Each early exit reschedules a pass; otherwise the scan
     * listener's onStop or onError does.
     */
    public final void scanAndResume() {

        // a non-zero result means Bluetooth is not usable right now
        if (BleRuntimeChecker.checkBleRuntime(context) != 0) {
            scheduleRetry(resumeStrategy.getRetryGapTime());
            return;
        }
        // Each pass re-reads the database, so adds and removes take effect on the next pass
        // without extra bookkeeping.
        List<Device> backgroundDevices = getStoredDevices();
        if (backgroundDevices.size() <= 0) {
            scheduleRetry(resumeStrategy.getRetryGapTime());
            return;
        }
        List<Device> missedDevices = new ArrayList<>();
        for (Device device : backgroundDevices) {
            // status 0: device is currently disconnected
            if (VitalClient.getInstance().getConnectStatus(device) == 0)
                missedDevices.add(device);
        }
        if (missedDevices.size() <= 0) {
            scheduleRetry(resumeStrategy.getRetryGapTime());
            return;
        }
        for (Device device : missedDevices) {
            ResumeConnector resumer = getResumeConnector(device);
            // A connector already registered on the event bus is treated as running and is left
            // alone.
            if(!resumer.isEventBusRegistered()){
                resumer.start();
            }
        }
        ScanOptions.Builder builder = new ScanOptions.Builder()
                .setEnableLog(false)
                .setTimeout(resumeStrategy.getRetryScanTimeout());
        // With filtering on, the scan reports only the missed devices. The filter matches each
        // device id as an address, so three missed devices give three filters.
        if (resumeStrategy.isAllowScanFilter()) {
            ScanOptions.Filter[] filters = new ScanOptions.Filter[missedDevices.size()];
            for (int i = 0; i < missedDevices.size(); i++) {
                ScanOptions.Filter filter = new ScanOptions.Filter();
                filter.deviceAddress = missedDevices.get(i).getId();
                filters[i] = filter;
            }
            builder.setScanFilter(filters);
        }
        ScanOptions options = builder.build();
        // Logging is off and the scan length comes from the strategy's retry scan timeout.
        VitalClient.getInstance().startScan(options, scanListener);
    }

    /** The stored devices that are connected now (status 2). */
    public List<Device> getConnectedDevices() {
        // Reads the database on every call and asks VitalClient for each device's live status.
        List<Device> connected = new ArrayList<>();
        for (Device device : getStoredDevices()) {
            if (VitalClient.getInstance().getConnectStatus(device) == 2) {
                connected.add(device);
            }
        }
        return connected;
    }

    public List<Device> getStoredDevices() {
        List<VitalDevice> devices = databaseManager.getDeviceDAO().queryAll();
        return toDeviceList(devices);
    }

    /**
     * Same conversion as toDeviceList, but it returns an empty list when ListUtils.isEmpty reports
     * the input empty.
     */
    public final List<Device> toDevices(List<VitalDevice> devices) {
        List<Device> ret = new ArrayList<>();
        if (ListUtils.isEmpty(devices)) {
            return ret;
        }
        for (int i = 0; i < devices.size(); i++) {
            Device device = new Device(devices.get(i).getDeviceID(), devices.get(i).getDeviceName(), devices.get(i).getExtras());
            DeviceInfoUtils.initModel(device);
            ret.add(device);
        }
        return ret;
    }

    /**
     * Connectors run on the handler thread's looper. They keep the strategy and listener held at
     * creation time.
     */
    public ResumeConnector getResumeConnector(Device device) {
        ResumeConnector connector = resumeConnectors.get(device.getId());
        if (connector == null) {
            connector = new ResumeConnector(context, deviceHub, device, handlerThread.getLooper(),
                    resumeStrategy, connectListener);
            resumeConnectors.put(device.getId(), connector);
        }
        return connector;
    }

    @Subscribe
    public void onBluetoothStateChange(BluetoothStateEvent event) {
        // Only on and off are handled; other adapter states are ignored.
        switch (event.state) {
            case BluetoothAdapter.STATE_ON:
                // The short delay lets the adapter settle before the resume pass checks Bluetooth.
                scheduleRetry(200);
                break;
            case BluetoothAdapter.STATE_OFF: {
                // On power-off, each device DeviceHub lists as connected gets a forced disconnect
                // record. These records come from DeviceHub, not from the stored list.
                List<Device> connectedDevices = DeviceHub.getInstance().getConnectedDeviceList();
                for (Device device : connectedDevices) {
                    postDisconnectEvent(device, true);
                }
                break;
            }
        }
    }

    /**
     * Sets manual to 1 when isForce is true. The record is saved for cloud upload and in the
     * sensor event store under the device name.
     */
    public final void postDisconnectEvent(Device device, boolean isForce) {
        CloudEvent cloudEvent = new CloudEvent()
                .setType("sensorEvent")
                .setSensorId(device.getName())
                .setManual(isForce ? 1 : 0)
                .setSubtype("Disconnect")
                .setSubjectId(VitalClient.getInstance().getBuilder().getExtra("subjectId"))
                .setRecordTime(System.currentTimeMillis());
        DatabaseManager.postCloudEventSave(cloudEvent);
        SensorEventStore.saveEvent(device.getName(), cloudEvent);
    }

    /**
     * Sets up the device's connector and passes it to the device handler as the connection
     * callback. No MSG_CONNECT is posted, and the device is not added to the database.
     */
    public void connect(final Device device, BleConnectOptions options, BluetoothConnectListener listener, final boolean isForce) {
        ResumeConnector resumeConnector = getResumeConnector(device);
        resumeConnector.setConnectListener(listener);
        resumeConnector.setOptions(options);
        resumeConnector.setOnConnectedListener(new ResumeConnector.OnConnectedListener() {
            @Override
            public void onConnected(Device device) {

                // Here manual is 0 when isForce is true, the reverse of the mapping in
                // postDisconnectEvent.
                CloudEvent cloudEvent = new CloudEvent()
                        .setType("sensorEvent")
                        .setSensorId(device.getName())
                        .setManual(isForce ? 0 : 1)
                        .setSubtype("Connect")
                        .setSubjectId(VitalClient.getInstance().getBuilder().getExtra("subjectId"))
                        .setRecordTime(System.currentTimeMillis());
                DatabaseManager.postCloudEventSave(cloudEvent);
                SensorEventStore.saveEvent(device.getName(), cloudEvent);

                // The offset is milliseconds divided by 1000, giving seconds. For example, a zone
                // at UTC+8 gives 28800.
                ConnectEvent connectEvent = new ConnectEvent(device.getName(),
                        CloudEvent.getConnectEventDeviceType(cloudEvent.getSensorId()),
                        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000,
                        VitalClient.getInstance().getBuilder().getExtra("id"),
                        VitalClient.getInstance().getBuilder().getExtra("tokenRequestId"),
                        System.currentTimeMillis());
                ConnectEventStore.saveConnectEvent(
                        VitalClient.getInstance().getBuilder().getExtra("projectId"),
                        device.getName(),
                        connectEvent);
            }
        });
        // Disconnects reported by the connector are recorded through postDisconnectEvent with the
        // connector's force flag.
        resumeConnector.setOnDisconnectedListener((device1, force) -> notifyDisconnect(device1, force));
        DeviceHub.getInstance().getDeviceHandler(device).connect(options, resumeConnector);
    }

    private void notifyDisconnect(Device device, boolean force) {
        postDisconnectEvent(device, force);
    }


}
