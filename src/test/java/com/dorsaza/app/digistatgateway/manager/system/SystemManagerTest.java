/*
 * Drives a SystemManager through broadcasts under Robolectric. A battery-changed intent should
 * raise a BatteryMessage on the MessageBus once the level falls below the alarm level stored in
 * preferences. A "gatewaycall" broadcast should start an ACTION_CALL activity for the stored
 * emergency number. Each test writes its preference before the manager is built and started, and
 * calls release() in a finally block so its receivers are unregistered even when an assertion
 * fails.
 */
package com.dorsaza.app.digistatgateway.manager.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.brirotro.sdk.alert.BatteryMessage;
import com.brirotro.sdk.message2.MessageBus;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The scale of 100 makes the level equal to the percentage, so 18 means 18 %. Idling the main
     * looper delivers the broadcast to the registered receivers before the caller asserts.
     */
    private void battery(int level) {
        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean lowBatteryShown() {
        // Scans every message on the bus and is true as soon as any one is a BatteryMessage,
        // whatever its text.
        return MessageBus.Companion.all().stream().anyMatch(message -> message instanceof BatteryMessage);
    }

    @Test
    public void gatewayBatteryBelowTheServersAlarmLevelShowsTheLowBatteryMessage() {
        // The bus is static state shared by all tests, so it is emptied first to keep earlier
        // messages out of the check.
        MessageBus.Companion.clear();
        new PreferenceStore(ctx).writeInt("GatewayBatteryAlarmLevel", 20);
        SystemManager system = new SystemManager(ctx);
        system.start();
        try {
            // 50 is above the alarm level of 20, so no message appears; 18 is below it, so one
            // must appear.
            battery(50);
            assertFalse(lowBatteryShown());
            battery(18);
            assertTrue(lowBatteryShown());
            // The manager reports the level it took from the preference written above.
            assertEquals(20, system.getBatteryAlarmLevel());
        } finally {
            system.release();
            MessageBus.Companion.clear();
        }
    }

    @Test
    public void aGatewayCallBroadcastCallsTheEmergencyNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        new PreferenceStore(ctx).writeString("EmergencyNumber", "112");
        SystemManager system = new SystemManager(ctx);
        system.start();
        try {
            ctx.sendBroadcast(new Intent("gatewaycall"));
            shadowOf(Looper.getMainLooper()).idle();
            Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:112", call.getDataString());
        } finally {
            system.release();
        }
    }
}
