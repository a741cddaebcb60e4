/*
 * Receiver for Bluetooth pairing-request broadcasts that takes the requesting device out of the
 * intent and hands it to every live PairingListener. Observers are held weakly, and cleared ones
 * are removed once the loop is done. An exception from one observer is logged without stopping the
 * rest.
 */
package com.brirotro.sdk.broadcast;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dorsaza.app.digistatgateway.receiver.IntentReceiver;
import com.brirotro.sdk.core3.WeakObserverSet;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.util5.EqualityWeakReference;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PairingRequestReceiver extends IntentReceiver<PairingListener> {
    @NotNull
    public final String action = BluetoothDevice.ACTION_PAIRING_REQUEST;

    public PairingRequestReceiver() {
    }

    @Override
    @NotNull
    public String getAction() {
        return action;
    }

    @Override
    public void onIntentReceived(@Nullable Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            // getParcelableExtra returns null when the extra is absent. The check below then skips
            // the dispatch entirely, so listeners only receive a non-null device.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                List<EqualityWeakReference<PairingListener>> toRemove = new ArrayList<EqualityWeakReference<PairingListener>>();

                for (EqualityWeakReference<PairingListener> ob : getObservers()) {
                    final PairingListener item = ob.get();
                    try {
                        if (item != null) {
                            item.onPairingRequest(device);
                        } else {
                            toRemove.add(ob);
                        }
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(WeakObserverSet.Companion.getTAG(), e, "error while dispatching event");
                    }
                }
                // Removal of cleared references waits until after iteration so the loop does not
                // change the collection it walks.
                getObservers().removeAll(toRemove);
            }
        }
    }
}
