package com.pridevan.plugin.ble.link;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brirotro.sdk.ble4.BroadcastDispatcher;
import com.brirotro.sdk.ble4.StateCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link layer's broadcast receiver (Bluetooth state, ACL links, screen on/off). Each broadcast
 * is handled on the main thread by a {@link BroadcastDispatcher}; a Bluetooth state change goes
 * to this receiver's listener and to every observer added with {@link #addStateObserver}.
 */
public class JLinkManager extends BroadcastReceiver {

    private static final String TAG = "JLinkManager";
    private static final List<StateCallback> OBSERVERS = new CopyOnWriteArrayList<>();

    private final StateCallback listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public JLinkManager(StateCallback listener) {
        this.listener = listener;
    }

    /** Adds an observer of every Bluetooth adapter state change. */
    public static void addStateObserver(StateCallback observer) {
        if (!OBSERVERS.contains(observer)) {
            OBSERVERS.add(observer);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handler.post(new BroadcastDispatcher(this, intent.getAction(), context, intent));
    }

    public static void onScreenStateChanged(JLinkManager link, Context context, String action) {
        Log.d(TAG, "screen " + (Intent.ACTION_SCREEN_ON.equalsIgnoreCase(action) ? "on" : "off"));
    }

    public void onBluetoothStateChanged(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (listener != null) {
            listener.onStateChanged(state);
        }
        for (StateCallback observer : OBSERVERS) {
            observer.onStateChanged(state);
        }
    }

    public void onReceiveBroadcast(Context context, Intent intent) {
        Log.d(TAG, "link " + intent.getAction());
    }
}
