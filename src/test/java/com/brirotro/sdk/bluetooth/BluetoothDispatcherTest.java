/*
 * Checks that BluetoothDispatcher follows adapter state broadcasts. OFF tells its observers the
 * adapter is down and leaves a BluetoothDisabledMessage in MessageBus. ON tells them it is ready
 * and removes that message, and a second ON in a row is not passed on. Each state change is a real
 * broadcast delivered through the main looper.
 */
package com.brirotro.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.brirotro.sdk.message2.MessageBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDispatcherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Broadcasts are delivered on the main looper. Idling it runs the dispatcher's receiver before
     * the caller asserts.
     */
    private void adapterState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adapterOnAndOffReachEveryListenerAndTheMessageList() {
        List<String> heard = new ArrayList<>();
        BluetoothListener listener = new BluetoothListener() {
            public void onBluetoothReady() {
                heard.add("ready");
            }

            public void onBluetoothDown() {
                heard.add("down");
            }
        };
        BluetoothDispatcher dispatcher = new BluetoothDispatcher(app);
        dispatcher.addObserver(listener);

        adapterState(BluetoothAdapter.STATE_OFF);
        assertFalse(dispatcher.isReady());
        // The check only asks whether some disabled message is on the bus, not how many there are.
        assertTrue(MessageBus.Companion.all().stream().anyMatch(m -> m instanceof BluetoothDisabledMessage));

        adapterState(BluetoothAdapter.STATE_ON);
        // A repeated ON within one power cycle is not passed on.
        adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(dispatcher.isReady());
        // No disabled message remains after ON, so the dispatcher must take it back off the bus
        // rather than only add messages.
        assertFalse(MessageBus.Companion.all().stream().anyMatch(m -> m instanceof BluetoothDisabledMessage));
        // Two ON broadcasts produce one "ready", so the listener hears each change once, in order.
        assertEquals(List.of("down", "ready"), heard);
        dispatcher.release();
    }
}
