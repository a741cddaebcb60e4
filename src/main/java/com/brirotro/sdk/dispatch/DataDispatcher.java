/*
 * Each DataReceiveListener callback wraps a loop over the callbackList of AbsPoster in a Runnable
 * and hands it to dispatch, which either runs it at once or posts it to target. Because the loop
 * sits inside the Runnable, a posted event reads the listener list when it runs, not when it was
 * raised.
 */
package com.brirotro.sdk.dispatch;

import android.os.Handler;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.ble.poster.AbsPoster;
import com.brirotro.sdk.model.Device;

import java.util.Map;

/**
 * Hands a device's data and status to every registered listener: on the calling thread when sync,
 * else posted to the handler set (the main thread by default).
 */
public class DataDispatcher extends AbsPoster<DataReceiveListener> implements DataReceiveListener {

    /**
     * Starts as the base class's handler; setHandler affects only later posts.
     */
    private Handler target = handler;
    /**
     * False by default, so events are posted unless setSync(true) is called.
     */
    private boolean sync;

    public void setHandler(Handler handler) {
        this.target = handler;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    private void dispatch(Runnable event) {
        if (sync) {
            // Listeners run on whatever thread raised the event, before this call returns.
            event.run();
        } else {
            target.post(event);
        }
    }

    @Override
    public void onReceiveData(Device device, Map<String, Object> result) {
        dispatch(() -> {
            for (DataReceiveListener listener : callbackList) {
                listener.onReceiveData(device, result);
            }
        });
    }

    @Override
    public void onDeviceInfoUpdate(Device device, Map<String, Object> info) {
        dispatch(() -> {
            for (DataReceiveListener listener : callbackList) {
                listener.onDeviceInfoUpdate(device, info);
            }
        });
    }

    @Override
    public void onFlashUploadFinish(Device device) {
        dispatch(() -> {
            for (DataReceiveListener listener : callbackList) {
                listener.onFlashUploadFinish(device);
            }
        });
    }

    @Override
    public void onFlashStatusChange(Device device, int status) {
        dispatch(() -> {
            for (DataReceiveListener listener : callbackList) {
                listener.onFlashStatusChange(device, status);
            }
        });
    }

    @Override
    public void onLeadStatusChange(Device device, boolean leadOn) {
        dispatch(() -> {
            for (DataReceiveListener listener : callbackList) {
                listener.onLeadStatusChange(device, leadOn);
            }
        });
    }

    @Override
    public void onBatteryChange(Device device, Map<String, Object> battery) {
        dispatch(() -> {
            for (DataReceiveListener listener : callbackList) {
                listener.onBatteryChange(device, battery);
            }
        });
    }
}
