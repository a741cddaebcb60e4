/*
 * Feeds battery-changed broadcasts to a BatteryReceiver and records what its SensorRegistry
 * listener receives, as the level plus a "+" while charging. The test checks that raw levels are
 * converted to percent, that a broadcast repeating the previous state is not passed on, and that
 * stop() ends delivery.
 */
package com.dorsaza.app.digistatgateway.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BatteryReceiverTest {

    /**
     * A scale of 200 makes the percentage half the raw level: 100 gives 50 and 60 gives 30. A
     * plugged value of 0 means running on battery.
     */
    private static void battery(Context ctx, int level, int plugged) {
        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void passesEachChangeOfTheGatewayBatteryInPercentToTheRegistryListeners() {
        Context ctx = RuntimeEnvironment.getApplication();
        SensorRegistry registry = new SensorRegistry();
        List<String> readings = new ArrayList<>();
        registry.attach(state -> readings.add(state.getLevel() + (state.isCharging() ? "+" : "")));
        BatteryReceiver receiver = new BatteryReceiver(registry);
        receiver.start(ctx);

        battery(ctx, 100, 0);
        battery(ctx, 100, 0);
        battery(ctx, 100, BatteryManager.BATTERY_PLUGGED_USB);
        battery(ctx, 60, BatteryManager.BATTERY_PLUGGED_USB);
        // The second unplugged broadcast of 100 repeats the first, so only three readings arrive:
        // 50, then 50 charging once USB is plugged, then 30 charging.
        assertEquals(List.of("50", "50+", "30+"), readings);

        receiver.stop(ctx);
        // After stop, a broadcast of 20 adds no reading.
        battery(ctx, 20, 0);
        assertEquals(3, readings.size());
    }
}
