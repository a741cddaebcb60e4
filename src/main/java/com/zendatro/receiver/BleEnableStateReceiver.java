/*
 * Converts Bluetooth adapter state-change broadcasts into four abstract hooks, one per on, off,
 * turning-on and turning-off state. Each recognised state is logged and then passed to its hook.
 * Subclasses implement the hooks and register the receiver with the filter returned by
 * getStateFilter().
 */
package com.zendatro.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brirotro.sdk.util2.DebugLog;

public abstract class BleEnableStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, which matches no case and is ignored.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                DebugLog.logWithClass(getClass(), "STATE_OFF");
                onBleOff();
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                DebugLog.logWithClass(getClass(), "STATE_TURNING_OFF");
                onBleTurningOff();
                break;
            case BluetoothAdapter.STATE_ON:
                DebugLog.logWithClass(getClass(), "STATE_ON");
                onBleOn();
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                DebugLog.logWithClass(getClass(), "STATE_TURNING_ON");
                onBleTurningOn();
                break;
            // Any state other than the four handled here triggers no hook and no log.
            default:
                break;
        }
    }

    public abstract void onBleTurningOn();

    public abstract void onBleOn();

    public abstract void onBleTurningOff();

    public abstract void onBleOff();

    public IntentFilter getStateFilter() {
        // Each call returns a new filter for the adapter's state-changed action.
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
}
