/*
 * Checks that a value listener added on one PreferenceStore instance is told of a write made
 * through the store of a PreferenceManager, and that a fresh store reads that value back. It also
 * checks that setDeviceSerial makes the serial visible through the static
 * PreferenceStore.getSerial() and through the manager.
 */
package com.dorsaza.app.digistatgateway.preference;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void aListenerHearsWritesMadeThroughAnotherInstanceAndTheManagerCachesTheSerial() {
        Context ctx = RuntimeEnvironment.getApplication();
        List<Object> heard = new ArrayList<>();
        com.brirotro.sdk.prefs.ValueListener listener = (key, value) -> heard.add(key + "=" + value);
        new PreferenceStore(ctx).addListener("ServerHost", listener);

        PreferenceManager manager = new PreferenceManager(ctx);
        manager.getStore().writeString("ServerHost", "127.0.0.1");
        manager.setDeviceSerial("GW-1");

        // Exactly one notification, formatted as key=value by the listener; the serial write is
        // not reported to this ServerHost listener.
        assertEquals(List.of("ServerHost=127.0.0.1"), heard);
        assertEquals("127.0.0.1", new PreferenceStore(ctx).readString("ServerHost", ""));
        assertEquals("GW-1", PreferenceStore.getSerial());
        assertEquals("GW-1", manager.getDeviceSerial());
    }
}
