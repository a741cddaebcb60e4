/*
 * Registers a JLinkManager as the receiver for Bluetooth adapter state changes and checks that one
 * broadcast reaches both the listener passed to its constructor and an observer added through the
 * static addStateObserver, with the constructor's listener called first.
 */
package com.pridevan.plugin.ble.link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JLinkManagerTest {

  @Test
  public void bluetoothStateChangesReachTheListenerAndTheObservers() {
    Application app = RuntimeEnvironment.getApplication();
    List<String> states = new ArrayList<>();
    // The observer is added through a static method, so it is not bound to the receiver instance
    // registered below.
    JLinkManager.addStateObserver(state -> states.add("observer " + state));
    app.registerReceiver(new JLinkManager(state -> states.add("listener " + state)),
        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    // Robolectric queues the broadcast on the main looper, and idling it delivers the intent
    // before the assertion runs.
    shadowOf(Looper.getMainLooper()).idle();
    // The expected list fixes the order: the receiver's own listener sees STATE_OFF before the
    // static observers do.
    assertEquals(List.of("listener " + BluetoothAdapter.STATE_OFF, "observer " + BluetoothAdapter.STATE_OFF), states);
  }
}
