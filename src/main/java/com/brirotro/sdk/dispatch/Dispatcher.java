/*
 * Routes device events and byte payloads to feature handlers. An event carries a device id, a code
 * and two arguments; a payload carries bytes, a type and a size. Both are first handed to
 * DataBroadcaster and then walk a fixed chain of isSupported checks, where the first handler that
 * claims the code or type handles it and the rest are skipped. dispatchEvent and dispatchData
 * route on the caller's thread, while postEvent and postData queue the same routing onto the main
 * looper. bindBytes passes raw bytes to BindManager.
 */
package com.brirotro.sdk.dispatch;

import android.os.Handler;
import android.os.Looper;
import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.callback4.DataBroadcaster;
import com.brirotro.sdk.gps.CodeHandler;

public class Dispatcher {

    /**
     * Shared handler on the main looper, created when the class loads; postEvent and postData use
     * it so routing runs on the UI thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Routes synchronously on the calling thread; postData is the main-thread variant of this
     * call.
     */
    public static void dispatchData(final byte[] data, final int type, final int size) {
        routeData(data, type, size);
    }

    public static void dispatchEvent(final int deviceId, final int code, final int arg1, final int arg2) {
        routeEvent(deviceId, code, arg1, arg2);
    }

    // dispatch events to a route handler
    public static void routeEvent(int deviceId,int code, int arg1, int arg2) {
        // Broadcasting comes before any routing, so listeners see every event, including codes
        // that no handler claims.
        DataBroadcaster.broadcastRange(deviceId, code, arg1, arg2);

        // state events are identified by the first argument, not by the code
        if (deviceId == 9728){
            StateEventHandler.handleCode(code);
            return;
        }
        // Code 403 goes straight to AlarmHandler without asking isSupported, and ahead of every
        // other handler; other alarm codes are still caught by the AlarmHandler check further
        // down.
        if (code == 403) {
            AlarmHandler.handleEvent(code, arg1, arg2);
            return;
        }
        // Order decides ownership: if two handlers both claim a code, only the earlier one
        // receives it, e.g. a code claimed by both BatteryHandler and SensorHandler reaches only
        // BatteryHandler.
        if (DeviceErrorHandler.isSupported(code)) {
            DeviceErrorHandler.handleErrorCode(code, arg1, arg2);
            return;
        }
        if (BatteryHandler.isSupported(code)) {
            BatteryHandler.handleEvent(code, arg1, arg2);
            return;
        }
        if (ConfigHandler.isSupported(code)) {
            ConfigHandler.handleEvent(code, arg1, arg2);
            return;
        }
        if (SensorHandler.isSupported(code)) {
            SensorHandler.handleEvent(code, arg1, arg2);
            return;
        }
        if (StepHandler.isSupported(code)) {
            StepHandler.handleEvent(code, arg1, arg2);
            return;
        }
        if (ReportHandler.isSupported(code)) {
            ReportHandler.handleEvent(code, arg1, arg2);
            return;
        }
        if (ControlEventHandler.isSupported(code)) {
            ControlEventHandler.handleEvent(code, arg1, arg2);
            return;
        }
        if (ControlKeyHandler.isSupported(code)) {
            ControlKeyHandler.handleControl(code, arg1, arg2);
            return;
        }
        if (ActivityHandler.isSupported(code)) {
            ActivityHandler.handleEvent(code, arg1, arg2);
            return;
        }
        if (WeatherHandler.isSupported(code)) {
            WeatherHandler.handleEvent(code, arg1, arg2);
            return;
        }
        if (MessageRouter.isSupported(code)) {
            MessageRouter.handleEvent(code, arg1, arg2);
            return;
        }
        if (AlarmHandler.isSupported(code)) {
            AlarmHandler.handleEvent(code, arg1, arg2);
            return;
        }
        if (CodeHandler.isSupported(code)) {
            CodeHandler.handleEvent(code,arg1,arg2);
            return;
        }
        if (StatusHandler.isSupported(code)) {
            StatusHandler.handleEvent(code,arg1,arg2);
            return;
        }

        if (HeartRateHandler.isSupported(code)) {
            HeartRateHandler.handleEvent(code,arg1,arg2);
            return;
        }
        if(LeadHandler.isSupported(code)){
            LeadHandler.handleEvent(code,arg1,arg2);
            return;
        }
        // Last check in the chain; an event whose code nothing claims has still been broadcast,
        // but no handler sees it.
        if (DeviceParaChangedHandler.isSupported(code)) {
            DeviceParaChangedHandler.handleEvent(code,arg1,arg2);
            return;
        }
    }

    public static void routeData(byte[] data, int type, int size) {
        // Uses the same handler order as routeEvent, but without the device-id and code-403
        // shortcuts, so a type equal to 403 goes through the ordinary chain.
        DataBroadcaster.broadcastBytes(data, type, size);
        if (DeviceErrorHandler.isSupported(type)) {
            DeviceErrorHandler.handleData(type, data, size);
            return;
        }
        if (BatteryHandler.isSupported(type)) {
            BatteryHandler.handleData(type, data, size);
            return;
        }
        if (ConfigHandler.isSupported(type)) {
            ConfigHandler.handleData(type, data, size);
            return;
        }
        if (SensorHandler.isSupported(type)) {
            SensorHandler.handleData(type, data, size);
            return;
        }
        if (StepHandler.isSupported(type)) {
            StepHandler.handleData(type, data, size);
            return;
        }
        if (ReportHandler.isSupported(type)) {
            ReportHandler.handleData(type, data, size);
            return;
        }
        if (ControlEventHandler.isSupported(type)) {
            ControlEventHandler.handleData(type, data, size);
            return;
        }
        if (ControlKeyHandler.isSupported(type)) {
            ControlKeyHandler.handleData(type, data, size);
            return;
        }
        if (ActivityHandler.isSupported(type)) {
            ActivityHandler.handleData(type, data, size);
            return;
        }
        if (WeatherHandler.isSupported(type)) {
            WeatherHandler.handleData(type, data, size);
            return;
        }
        if (MessageRouter.isSupported(type)) {
            MessageRouter.handleData(type, data, size);
            return;
        }
        if (AlarmHandler.isSupported(type)) {
            AlarmHandler.handleData(type, data, size);
            return;
        }
        if (CodeHandler.isSupported(type)) {
            CodeHandler.handleData(type, data, size);
            return;
        }
        if (StatusHandler.isSupported(type)) {
            StatusHandler.handleData(type, data, size);
            return;
        }

        if (HeartRateHandler.isSupported(type)) {
            HeartRateHandler.handleData(type, data, size);
            return;
        }
        if(LeadHandler.isSupported(type)){
            LeadHandler.handleData(type, data, size);
            return;
        }

        // Last check; a payload with an unclaimed type is only broadcast.
        if (DeviceParaChangedHandler.isSupported(type)) {
            DeviceParaChangedHandler.handleData(type, data, size);
            return;
        }


    }

    /**
     * Returns 0 whenever BindManager.bind returns normally, so the return value says nothing about
     * the result of binding.
     */
    public static int bindBytes(byte[] data) {
        BindManager.bind(data);
        return 0;
    }

    public static void postEvent(final int deviceId, final int code, final int arg1, final int arg2) {
        // The final parameters are captured by the anonymous Runnable; this returns at once and
        // routing happens later on the main thread, in the order the posts were made.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Dispatcher.dispatchEvent(deviceId, code, arg1, arg2);
            }
        });
    }

    /**
     * The array is captured by reference, so any change the caller makes to it before the runnable
     * runs is what the broadcaster and handlers will see.
     */
    public static void postData(final byte[] data, final int type, final int size) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Dispatcher.dispatchData(data, type, size);
            }
        });
    }

}
