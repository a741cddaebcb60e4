/*
 * Drives the Bluetooth handler with adapter state broadcasts and records the listener calls it
 * makes. It reports ready once per power cycle even when STATE_ON repeats, and a single down
 * across TURNING_OFF and OFF. After unregister it reports nothing.
 */
package com.dorsaza.app.digistatgateway.manager.bluetooth;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.brirotro.sdk.bluetooth.BluetoothListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerTest {

    /**
     * Sends the broadcast and idles the main looper so the handler's receiver has run before the
     * next state arrives.
     */
    private static void adapterState(Context ctx, int state) {
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reportsReadyOncePerPowerCycleAndDownWhenTheAdapterTurnsOff() {
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        BluetoothHandler handler = new BluetoothHandler(ctx, new BluetoothListener() {
            public void onBluetoothReady() { events.add("ready"); }
            public void onBluetoothDown() { events.add("down"); }
        });

        adapterState(ctx, BluetoothAdapter.STATE_ON);
        adapterState(ctx, BluetoothAdapter.STATE_ON);
        adapterState(ctx, BluetoothAdapter.STATE_TURNING_OFF);
        adapterState(ctx, BluetoothAdapter.STATE_OFF);
        adapterState(ctx, BluetoothAdapter.STATE_ON);
        // Trace: ON gives ready, the repeated ON gives nothing, TURNING_OFF and OFF together give
        // one down, and the final ON gives ready again.
        assertEquals(List.of("ready", "down", "ready"), events);

        handler.unregister();
        adapterState(ctx, BluetoothAdapter.STATE_OFF);
        // Still three events: after unregister, the OFF broadcast reaches no receiver.
        assertEquals(3, events.size());
    }
}
