/*
 * Feeds managed app restrictions to the enterprise manager and checks what it writes to the stored
 * settings. The host and port become the server address, enterprise mode turns on, and the
 * connection-change listener is told. Each later change arrives as the platform's
 * restrictions-changed broadcast, and the main looper is idled afterwards so the receiver has run.
 * An unchanged configuration fires no event and a new port fires exactly one. An empty bundle
 * switches enterprise mode off while keeping the stored address.
 */
package com.dorsaza.app.digistatgateway.manager.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.brirotro.sdk.event.EventListener;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Sets what RestrictionsManager returns as the app's managed configuration on its next read.
     */
    private void restrict(Bundle bundle) {
        shadowOf((RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(bundle);
    }

    @Test
    public void managedServerAddressGoesToTheSettingsAndRestartsTheConnectionOnceAChange() {
        Bundle managed = new Bundle();
        managed.putString(EnterpriseManager.HOST, "gateway.hospital.example");
        managed.putInt(EnterpriseManager.PORT, 56002);
        restrict(managed);
        List<String> events = new ArrayList<>();
        EventListener listener = events::add;
        EnterpriseManager manager = new EnterpriseManager(ctx);
        // Registered before start, so the events from the first read are counted.
        manager.addListener(EnterpriseManager.CONNECTION_CHANGE, listener);
        PreferenceStore prefs = new PreferenceStore(ctx);

        manager.start();
        assertEquals("gateway.hospital.example", prefs.readString("ServerHost", ""));
        assertEquals(56002, prefs.readInt("ServerPort", -1));
        assertTrue(prefs.readBool("EnterpriseMode", false));
        // A baseline only; the test requires that start fired at least one event, not any
        // particular number.
        int afterStart = events.size();
        assertTrue(afterStart > 0);

        // the same configuration broadcast again changes nothing; a new port is applied
        ctx.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(afterStart, events.size());
        // The same bundle is changed and set again, so only the port differs, 56002 becoming
        // 56003.
        managed.putInt(EnterpriseManager.PORT, 56003);
        restrict(managed);
        ctx.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(56003, prefs.readInt("ServerPort", -1));
        // Exactly one more event for one changed value.
        assertEquals(afterStart + 1, events.size());

        // no managed configuration: enterprise mode off, the address kept
        restrict(new Bundle());
        ctx.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.readBool("EnterpriseMode", true));
        assertEquals("gateway.hospital.example", prefs.readString("ServerHost", ""));
        manager.release();
    }
}
