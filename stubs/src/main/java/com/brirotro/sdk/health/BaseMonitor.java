/*
 * Stand-in for the core of the Linktop health-monitor SDK (vendor SDK of the HC03 monitor, served
 * by no registry; the monitor itself is a device that is not rebuilt). It keeps what the facade
 * HealthMonitor and its callers read back: the bound service, the requested connection, the
 * listeners, the running measurement and the raw-data recording (one "[b0, b1, ...]" line a
 * packet, the form HealthMonitor's replay reads). No HC03 is reached, so no reading arrives.
 */
package com.brirotro.sdk.health;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.zendatro.constant.TestPaper;
import com.zendatro.whealthService.OnBLEService;
import com.brirotro.sdk.entity.DeviceConfig;
import com.brirotro.sdk.entity.DeviceOption;
import com.brirotro.sdk.listener.BtResultListener;
import com.brirotro.sdk.listener.ConfigListener;
import com.brirotro.sdk.listener.DataListener2;
import com.brirotro.sdk.listener.DeviceListener;
import com.brirotro.sdk.listener.ErrorListener;
import com.brirotro.sdk.listener.EventListener;
import com.brirotro.sdk.listener.HrvListener;
import com.brirotro.sdk.listener.ModeListener;
import com.brirotro.sdk.listener.ParamSetting;
import com.brirotro.sdk.listener.RecordListener;
import com.brirotro.sdk.listener.SignalListener;
import com.brirotro.sdk.listener.StateListener;
import com.brirotro.sdk.listener.StatusListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseMonitor {

    public interface MonitorCallback {
        void onStart();

        void onStop();

        void onSdkError(Throwable err);
    }

    protected String monitorType;
    protected int measureType;
    protected Context context;
    protected MeasureFactory measureFactory = new MeasureFactory();

    private MonitorCallback callback;
    private boolean serviceBound;
    private BluetoothDevice connectedDevice;
    private DeviceListener deviceListener;
    private int connectState;
    private boolean measuring;
    private boolean scanning;
    private boolean autoConnect;
    private boolean syncEnabled;
    private DeviceConfig deviceConfig;
    private final List<OnBLEService.BleDevice> deviceList = new ArrayList<>();

    protected RecordListener recordListener;
    protected HrvListener hrvListener;
    protected StateListener stateListener;
    protected SignalListener signalListener;
    protected EventListener eventListener;
    protected ModeListener modeListener;
    protected ErrorListener errorListener;
    protected StatusListener statusListener;
    protected DataListener2 dataListener;
    protected ConfigListener configListener;
    protected ParamSetting paramSetting;

    protected boolean isReady(String caller) {
        if (!serviceBound) {
            Log.w(monitorType, caller + ": service not bound");
        }
        return serviceBound;
    }

    public void bindService(String monitorType, Context context, MonitorCallback monitorCallback) {
        this.monitorType = monitorType;
        this.context = context;
        this.callback = monitorCallback;
        serviceBound = true;
        monitorCallback.onStart();
    }

    public void unbindService() {
        if (!serviceBound) {
            return;
        }
        disconnect();
        serviceBound = false;
        if (callback != null) {
            callback.onStop();
        }
    }

    public boolean isServiceBound() {
        return serviceBound;
    }

    public void connect(BluetoothDevice device, DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
        connectDevice(device);
    }

    /** Records the requested device; the state stays "connecting" (1) as no HC03 answers here. */
    public void connectDevice(BluetoothDevice device) {
        connectedDevice = device;
        connectState = 1;
    }

    public void cancelConnect() {
        if (connectState == 1) {
            connectedDevice = null;
            connectState = 0;
        }
    }

    public void disconnect() {
        stopMeasure();
        connectedDevice = null;
        connectState = 0;
    }

    public void release() {
        disconnect();
        deviceList.clear();
    }

    public void stopMeasure() {
        measuring = false;
    }

    public void startScan() {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
    }

    public void refresh(boolean refreshData) {
        deviceList.clear();
    }

    public void setTestPaper(int recordId) {
    }

    public void setTestPaper(int recordId, TestPaper paper) {
    }

    public void setAutoConnect(boolean enabled) {
        autoConnect = enabled;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoReconnect(boolean enabled, int delayTime) {
        autoConnect = enabled;
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    public boolean isSyncing() {
        return syncEnabled && isConnected();
    }

    public boolean isCharging() {
        return false;
    }

    public boolean isMeasuring() {
        return measuring;
    }

    public boolean isConnected() {
        return connectState == 2;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public List<OnBLEService.BleDevice> getDeviceList() {
        return deviceList;
    }

    public int getBatteryLevel() {
        return 0;
    }

    public int getConnectState() {
        return connectState;
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public void setDeviceConfig(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    public void setMigrateTime(long migrateMillis) {
    }

    public void setParamSetting(ParamSetting paramSetting) {
        this.paramSetting = paramSetting;
    }

    public void setRecordListener(RecordListener l) {
        recordListener = l;
    }

    public void setHrvListener(HrvListener l) {
        hrvListener = l;
    }

    public void setStateListener(StateListener l) {
        stateListener = l;
    }

    public void setSignalListener(SignalListener l) {
        signalListener = l;
    }

    public void setEventListener(EventListener l) {
        eventListener = l;
    }

    public void setModeListener(ModeListener l) {
        modeListener = l;
    }

    public void setErrorListener(ErrorListener l) {
        errorListener = l;
    }

    public void setStatusListener(StatusListener l) {
        statusListener = l;
    }

    public void setDataListener(DataListener2 l) {
        dataListener = l;
    }

    public void setConfigListener(ConfigListener l) {
        configListener = l;
    }

    /** The measurements the monitor runs; each start/stop sets the monitor's measuring state. */
    public class MeasureFactory {
        private final Measure measure = new Measure();
        private final DataHandler dataHandler = new DataHandler();

        public Measure getBtMeasure() {
            return measure;
        }

        public Measure getType2Measure() {
            return measure;
        }

        public Measure getType4Measure() {
            return measure;
        }

        public Measure getType5Measure() {
            return measure;
        }

        public Measure getBpMeasure() {
            return measure;
        }

        public DataHandler getDataHandler() {
            return dataHandler;
        }
    }

    public class Measure {
        public void setOnResultListener(int deviceType, BtResultListener listener) {
        }

        public void start(int deviceType) {
            measuring = true;
        }

        public void start(DeviceOption... options) {
            measuring = true;
        }

        public void stop() {
            measuring = false;
        }
    }

    /** Raw packets of the monitor; with a record file set, each packet is appended as a line. */
    public class DataHandler {
        private boolean sendDisabled;
        private File recordFile;

        public void setSendDisabled(boolean disabled) {
            sendDisabled = disabled;
        }

        public void setRecordFile(File file) {
            recordFile = file;
        }

        public void handleData(byte[] data) {
            if (recordFile == null || sendDisabled) {
                return;
            }
            try (FileWriter writer = new FileWriter(recordFile, true)) {
                writer.write(Arrays.toString(data) + "\n");
            } catch (IOException e) {
                Log.w(monitorType, "record: " + e);
            }
        }
    }
}
