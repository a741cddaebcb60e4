/*
 * Requests a connection priority and learns the resulting link parameters by watching logcat.
 * process starts a LogcatCapture filtered on "onConnectionUpdated" and then calls
 * requestConnectionPriority. Each captured line that matches the pattern and names this device's
 * address is parsed and fed to onConnectionUpdated. That method stops the monitor, finishes the
 * request and reports success or an error. onError also stops the monitor, and it converts code
 * 3202 into a success with fixed parameters.
 */
package com.brirotro.sdk.common.ble.connect.request;

import android.bluetooth.BluetoothGatt;
import android.os.Build;

import androidx.annotation.IntRange;
import androidx.annotation.RequiresApi;

import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.base.RequestCallback;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import com.brirotro.sdk.common.utils.log.LogcatCapture;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectionPriorityRequest extends BaseIORequest {

    /**
     * Group 1 is six hex pairs joined by ':' or '-'. Groups 2 to 5 are decimal numbers. matches()
     * needs the whole line to fit, so a line must start with onConnectionUpdated and end with the
     * status digits.
     */
    private static final String regex = "onConnectionUpdated.*((?:[A-Fa-f0-9]{2}[:-]){5}[A-Fa-f0-9]{2}).*interval=([0-9]*) latency=([0-9]*) timeout=([0-9]*) status=([0-9]*)";
    private Pattern pattern;

    private int priority;
    private LogcatCapture logcatCapture;

    public ConnectionPriorityRequest(String mac,
                                     IORequestOptions requestOptions,
                                     final ConnectionPriorityListener listener,
                                     int priority) {
        super(mac, listener, requestOptions);
        this.priority = priority;
        pattern = Pattern.compile(regex);
        logcatCapture = new LogcatCapture(new LogcatCapture.LogcatListener() {
            @Override
            public void onLogcatUpdate(String line) {
                try {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        // group 1 is the device address, groups 2-5 are the connection parameters
                        String mac = matcher.group(1);
                        // The comparison is exact and case-sensitive, so lines for other devices,
                        // or with the address in different letter case, are ignored.
                        if(ConnectionPriorityRequest.this.mac.equals(mac)){
                            // Each number group may be empty. Integer.valueOf then throws, the
                            // catch below swallows it, and the line is dropped.
                            int interval = Integer.valueOf(matcher.group(2));
                            int latency = Integer.valueOf(matcher.group(3));
                            int timeout = Integer.valueOf(matcher.group(4));
                            int status = Integer.valueOf(matcher.group(5));
                            onConnectionUpdated(getBluetoothGatt(), interval, latency, timeout, status);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public String getRequestName() {
        return ConnectionPriorityRequest.class.getSimpleName();
    }

    @Override
    public long getRequestTimeout() {
        // A fixed 500 replaces the base request timeout for this request type.
        return 500;
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        stopRequestTiming();

        if (requestOptions.isLoggable()) {
            BluetoothLog.v(String.format(Locale.US, "onConnectionUpdated for %s, priority = %d, interval = %d, latency = %d, timeout = %d, status = %d",
                    getBluetoothDevice().getAddress(),
                    priority,
                    interval,
                    latency,
                    timeout,
                    status));
        }
        // The monitor stops before the request finishes, so later log lines cannot trigger a
        // second result. The request finishes whatever the status.
        logcatCapture.stopMonitor();
        finishRequest();

        if(status == BluetoothGatt.GATT_SUCCESS){ // success

            if (callback != null && callback instanceof ConnectionPriorityListener) {
                ((ConnectionPriorityListener) callback).onComplete(interval, latency, timeout, status);
            }
        } else if(status == 59){

            // For status 59 the error text carries the rejected interval, latency and timeout.
            if (callback != null && callback instanceof ConnectionPriorityListener) {
                callback.onError(3204,"Unacceptable connection interval,  mac: " + mac + " interval: " + interval  + ", latency: " + latency + ", timeout: "+ timeout);
            }

        } else {
            // This log is written even when logging is off. It converts units: for example,
            // interval 24 × 1.25 gives 30.0ms and timeout 500 × 10 gives 5000ms.
            BluetoothLog.e("Connection parameters update failed with  mac: " + mac + " status " + status +" (interval: " + ((double)interval * 1.25) + "ms, latency: " + latency + ", timeout: "+ timeout * 10 + "ms)");

            if (callback != null && callback instanceof ConnectionPriorityListener) {
                callback.onError(3204, "Error on connection priority request, status = " + status);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorDetail) {
        logcatCapture.stopMonitor();
        // error 3202 is reported as a successful update with default parameters
        if(errorCode == 3202){
            // Status 0 equals GATT_SUCCESS, so the listener gets onComplete with interval 12
            // (15ms), latency 0 and timeout 500 (5000ms).
            onConnectionUpdated(getBluetoothGatt(), 12, 0, 500,  0);
            return;
        }
        super.onError(errorCode, errorDetail);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void process() {
        // requestConnectionPriority is only available from API 21 (LOLLIPOP). The monitor starts
        // before the request so that the log line written by the update cannot be missed.
        startRequestTiming();
        logcatCapture.startMonitor("onConnectionUpdated");

        if (requestOptions.isLoggable()) {
            BluetoothLog.v(String.format(Locale.US, "requestConnectionPriority for %s, priority = %d",
                    mac,
                    priority));
        }

        BluetoothGatt bluetoothGatt = getBluetoothGatt();

        if (bluetoothGatt == null) {
            if (requestOptions.isLoggable()) {
                BluetoothLog.e(String.format(Locale.US, "ble gatt null"));
            }
            onError(3200, "ble gatt null");
            return;
        }

        boolean requestResult =
                bluetoothGatt.requestConnectionPriority(priority);

        // A false return means the priority request was not sent. Reporting it through onError
        // also stops the log monitor.
        if (!requestResult) {
            if (requestOptions.isLoggable()) {
                BluetoothLog.e(String.format(Locale.US, "requestConnectionPriority failed"));
            }
            onError(3200, "requestConnectionPriority failed");
        }
    }

    public interface ConnectionPriorityListener extends RequestCallback {
        void onComplete(@IntRange(from = 6, to = 3200)
                                final int interval,
                        @IntRange(from = 0, to = 499)
                                final int latency,
                        @IntRange(from = 10, to = 3200)
                                final int timeout,
                        final int status);
    }
}
