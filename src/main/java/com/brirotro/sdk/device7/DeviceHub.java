/*
 * A process-wide singleton holds one handler object per Device in a concurrent map and sends every
 * per-device call (listeners, notifications, RSSI, MTU, commands, status queries) to that handler.
 * Handlers are built on first lookup in getDeviceHandler, which picks a class by the device's
 * model, so even a status query creates and stores a handler. Connecting is checked in
 * connectDevice and then passed to the ConnectWatchDog, while scanning, BLE on/off and adapter
 * state go to ScanManager and BleDeviceManager. init must run before connect, OTA, device-list or
 * handler-creating calls, because it builds the watchdog and OTA manager that these use.
 */
package com.brirotro.sdk.device7;

import android.content.Context;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DeviceStatusListener;
import com.brirotro.sdk.SampleDataReceiveListener;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.ble.ota.OTAListener;
import com.brirotro.sdk.ble.ota.OTAManager;
import com.brirotro.sdk.common.ble.BleDeviceManager;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.common.ble.listener.BluetoothStateListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.command4.AojBpDeviceMaster;
import com.brirotro.sdk.command4.AojO2DeviceMaster;
import com.brirotro.sdk.command4.AojTempDevice;
import com.brirotro.sdk.connect2.ConnectWatchDog;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceHub implements DeviceManager {
    public static final String HUB_NAME = "DeviceHub";
    public Context context;
    /**
     * Entries are added only by getDeviceHandler and removed by releaseDevice, disposeDevice,
     * removeHandler and destroy. Lookups use the Device's equals and hashCode, so an equal but
     * separate Device object finds the same handler.
     */
    public ConcurrentHashMap<Device, DeviceMaster> handlers;
    public ConnectWatchDog watchDog;
    public OTAManager otaManager;

    /**
     * The constructor is private, so the holder's INSTANCE is the only object. context, watchDog
     * and otaManager stay null until init.
     */
    private DeviceHub() {
        handlers = new ConcurrentHashMap<>();
    }

    public static final DeviceHub getInstance() {
        // The JVM initialises the holder class once, on first use, and that class initialisation
        // is thread-safe, so no lock is needed here.
        return SingletonHolder.get();
    }

    @Override
    public void disconnect(Device device) {
        // If the device has no handler yet, getDeviceHandler creates and stores one before it is
        // released.
        getDeviceHandler(device).releaseDevice();
    }

    @Override
    public void disconnect(Device device, BluetoothConnectListener listener) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.disconnect(listener);
    }

    @Override
    public void disconnectAll() {
        // ConcurrentHashMap iterators are weakly consistent, so the map can change while this loop
        // runs without a ConcurrentModificationException being thrown.
        for (Map.Entry<Device, DeviceMaster> entry : handlers.entrySet()) {
            DeviceMaster deviceMaster = entry.getValue();
            deviceMaster.releaseDevice();
        }
    }

    @Override
    public void disconnectAll(boolean quietly) {
        for (Map.Entry<Device, DeviceMaster> entry : handlers.entrySet()) {
            DeviceMaster deviceMaster = entry.getValue();
            // quietly=true only cancels pending requests, the same as disconnectQuietly. false
            // calls releaseDevice, the same as disconnectAll().
            if (quietly) {
                deviceMaster.cancelRequests();
            } else {
                deviceMaster.releaseDevice();
            }
        }
    }

    @Override
    public void startOTA(Device device, File file, OTAListener otaListener, boolean notify) {
        // otaManager is created only in init, so calling this first throws a NullPointerException.
        otaManager.startOTA(device, file, otaListener, notify);
    }

    @Override
    public void startOTA(Device device, File file, OTAListener otaListener) {
        this.startOTA(device, file, otaListener, true);
    }

    @Override
    @Deprecated
    public void stopScan() {
        // The cast chooses the stopScan overload that takes a BluetoothScanListener and passes no
        // listener.
        ScanManager.getInstance().stopScan((BluetoothScanListener) null);
    }

    @Override
    public void stopScan(BluetoothScanListener listener) {
        ScanManager.getInstance().stopScan(listener);
    }

    /**
     * Must run before any connect, OTA or device-list call, because watchDog and
     * otaManager stay null until here. The application context is stored so this singleton does
     * not hold on to an Activity.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        // The caller's context is passed here as given, not the application context stored on the
        // line above.
        BleDeviceManager.getInstance().init(context);
        // The builder supplies the watchdog's connect listener and resume strategy. Settings
        // changed on it after init do not reach this watchdog.
        VitalClient.Builder builder = VitalClient.getInstance().getBuilder();
        watchDog = new ConnectWatchDog(this.context, this);
        watchDog.setConnectListener(builder.listener);
        watchDog.setResumeStrategy(builder.resumeStrategy);
        watchDog.startAll();
        otaManager = new OTAManager(this.context);
    }

    public ConnectWatchDog getWatchDog() {
        return watchDog;
    }

    public void releaseDevice(Device device) {
        // The handler is removed before close, so a getDeviceHandler call running at the same time
        // builds a new handler instead of returning the one being closed.
        DeviceMaster deviceMaster = this.handlers.remove(device);
        if (deviceMaster != null) {
            deviceMaster.close();
        }
    }

    /**
     * An AOJ handler counts if it is either connecting or connected.
     */
    public boolean hasConnectedAojDevice() {
        for (Map.Entry<Device, DeviceMaster> entry : handlers.entrySet()) {
            DeviceMaster handler = entry.getValue();
            if ((handler.getDevice().getModel() == DeviceModel.AOJ_BP
                    || handler.getDevice().getModel() == DeviceModel.AOJ_O2
                    || handler.getDevice().getModel() == DeviceModel.AOJ_TEMP)
                    && (handler.isConnecting() || handler.isConnected())
            ) {
                return true;
            }
        }
        return false;
    }

    public void removeDevice(Device device) {
        // This only changes the watchdog's list. Any handler for the device stays in handlers.
        this.watchDog.remove(device);
    }

    public void clearDevices() {
       this.watchDog.clear();
    }

    public void disposeDevice(Device device) {
        // Unlike releaseDevice, the removed handler gets watchDevice(device), not close. The next
        // getDeviceHandler for this device builds a fresh handler.
        DeviceMaster deviceMaster = handlers.remove(device);
        if (deviceMaster != null) {
            deviceMaster.watchDevice(device);
        }
    }

    public Device resolveDevice(Device device) {
        // Returns the Device object stored in the handler, which may be a different object from
        // the argument even though the two match as map keys. Without a handler, the argument is
        // returned unchanged.
        DeviceMaster deviceMaster = handlers.get(device);
        if (deviceMaster != null)
            return deviceMaster.getDevice();
        else
            return device;
    }

    /**
     * synchronized, so two threads cannot both miss and build separate handlers for one device.
     * Plain reads elsewhere go straight to the concurrent map. A model not listed here, including
     * Unknown or null, falls to EcgDeviceMaster. For example, AOJ_O2 gives AojO2DeviceMaster, and
     * Unknown gives EcgDeviceMaster.
     */
    public synchronized DeviceMaster getDeviceHandler(Device device) {
        DeviceMaster deviceMaster = handlers.get(device);
        if (deviceMaster == null) {
            if (device.getModel() == DeviceModel.Checkme_O2) {
                deviceMaster = new CheckmeO2DeviceSession(context, this, device);
            } else if (device.getModel() == DeviceModel.BP5S) {
                deviceMaster = new Bp5sDeviceMaster(context, this, device);
            } else if (device.getModel() == DeviceModel.BleSig_Glucose) {
                deviceMaster = new SigGlucoseDevice(context, this, device);
            } else if (device.getModel() == DeviceModel.BleSig_BP) {
                deviceMaster = new DeviceMasterBleSigBP(context, this, device);
            } else if (device.getModel() == DeviceModel.ChoiceMMed_C208S) {
                deviceMaster = new DeviceMasterC208S(context, this, device);
            } else if (device.getModel() == DeviceModel.AOJ_TEMP) {
                deviceMaster = new AojTempDevice(context, this, device);
            } else if (device.getModel() == DeviceModel.AOJ_O2) {
                deviceMaster = new AojO2DeviceMaster(context, this, device);
            } else if (device.getModel() == DeviceModel.AOJ_BP) {
                deviceMaster = new AojBpDeviceMaster(context, this, device);
            } else {
                deviceMaster = new EcgDeviceMaster(context, this, device);
            }
            // Before init, watchDog is null, so the handler receives null.
            deviceMaster.setWatchDog(watchDog);
            handlers.put(device, deviceMaster);
        }
        return deviceMaster;
    }

    /**
     * Unlike releaseDevice, this drops the handler without cancelling or closing it.
     */
    public void removeHandler(Device device) {
        handlers.remove(device);
    }

    public List<Device> getKnownDevices() {
        // Both known and connected device lists come from the watchdog. getConnectedDeviceList
        // instead checks the handlers map.
        return watchDog.getDevices();
    }

    public List<Device> getConnectedDevices() {
        return watchDog.getConnectedDevices();
    }

    public void connectDevice(Device device, BleConnectOptions options, BluetoothConnectListener connectListener) {
        // This overload defaults managed to true. The DeviceManager connect override passes false.
        connectDevice(device, options, connectListener, true);
    }

    public final void connectDevice(Device device, BleConnectOptions options, BluetoothConnectListener connectListener, boolean managed) {
        // A null device or blank id throws instead of being reported, because there is no device
        // to pass to the listener.
        if (device == null || StringUtils.isBlank(device.getId())) {
            throw new RuntimeException("Device can not be null, or it's id can not be blank");
        }
        if (device.getModel() == null || device.getModel() == DeviceModel.Unknown) {
            // 如果设备model没有初始化，则初始化
            DeviceInfoUtils.initModel(device);
        }
        // Checked again after DeviceInfoUtils.initModel has had a chance to fill in the model.
        // Error 3106 means the model is still missing.
        if (device.getModel() == null || device.getModel() == DeviceModel.Unknown) {
            connectListener.onError(device, 3106, "device model should not be empty/unknown");
            return;
        }
        // 如果设备正在预连接/预断连，则不连接
        if (BleDeviceManager.getInstance().isConnecting(device.getId())) {
            connectListener.onError(device, 3111, "pre-connect is on connecting");
            return;
        }
        if (BleDeviceManager.getInstance().isDisconnecting(device.getId())) {
            connectListener.onError(device, 3112, "pre-connect is on disconnecting");
            return;
        }

        // 如果有bp5设备正在连接，则不能连接其他设备
        if (getInstance().hasConnectingBp5()) {
            connectListener.onError(device, 6001, "BP5 device is connecting");
            return;
        }
        // At most one AOJ device, of any of the three AOJ models, may be connected or connecting at
        // a time.
        if ((device.getModel() == DeviceModel.AOJ_BP || device.getModel() == DeviceModel.AOJ_TEMP || device.getModel() == DeviceModel.AOJ_O2) &&
                getInstance().hasConnectedAojDevice()) {
            connectListener.onError(device, 7001, "Other AOJ devices have already been connected, and only one AOJ device can be connected.");
            return;
        }
        // reconnect writes options under the same "options" key.
        device.putExtraInfo("options", options);
        this.watchDog.connect(device, options, connectListener, managed);
    }

    @Override
    public void connect(Device device, final BleConnectOptions options, final BluetoothConnectListener connectListener) {
        // This path passes managed=false but runs the same checks as connectDevice.
        this.connectDevice(device, options, connectListener, false);
    }

    @Override
    public int checkBle() {
        return BleDeviceManager.getInstance().getBleState();
    }

    @Override
    public void destroy() {
        // An explicit iterator lets each entry be removed as it is visited, after cancelRequests
        // and close. BleDeviceManager is destroyed only after every handler is gone.
        Iterator<Map.Entry<Device, DeviceMaster>> entries = handlers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Device, DeviceMaster> entry = entries.next();
            DeviceMaster deviceMaster = entry.getValue();
            deviceMaster.cancelRequests();
            deviceMaster.close();
            entries.remove();
        }
        BleDeviceManager.getInstance().destroy();
    }

    @Override
    public void disableBle() {
        BleDeviceManager.getInstance().disableBle();
    }

    @Override
    public void disableNotification(Device device, final Callback callback) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.disableNotification(callback);
    }

    public void disconnectQuietly(Device device) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.cancelRequests();
    }

    @Override
    public void enableBle() {
        BleDeviceManager.getInstance().enableBle();
    }

    @Override
    public void enableNotification(Device device, final Callback callback) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        // Adapts NotifyChangeListener to Callback. The enable flag is dropped and onComplete
        // always receives null.
        deviceMaster.enableNotification(new NotifyRequest.NotifyChangeListener() {
            @Override
            public void onComplete(boolean enable) {
                callback.onComplete(null);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }
        });
    }

    @Override
    public int getConnectStatus(Device device) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        return deviceMaster.getConnectionState();
    }

    @Override
    public List<Device> getConnectedDeviceList() {
        List<Device> list = new ArrayList<>();
        // Only devices that already have a handler are checked. isConnected goes through
        // getDeviceHandler, so a handler removed during this loop is built again.
        Collection<Device> devices = this.handlers.keySet();
        for (Device device : devices) {
            if (isConnected(device)) {
                list.add(device);
            }
        }
        return list;
    }

    @Override
    public long getPatchClock(Device device) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        return deviceMaster.getLastTime();
    }

    @Override
    public boolean isConnected(Device device) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        return deviceMaster.isConnected();
    }

    @Override
    public boolean isConnecting(Device device) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        return deviceMaster.isConnecting();
    }

    @Override
    public boolean isDeviceReady(Device device) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        return deviceMaster.isReady();
    }

    @Override
    public void readRemoteRssi(Device device, final Callback callback, boolean loggable) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.readRssi(callback, loggable);
    }

    @Override
    public void registStateListener(BluetoothStateListener bluetoothStateListener) {
        BleDeviceManager.getInstance().addStateListener(bluetoothStateListener);
    }

    @Override
    public void registerDataReceiver(Device device, final DataReceiveListener listener) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.setDataListener(listener);
    }

    @Override
    public void registerDeviceStatusListener(Device device, DeviceStatusListener listener) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.setStatusListener(listener);
    }

    @Override
    public void registerSampleDataReceiver(Device device, SampleDataReceiveListener sampleDataListener) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.setSampleDataListener(sampleDataListener);
    }

    @Override
    public void requestMtu(Device device, int mtu, final Callback callback, boolean loggable) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.requestMtu(mtu, callback, loggable);
    }

    public void reconnect(Device device, BleConnectOptions options) {
        device.putExtraInfo("options", options);
        // Unlike connectDevice, this skips the model, pre-connect, BP5 and AOJ checks and the
        // watchdog, and calls the handler's autoConnect directly.
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.autoConnect(device, options);
    }

    public void sendCommand(RealCommand command) {
        // The handler is chosen by the command's device and is created if missing.
        DeviceMaster deviceMaster = getDeviceHandler(command.getDevice());
        deviceMaster.handleCommand(command);
    }

    @Override
    public void startScan(ScanOptions options, BluetoothScanListener listener) {
        ScanManager.getInstance().startScan(options, listener);
    }

    @Override
    public void unregistStateListener(BluetoothStateListener bluetoothStateListener) {
        BleDeviceManager.getInstance().removeStateListener(bluetoothStateListener);
    }

    @Override
    public void unregisterDataReceiver(Device device) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.clearDataListener();
    }

    @Override
    public void unregisterDeviceStatusListener(Device device) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.clearStatusListener();
    }

    @Override
    public void unregisterSampleDataReceiver(Device device) {
        DeviceMaster deviceMaster = getDeviceHandler(device);
        deviceMaster.clearSampleDataListener();
    }

    /**
     * Only BP5S handlers that are currently connecting count.
     */
    public boolean hasConnectingBp5() {
        for (Map.Entry<Device, DeviceMaster> entry : handlers.entrySet()) {
            DeviceMaster handler = entry.getValue();
            // Only BP5S handlers are checked for isConnecting. Other models are ignored even if
            // they are connecting.
            if (handler.getDevice().getModel() == DeviceModel.BP5S) {
                if (handler.isConnecting()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class SingletonHolder {
        /**
         * Built during the holder's class initialisation, which happens on the first getInstance
         * or get call.
         */
        public static final DeviceHub INSTANCE = new DeviceHub();

        public static DeviceHub get() {
            return INSTANCE;
        }
    }
}
