/*
 * Runs on another thread as a Runnable and sends one received broadcast to the matching
 * JLinkManager handler. The action, context and intent are captured at construction.
 */
package com.brirotro.sdk.ble4;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.pridevan.plugin.ble.link.JLinkManager;

public class BroadcastDispatcher implements Runnable{

    public final JLinkManager link;

    public final String action;
    public final Context context;
    public final Intent intent;

    public BroadcastDispatcher(JLinkManager owner,String action, Context context, Intent intent) {
        this.link = owner;
        this.action = action;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Matching ignores case. Screen on and off go to a static handler that takes the manager
        // as an argument. Adapter state changes go to onBluetoothStateChanged, and any other
        // action goes to onReceiveBroadcast.
        if (Intent.ACTION_SCREEN_ON.equalsIgnoreCase(action) || Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(action)) {
            JLinkManager.onScreenStateChanged(link,context,action);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            link.onBluetoothStateChanged(context,intent);
        } else {
            link.onReceiveBroadcast(context,intent);
        }
    }
}
