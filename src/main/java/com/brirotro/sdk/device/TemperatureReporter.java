/*
 * Turns raw readings from the attached Bluetooth device into temperatures and delivers them to a
 * DeviceListener on the handler's thread. attach sets the device and listener. onMeasurement
 * forwards only frames whose device address matches. Each report re-arms a timeout that reports
 * onTimeout and then clears the device and listener through reset. A running offset that persists
 * between readings adjusts values in a set band.
 */
package com.brirotro.sdk.device;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.zendatro.whealthService.OnBLEService;
import com.brirotro.sdk.listener.DeviceListener;
import com.brirotro.sdk.listener.ParamSetting;
import com.brirotro.sdk.protocol3.FrameInfo;

import java.text.DecimalFormat;
import java.util.Timer;
import java.math.RoundingMode;

public final class TemperatureReporter {

    public static final byte[] PAYLOAD = new byte[]{0x10};

    public final OnBLEService service;
    public final DecimalFormat formatter = new DecimalFormat("#.#");
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * delivery and the timeout run there.
     */
    public final Handler handler = new Handler();
    private final Timer timer = new Timer(true);
    public double offset = 0;
    public DeviceListener listener;
    public ParamSetting callback;
    public BluetoothDevice device;
    public long timeoutMs = OnBLEService.millisPerSecond * 30L;
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.onTimeout();
            reset();
        }
    };

    public TemperatureReporter(OnBLEService service) {
        this.service = service;
    }

    public void attach(BluetoothDevice bluetoothDevice, DeviceListener listener) {
        this.device = bluetoothDevice;
        this.listener = listener;
        // A pending timeout is cancelled only when the device passed in is null.
        if (!isConnected()) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    public void attachCallback(ParamSetting callback) {
        this.callback = callback;
        // service.settingsRequestTask() runs once, 500 ms after the callback is stored.
        timer.schedule(service.settingsRequestTask(), 500);
    }

    public void onMeasurement(FrameInfo data, BluetoothDevice device) {

        // Frames are dropped until a device is attached, and when the incoming device is null.
        if (this.device != null && device != null) {
            int value = data.getValue();
            byte kind = data.getKind();
            String address = this.device.getAddress();
            if (address.equals(device.getAddress())) {
                reportTemperature(address, kind, value);
            }
        }
    }

    public void onStatus(String status) {
        if (callback != null) {
            callback.onStatus(status);
        }
    }

    public final void reportTemperature(String address, byte kind, int value) {
        // Each reading pushes the timeout back by timeoutMs, which defaults to 30 seconds,
        // provided a device is still attached.
        handler.removeCallbacks(timeoutRunnable);
        if (isConnected())
            handler.postDelayed(timeoutRunnable, timeoutMs);
        // For example, value 3512 gives 35.12, which rounds half up to 35.1.
        double temperature = new java.math.BigDecimal(value / 100.0).setScale(1, java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
        // Readings in this range are raised by an offset that grows in 0.1 steps up to 0.6, capped at 36.9
        if (temperature > 33.5 && temperature < 36.9) {
            // The first reading in the band adds 0.1, the next adds 0.2, and so on until offset
            // reaches 0.6. After that, 36.5 becomes 37.1 and is then capped at 36.9.
            if (offset >= 0.6) {
                temperature += 0.6;
            } else {
                offset += 0.1;
                temperature += offset;
            }
            if (temperature >= 36.9)
                temperature = 36.9;
        }
        // Rounding to one decimal trims floating-point residue from the additions.
        Double rounded = java.math.BigDecimal.valueOf(temperature).setScale(1, RoundingMode.HALF_EVEN).doubleValue();
        // Delivery is posted to the handler rather than made directly, and deliver checks listener
        // again because reset may clear it first.
        if (listener != null)
            handler.post(() -> deliver(address, rounded, kind));
    }

    public final void deliver(String address, double temperature, byte kind) {
        if (listener != null)
            listener.onTemperature(address, temperature, kind);
    }

    public boolean isConnected() {
        return this.device != null;
    }

    public final void reset() {
        service.setMeasuring(false);
        service.setState(101);
        this.device = null;
        this.listener = null;
    }
}
