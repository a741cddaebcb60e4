package com.brirotro.sdk.device7;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.CommandQueue;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.command.checkmeo2.file.FileSynchronizer;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.vitalmanager.CheckmeO2VitalBleManager;

import java.util.Map;
import java.util.UUID;

/**
 * DeviceHub's handler of a Checkme O2 oximeter: the file synchronizer that downloads its history,
 * and the last valid waveform point, which stands in for invalid points of the live waveform.
 * Its commands run one at a time; the notified replies go, through its CheckmeO2VitalBleManager,
 * to the command that waits for them. Once connected it enables the oximeter's notifications,
 * reads its device info into the device's extras (the branch code there decides the reply layout
 * and the polling interval), reports the device ready and starts polling its live readings.
 */
public class CheckmeO2DeviceSession extends DeviceMaster {
    private final FileSynchronizer sessionContext;
    private volatile int lastSample;
    private final CommandQueue commandQueue = new CommandQueue();
    private CheckmeO2VitalBleManager streamProtocol;

    public CheckmeO2DeviceSession(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);
        sessionContext = new FileSynchronizer(device);
    }

    public FileSynchronizer getSessionContext() {
        return sessionContext;
    }

    public int getLastSample() {
        return lastSample;
    }

    public void recordSample(int sample) {
        lastSample = sample;
    }

    public CheckmeO2VitalBleManager getStreamProtocol() {
        return streamProtocol;
    }

    @Override
    public void handleCommand(RealCommand command) {
        commandQueue.add(command);
    }

    @Override
    public void onCharacteristicData(Device device, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (streamProtocol != null) {
            streamProtocol.onReceive(this, commandQueue.getCurrent(), value);
        }
    }

    @Override
    public void setUpConnection(BluetoothConnectListener connectListener, BleConnectOptions options) {
        registerConnectCallback(connectListener, options);
        streamProtocol = new CheckmeO2VitalBleManager(device, forwardingDataListener);
        enableNotification(new NotifyRequest.NotifyChangeListener() {
            @Override
            public void onComplete(boolean enabled) {
                if (connectListener != null) {
                    connectListener.onEnableNotify(device);
                }
                readDeviceInfo(connectListener);
            }

            @Override
            public void onError(int code, String msg) {
                failConnect(connectListener, code, msg);
            }
        }, UUID.fromString(CheckmeO2Constants.UUID_SERVICE), UUID.fromString(CheckmeO2Constants.UUID_CHARACTERISTIC_NOTIFY), true);
    }

    private void readDeviceInfo(BluetoothConnectListener connectListener) {
        CommandRequest request = new CommandRequest.Builder().setType(CommandType.getDeviceInfo).build();
        CommandExecutor.getInstance().executeInternal(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> info) {
                if (info != null) {
                    device.putExtras(info);
                }
                notifyDeviceReady(connectListener);
                if (streamProtocol != null) {
                    streamProtocol.reset();
                }
            }

            @Override
            public void onError(int code, String message) {
                failConnect(connectListener, code, message);
            }
        });
    }

    private void failConnect(BluetoothConnectListener connectListener, int code, String message) {
        cancelRequests();
        if (connectListener != null) {
            connectListener.onError(device, code, message);
        }
    }

    @Override
    public void close() {
        super.close();
        commandQueue.clear();
        if (streamProtocol != null) {
            streamProtocol.stop();
            streamProtocol = null;
        }
    }
}
