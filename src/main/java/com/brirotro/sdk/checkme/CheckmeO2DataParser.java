package com.brirotro.sdk.checkme;

import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.device7.CheckmeO2DeviceSession;
import com.brirotro.sdk.device7.CommandExecutor;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.Device;

import java.util.Map;

/**
 * The live readings of a connected Checkme O2. The oximeter sends nothing unasked: this asks it for
 * its real-time waveform (command 27, whose reply carries SpO2, pulse, battery, charger state, PI
 * and lead state besides the wave; handleData reads the lead state, which the real-time data
 * command 23 sets only for some branch codes) and hands each parsed reply to the session's
 * CheckmeO2VitalBleManager, which saves it and passes it on to the listener. A request goes out
 * one interval (BaseCommand.getRTSWaveFormDataIntervalTime of the device info) after the previous
 * one ended, so requests never pile up behind a silent device.
 */
public class CheckmeO2DataParser {
    private final Device device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private volatile boolean closed;
    private volatile int generation;

    /** The readings reach listener through the manager that creates this parser. */
    public CheckmeO2DataParser(Device device, DataReceiveListener listener) {
        this.device = device;
    }

    /** Drops a pending request and asks again at once; the session calls it when the device is ready. */
    public void clear() {
        handler.removeCallbacks(poll);
        generation++;
        if (!closed) {
            handler.post(poll);
        }
    }

    /** Stops asking; the replies still on their way are dropped. */
    public void close() {
        closed = true;
        handler.removeCallbacks(poll);
    }

    private void poll() {
        final int gen = generation;
        CommandRequest request = new CommandRequest.Builder().setType(CommandType.getRealTimeWaveform).setLoggable(false).build();
        CommandExecutor.getInstance().executeInternal(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                if (!closed && result != null) {
                    DeviceMaster session = DeviceHub.getInstance().getDeviceHandler(device);
                    if (session instanceof CheckmeO2DeviceSession) {
                        ((CheckmeO2DeviceSession) session).getStreamProtocol().handleData(result);
                    }
                }
                if (gen == generation) {
                    next();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (gen == generation) {
                    next();
                }
            }
        });
    }

    private void next() {
        if (!closed) {
            handler.postDelayed(poll, BaseCommand.getRTSWaveFormDataIntervalTime(device.getExtras()));
        }
    }
}
