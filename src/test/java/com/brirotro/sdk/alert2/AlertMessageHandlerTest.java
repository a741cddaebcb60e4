/*
 * A Robolectric test for AlertMessageHandler that follows the LED colour through the broadcasts
 * AlertLedController sends. lastLedColour() drains the main looper and reads the colour from the
 * last broadcast. The test checks that a low battery message turns the LED red and that a full,
 * charging battery turns it off.
 */
package com.brirotro.sdk.alert2;

import com.brirotro.sdk.message2.MessageBus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.brirotro.sdk.alert.BatteryMessage;
import com.brirotro.sdk.alert3.AlertLedController;
import com.brirotro.sdk.broadcast.DeviceState;
import com.dorsaza.app.digistatgateway.message.Message;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertMessageHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static DeviceState battery(int level, boolean charging) {
        DeviceState state = new DeviceState();
        state.setValid(true);
        state.setLevel(level);
        state.setCharging(charging);
        return state;
    }

    /** The colour of the last LED configuration sent to the handset platform. */
    private int lastLedColour() {
        // LED updates are posted, so the looper is idled before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts, and its first extra is taken as the bundle holding the
        // configuration.
        Bundle extras = sent.get(sent.size() - 1).getExtras();
        Bundle configuration = extras.getBundle(extras.keySet().iterator().next());
        for (String key : configuration.keySet()) {
            // The first non-zero int whose key ends in rgb is taken as the colour; when none is
            // set the result is 0, which reads as off.
            if (configuration.get(key) instanceof Integer && configuration.getInt(key) != 0 && key.toLowerCase().endsWith("rgb")) {
                return configuration.getInt(key);
            }
        }
        return 0;
    }

    @Test
    public void aLowBatteryMessageTurnsTheLedRedAndAFullBatteryTurnsItOff() {
        // The bus is process-wide: messages left by earlier tests would light the LED.
        MessageBus.Companion.clear();
        AlertMessageHandler handler = new AlertMessageHandler(new AlertLedController(app));
        // Right after construction nothing should be lit.
        assertEquals(0, lastLedColour());

        // Level 15 with 20 passed in is expected to give high severity.
        BatteryMessage low = new BatteryMessage(battery(15, false), 20, "battery low");
        assertEquals(Message.Severity.MESSAGE_SEVERITY_HIGH, low.getSeverity());
        handler.onMessageAdded(low);
        // A high-severity battery message turns the LED red, 0xFF0000.
        assertEquals(0xFF0000, lastLedColour());

        // A full battery on charge clears the alert, and the LED goes back to 0.
        handler.onState(battery(100, true));
        assertEquals(0, lastLedColour());
    }
}
