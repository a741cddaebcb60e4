/*
 * Checks that AlertIndicator's LED calls go out as broadcasts addressed to the extensions package,
 * each carrying a configuration bundle that LedConfiguration reads back. Setting a red LED with
 * 500 ms on and 250 ms off sends the first intent; turning the LED off sends a second whose colour
 * reads as NOT_USED.
 */
package com.ralvenex.myco.alertindicator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertIndicatorTest {

  @Test
  public void theLedIsSetAndTurnedOffThroughTheExtensionsPackage() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).clearBroadcastIntents(); // the app's start asks for the device serial
    // Built from the application context; each call below sends one broadcast, in call order.
    AlertIndicator led = AlertIndicator.createInstance(app);
    led.setSingleColorLed(AscomLedColors.RED, 500, 250);
    led.turnOffLed();

    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // The intent names LedConfiguration.PACKAGE_NAME as its package, which limits delivery to that
    // app.
    assertEquals(LedConfiguration.PACKAGE_NAME, sent.get(0).getPackage());
    LedConfiguration blinking = new LedConfiguration(
        sent.get(0).getBundleExtra(LedConfiguration.ConfigurationKeys.KEY_LED_CONFIGURATION));
    assertEquals(AscomLedColors.RED, blinking.getConfiguredRgb());
    assertEquals(500, blinking.getConfiguredOnPeriodMs());
    assertEquals(250, blinking.getConfiguredOffPeriodMs());
    // Turning the LED off also goes out as a configuration bundle under the same key.
    Bundle off = sent.get(1).getBundleExtra(LedConfiguration.ConfigurationKeys.KEY_LED_CONFIGURATION);
    assertEquals(LedConfiguration.NOT_USED, new LedConfiguration(off).getConfiguredRgb());
  }
}
