/*
 * Exposes one process-wide monitor. Most of its public methods forward to BaseMonitor.
 * startMeasure and stopMeasure choose a measurement object from measureFactory by an integer
 * device type. startMeasure records that type in measureType, so the no-argument stopMeasure later
 * stops the same measurement. Both first require monitorType to equal "HealthMonitor", throwing
 * MonitorStateException otherwise, and do nothing when isReady returns false. For type 1 the
 * caller can instead replay logged byte lines from a file: a FileReplayThread parses them and
 * hands each packet to the data handler as device input.
 */
package com.brirotro.sdk.health;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendatro.constant.TestPaper;
import com.zendatro.utils.KeepNotProguard;
import com.zendatro.whealthService.OnBLEService;
import com.brirotro.sdk.entity.DeviceConfig;
import com.brirotro.sdk.entity.DeviceOption;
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
import com.brirotro.sdk.listener.BtResultListener;
import com.brirotro.sdk.listener.StatusListener;
import com.brirotro.sdk.util2.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class HealthMonitor extends BaseMonitor {

    public static final String TAG = "com.brirotro.sdk.h7.vvb";
    /**
     * Created lazily by getInstance and held statically for the life of the process. The
     * suppression covers the context that the inherited code keeps.
     */
    @SuppressLint("StaticFieldLeak")
    public static HealthMonitor instance;
    /**
     * Non-null only after a replay started through option 102. startMeasure and stopMeasure(1)
     * interrupt it and set it back to null.
     */
    public FileReplayThread replayThread;

    @KeepNotProguard
    public static HealthMonitor getInstance() {
        // The first call creates the instance, and every later call returns that same object.
        if (instance == null) {
            instance = new HealthMonitor();
        }
        return instance;
    }

    /**
     * Switches debug mode on or off.
     *
     * @param enable true for debug mode, false for release mode
     */
    @KeepNotProguard
    public static void setDebug(boolean enable) {
        // Sets a static flag on DebugLog, so the setting applies process-wide rather than to this
        // instance.
        DebugLog.enabled = enable;
    }

    /**
     * Forwards unchanged to BaseMonitor, as does every other override below except stopMeasure().
     */
    @Override
    @KeepNotProguard
    public void cancelConnect() {
        super.cancelConnect();
    }

    @Override
    @KeepNotProguard
    public boolean isServiceBound() {
        return super.isServiceBound();
    }

    @KeepNotProguard
    public void setOnBtResultListener(int deviceType, BtResultListener btResultListener) {
        // A wrong monitorType throws, but a false isReady returns quietly with no effect, so
        // callers see no error in that case.
        if ("HealthMonitor".equals(monitorType)) {
            if (isReady("setOnBtResultListener")) {
                // The device type is passed through, so BtMeasure keeps a listener for each type
                // it is given.
                measureFactory.getBtMeasure().setOnResultListener(deviceType, btResultListener);
            }
        } else {
            throw new MonitorStateException("HealthMonitor");
        }
    }

    @KeepNotProguard
    public void startMeasure(int deviceType, DeviceOption... deviceOptions) {
        if ("HealthMonitor".equals(monitorType)) {
            if (isReady("startMeasure")) {
                // Stored before the switch, so an unlisted type is still remembered even though no
                // case starts anything; stopMeasure() then matches no case either.
                measureType = deviceType;
                boolean saveData = false;
                // Reset on every start so a previous replay's disabled state does not carry into a
                // live measurement; only option 102 turns it back on.
                measureFactory.getDataHandler().setSendDisabled(false);
                // Types 3, 8 and 9 share BtMeasure, which receives the type itself; the other
                // listed types start a measurement of their own with the options. No default case.
                switch (deviceType) {
                    case 3:
                    case 8:
                    case 9:
                        measureFactory.getBtMeasure().start(deviceType);
                        break;
                    case 5:
                        measureFactory.getEcgMeasure().start(deviceOptions);
                        break;
                    case 2:
                        measureFactory.getBodyTempMeasure().start(deviceOptions);
                        break;
                    case 4:
                        measureFactory.getSpo2Measure().start(deviceOptions);
                        break;
                    case 1:
                        // Options are scanned in order. A 102 returns at once, so options after it
                        // are never read, and a saveData already set by an earlier 101 is skipped
                        // by that return.
                        if (deviceOptions != null && deviceOptions.length > 0) {
                            for (Pair<Integer, Object> deviceOption : deviceOptions) {
                                switch (deviceOption.first) {
                                    // replay raw data from a file instead of the device
                                    case 102:
                                        measureFactory.getDataHandler().setSendDisabled(true);
                                        {
                                            // Interrupts any earlier replay before starting a new
                                            // one; the old thread stops at its next isInterrupted
                                            // check or during its sleep.
                                            if (replayThread != null) {
                                                replayThread.interrupt();
                                                replayThread = null;
                                            }
                                            // The BP measurement is started before the thread, so
                                            // the first replayed packet reaches a started
                                            // measurement.
                                            measureFactory.getBpMeasure().start(deviceOptions);
                                            // The option value must be a File; any other type
                                            // throws ClassCastException here, after the BP
                                            // measurement has already started.
                                            File file = (File) deviceOption.second;
                                            replayThread = new FileReplayThread(file);
                                            replayThread.start();
                                            // Returns instead of breaking, which skips both the
                                            // raw-data log and the second BP start below.
                                            return;
                                        }
                                    // whether to record the raw data to a file
                                    case 101:
                                        // The value must be a Boolean; a null value throws
                                        // NullPointerException on unboxing.
                                        saveData = (boolean) deviceOption.second;
                                        break;
                                }
                            }
                        }
                        if (saveData) {
                            // The log goes under the app's external Downloads directory, named
                            // from the current local time to the second, so two starts within one
                            // second produce the same name.
                            File rootDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                            String fileName = new SimpleDateFormat("'BP_ORIG_DATA-'yyyyMMdd-HHmmss'.txt'", Locale.getDefault()).format(new Date());
                            File file = new File(rootDir, fileName);
                            measureFactory.getDataHandler().openLog(file);
                        }
                        // Reached only when no 102 option was present, with or without a log
                        // opened just above.
                        measureFactory.getBpMeasure().start(deviceOptions);
                        break;
                }
            }
        } else {
            throw new MonitorStateException("HealthMonitor");
        }
    }

    @KeepNotProguard
    public void stopMeasure(int deviceType) {
        // Calls BaseMonitor's stopMeasure directly, not this class's override, and skips the
        // monitorType check, so the measureType switch in stopMeasure() does not run from here.
        super.stopMeasure();
        switch (deviceType) {
            case 1:
                // If the thread is already interrupted, the field keeps its reference; the next
                // replay start interrupts and replaces it anyway.
                if (replayThread != null && !replayThread.isInterrupted()) {
                    replayThread.interrupt();
                    replayThread = null;
                }
                break;
        }
    }

    @Override
    @KeepNotProguard
    public void stopMeasure() {
        if ("HealthMonitor".equals(monitorType)) {
            if (isReady("stopMeasure")) {
                // Uses the measureType saved by the last startMeasure, with the same grouping of
                // types as there.
                switch (measureType) {
                    case 3:
                    case 8:
                    case 9:
                        measureFactory.getBtMeasure().stop();
                        break;
                    case 5:
                        measureFactory.getEcgMeasure().stop();
                        break;
                    case 2:
                        measureFactory.getBodyTempMeasure().stop();
                        break;
                    case 4:
                        measureFactory.getSpo2Measure().stop();
                        break;
                    case 1:
                        // Leaves replayThread running; only stopMeasure(int) with type 1
                        // interrupts a replay.
                        measureFactory.getBpMeasure().stop();
                        break;
                }
            }
        } else {
            throw new MonitorStateException("HealthMonitor");
        }
    }

    @Override
    @KeepNotProguard
    public void startScan() {
        super.startScan();
    }

    @Override
    @KeepNotProguard
    public void refresh(boolean refreshData) {
        super.refresh(refreshData);
    }

    @Override
    @Deprecated
    @KeepNotProguard
    public void setTestPaper(int recordId) {
        super.setTestPaper(recordId);
    }

    @Override
    @KeepNotProguard
    public void setTestPaper(int recordId, TestPaper paper) {
        super.setTestPaper(recordId, paper);
    }

    @Override
    @KeepNotProguard
    public void disconnect() {
        super.disconnect();
    }

    @Override
    @KeepNotProguard
    public void release() {
        super.release();
    }

    @Override
    @KeepNotProguard
    public void setAutoConnect(boolean enabled) {
        super.setAutoConnect(enabled);
    }

    @Override
    @KeepNotProguard
    public void connect(@NonNull BluetoothDevice device, @NonNull DeviceListener deviceListener) {
        super.connect(device, deviceListener);
    }

    @Override
    @KeepNotProguard
    public void bindService(String monitorType, @NonNull Context context, @NonNull MonitorCallback monitorCallback) {
        super.bindService(monitorType, context, monitorCallback);
    }

    @Override
    @KeepNotProguard
    public boolean isCharging() {
        return super.isCharging();
    }

    @Override
    @KeepNotProguard
    public boolean isMeasuring() {
        return super.isMeasuring();
    }

    @Override
    @KeepNotProguard
    public boolean isConnected() {
        return super.isConnected();
    }

    @Override
    @KeepNotProguard
    public void setSyncEnabled(boolean enabled) {
        super.setSyncEnabled(enabled);
    }

    @Override
    @KeepNotProguard
    public void setAutoReconnect(boolean enabled, int delayTime) {
        super.setAutoReconnect(enabled, delayTime);
    }

    @Override
    @KeepNotProguard
    public boolean isSyncing() {
        return super.isSyncing();
    }

    @Override
    @KeepNotProguard
    public boolean isScanning() {
        return super.isScanning();
    }

    @Override
    @KeepNotProguard
    public boolean isBluetoothEnabled() {
        return super.isBluetoothEnabled();
    }

    @Override
    @KeepNotProguard
    public boolean isAutoConnect() {
        return super.isAutoConnect();
    }

    @Override
    @KeepNotProguard
    public void unbindService() {
        super.unbindService();
    }

    @Override
    @KeepNotProguard
    public void stopScan() {
        super.stopScan();
    }

    @Override
    @KeepNotProguard
    public void connectDevice(@NonNull BluetoothDevice device) {
        super.connectDevice(device);
    }

    @Override
    @KeepNotProguard
    public void setParamSetting(ParamSetting paramSetting) {
        super.setParamSetting(paramSetting);
    }

    @Override
    @KeepNotProguard
    public List<OnBLEService.BleDevice> getDeviceList() {
        return super.getDeviceList();
    }

    @Override
    @KeepNotProguard
    public int getBatteryLevel() {
        return super.getBatteryLevel();
    }

    @Override
    @KeepNotProguard
    public int getConnectState() {
        return super.getConnectState();
    }

    @Override
    @KeepNotProguard
    public BluetoothDevice getConnectedDevice() {
        return super.getConnectedDevice();
    }

    @Override
    @Nullable
    @KeepNotProguard
    public DeviceConfig getDeviceConfig() {
        return super.getDeviceConfig();
    }

    @Override
    @KeepNotProguard
    public void setMigrateTime(long migrateMillis) {
        super.setMigrateTime(migrateMillis);
    }

    @Override
    @KeepNotProguard
    public void setDeviceConfig(DeviceConfig deviceConfig) {
        super.setDeviceConfig(deviceConfig);
    }

    @Override
    @KeepNotProguard
    public void setRecordListener(RecordListener recordListener) {
        super.setRecordListener(recordListener);
    }

    @Override
    @KeepNotProguard
    public void setHrvListener(HrvListener hrvListener) {
        super.setHrvListener(hrvListener);
    }

    @Override
    @KeepNotProguard
    public void setStateListener(StateListener stateListener) {
        super.setStateListener(stateListener);
    }

    @Override
    @KeepNotProguard
    public void setSignalListener(SignalListener signalListener) {
        super.setSignalListener(signalListener);
    }

    @Override
    @KeepNotProguard
    public void setEventListener(EventListener eventListener) {
        super.setEventListener(eventListener);
    }

    @Override
    @KeepNotProguard
    public void setModeListener(ModeListener modeListener) {
        super.setModeListener(modeListener);
    }

    @Override
    @KeepNotProguard
    public void setErrorListener(ErrorListener errorListener) {
        super.setErrorListener(errorListener);
    }

    @Override
    @KeepNotProguard
    public void setStatusListener(StatusListener statusListener) {
        super.setStatusListener(statusListener);
    }

    @Override
    @KeepNotProguard
    public void setDataListener(DataListener dataListener) {
        super.setDataListener(dataListener);
    }

    @Override
    @KeepNotProguard
    public void setConfigListener(ConfigListener configListener) {
        super.setConfigListener(configListener);
    }

    /**
     * Non-static inner class, so it reaches the enclosing monitor's measureFactory. Each instance
     * reads its file once from the start and then ends.
     */
    public class FileReplayThread extends Thread {

        public File file;

        public FileReplayThread(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            super.run();
            BufferedReader bufferedReader = null;
            try {
                FileInputStream inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                do {
                    // Checked once per loop pass, so an interrupt that arrives during
                    // onBytesReceived is noticed before the next line is read.
                    if (isInterrupted()) {
                        return;
                    }
                    String line = bufferedReader.readLine();
                    // End of file simply ends the thread; nothing is sent to the data handler to
                    // mark the end of the replay.
                    if (line == null) {
                        return;
                    }
                    // each data line looks like "[b0, b1, ...]"
                    if (line.startsWith("[") && line.endsWith("]") && line.contains(",")) {
                        // For example "[12, -3, 200]" becomes "12, -3, 200" and splits into three
                        // entries, which then become the bytes 12, -3 and -56.
                        line = line.replace("[", "").replace("]", "");
                        String[] parts = line.split(",");
                        // One byte per comma-separated entry, so the packet length is taken from
                        // the line itself.
                        byte[] bytes = new byte[parts.length];
                        for (int i = 0; i < bytes.length; i++) {
                            // Each entry is parsed as an int and truncated to a byte, so both
                            // signed and unsigned notations work: "200" and "-56" both give 0xC8.
                            // A non-numeric entry throws NumberFormatException, which the catch
                            // below logs, so it ends the replay after the finally closes the
                            // reader.
                            bytes[i] = (byte) Integer.parseInt(parts[i].trim());
                        }
                        // Each parsed line is delivered as one packet, followed by a 40 ms pause
                        // that paces playback to at most 25 packets per second. Lines not in the
                        // bracketed format are skipped with no pause.
                        measureFactory.getDataHandler().onBytesReceived(bytes);
                        // An interrupt during this sleep throws InterruptedException, which the
                        // catch below logs, ending the replay.
                        Thread.sleep(40);
                    }
                } while (true);
            } catch (IOException e) {
                // Also reached when the file cannot be opened, in which case the reader is still
                // null.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                // Closing the BufferedReader also closes the InputStreamReader and FileInputStream
                // beneath it.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
