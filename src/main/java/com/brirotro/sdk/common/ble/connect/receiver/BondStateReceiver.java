/*
 * Turns bonding broadcasts into event-bus posts. A bond-state change posts a BondEvent carrying
 * the whole intent. A pairing request posts an empty PairRequestEvent.
 */
package com.brirotro.sdk.common.ble.connect.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brirotro.sdk.common.ble.connect.event.BondEvent;
import com.brirotro.sdk.common.ble.connect.event.PairRequestEvent;
import com.brirotro.sdk.common.ble.connect.event.base.Event;
import com.brirotro.sdk.common.utils.EventBusHelper;

public class BondStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            // The outer test ignores case, but the inner branches use exact equals. An action
            // differing only in case passes here and then posts nothing.
            if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED) ||
                    intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    Event event = new BondEvent();
                    // Subscribers get the device and the bond states by reading this intent back
                    // with getData("intent").
                    event.addData("intent", intent);
                    EventBusHelper.getDefault().post(event);
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    PairRequestEvent event = new PairRequestEvent();
                    EventBusHelper.getDefault().post(event);
                }

            }
        }
    }
}
