/*
 * Stand-in for the core of the Linktop health-monitor SDK (vendor SDK of the HC03 monitor, served
 * by no registry; the monitor itself is a device that is not rebuilt). It keeps what the facade
 * HealthMonitor and its callers read back: the bound service, the requested connection, the
 * listeners and the running measurement. The monitor's own device stack (ble.BleDevManager) is
 * built at binding: its FrameDispatcher is the data handler (frames in, raw-data recording,
 * sending on/off) and its BodyTempReader runs the body-temperature measurement (type 2), whose
 * result goes to the record listener. No HC03 is reached, so frames arrive only from a replay.
 */
package com.brirotro.sdk.health;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.zendatro.constant.TestPaper;
import com.zendatro.whealthService.OnBLEService;
import com.brirotro.sdk.ble.BleDevManager;
import com.brirotro.sdk.entity.DeviceConfig;
import com.brirotro.sdk.entity.DeviceOption;
import com.brirotro.sdk.listener.BtResultListener;
import com.brirotro.sdk.listener.ConfigListener;
import com.brirotro.sdk.listener.DataListener;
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
import com.brirotro.sdk.protocol3.FrameDispatcher;

import java.util.ArrayList;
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
    protected final BleDevManager deviceStack = new BleDevManager();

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
    protected DataListener dataListener;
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
        deviceStack.init(context, monitorCallback::onSdkError);
        deviceStack.getTask().setDataListener(temperature -> {
            measuring = false;
            if (recordListener != null) {
                recordListener.onTemperature(temperature);
            }
        });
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

    public void setDataListener(DataListener l) {
        dataListener = l;
    }

    public void setConfigListener(ConfigListener l) {
        configListener = l;
    }

    /** The measurements the monitor runs; each start/stop sets the monitor's measuring state. */
    public class MeasureFactory {
        private final Measure measure = new Measure();
        private final Measure bodyTempMeasure = new Measure() {
            @Override
            public void start(DeviceOption... options) {
                super.start(options);
                deviceStack.getTask().enable(options);
            }

            @Override
            public void stop() {
                super.stop();
                deviceStack.getTask().disable();
            }
        };

        public Measure getBtMeasure() {
            return measure;
        }

        public Measure getBodyTempMeasure() {
            return bodyTempMeasure;
        }

        public Measure getSpo2Measure() {
            return measure;
        }

        public Measure getEcgMeasure() {
            return measure;
        }

        public Measure getBpMeasure() {
            return measure;
        }

        public FrameDispatcher getDataHandler() {
            return deviceStack.getFrameDispatcher();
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
}
