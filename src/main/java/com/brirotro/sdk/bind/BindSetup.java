package com.brirotro.sdk.bind;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brirotro.sdk.connect.ConnectStateHelper;

/**
 * Joins the bound watch to the application: when the phone's Bluetooth comes on, the bound watch
 * is connected again (ConnectStateHelper.onPhoneBlueToothSwitchOpen).
 */
public class BindSetup {

    public static BroadcastReceiver bluetoothReceiver;

    /** Registers the Bluetooth switch receiver on the application, once. */
    public static void attach(Application application) {
        if (bluetoothReceiver != null) {
            return;
        }
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    ConnectStateHelper.getInstance().onPhoneBlueToothSwitchOpen();
                }
            }
        };
        application.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** Attaches the application and connects the bound watch, if one is bound. */
    public static void setup(Application application) {
        attach(application);
        if (BindManager.isBound()) {
            BindManager.startAutoConnect();
        }
    }
}
