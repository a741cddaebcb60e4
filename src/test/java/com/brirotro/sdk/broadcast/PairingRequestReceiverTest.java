/*
 * Checks that PairingRequestReceiver, once registered on the application, passes each
 * ACTION_PAIRING_REQUEST broadcast that carries a device to its observers. A broadcast without a
 * device is dropped, and after unregister nothing reaches the observers. The observer is added
 * before registering here.
 */
package com.brirotro.sdk.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairingRequestReceiverTest {

    @Test
    public void aPairingRequestBroadcastReachesTheRegisteredListener() {
        Application app = RuntimeEnvironment.getApplication();
        List<BluetoothDevice> asked = new ArrayList<>();
        // PairingListener receives the device, so a reference to add records each device handed
        // on.
        PairingListener listener = asked::add;
        PairingRequestReceiver receiver = new PairingRequestReceiver();
        receiver.addObserver(listener);
        receiver.register(app);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // A request without a device is not passed on.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST));
        // Both broadcasts stay queued until the main looper idles, which delivers them in order.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first broadcast's device arrives, and only once.
        assertEquals(List.of(device), asked);

        receiver.unregister(app);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one entry: after unregister the third broadcast reaches no observer.
        assertEquals(1, asked.size());
    }
}
