/*
 * Handles adapter on/off broadcasts. Each state change is logged, posted on the event bus as a
 * BluetoothStateEvent, and then handed with the same intent to at most one delegate receiver. The
 * delegate is set by register and cleared by unregister.
 */
package com.brirotro.sdk.common.ble.connect.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brirotro.sdk.common.ble.connect.event.BluetoothStateEvent;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import com.brirotro.sdk.common.utils.EventBusHelper;

public class BluetoothStateReceiver extends BroadcastReceiver {
    public static final String TAG = "BluetoothStateReceiver";

    public BroadcastReceiver delegate;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no action, or with any other action, are ignored completely: nothing is
        // logged, posted or delegated.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra reads as 0. That matches none of the cases, so nothing is
                // logged, but an event carrying 0 is still posted and delegated.
                int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,0);
                switch (status) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BluetoothLog.i(TAG + " status change: STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        BluetoothLog.i(TAG + " status change: STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BluetoothLog.i(TAG + " status change: STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        BluetoothLog.i(TAG + " status change: STATE_OFF");
                        break;
                }

                EventBusHelper.getDefault().post(new BluetoothStateEvent(status));

                // Reading the field into a local once means that an unregister between the null
                // check and the call cannot lead to a call on null.
                BroadcastReceiver delegate = this.delegate;
                if (delegate != null) {
                    delegate.onReceive(context, intent);
                }
            }
        }
    }

    /**
     * Only one delegate is kept; a second register replaces the first.
     */
    public void register(BroadcastReceiver receiver) {
        this.delegate = receiver;
    }

    public void unregister() {
        this.delegate = null;
    }
}
