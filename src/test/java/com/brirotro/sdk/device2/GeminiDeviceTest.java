/*
 * Exercises GeminiDevice under Robolectric: a 12-byte 0x1E packet fed to its receive buffer
 * becomes blood-pressure and heart-rate parameters, and the companion's verifyPassword is checked
 * against the serial stored in PreferenceStore.
 */
package com.brirotro.sdk.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeminiDeviceTest {
  @Test
  public void measurementPacketBecomesPressureAndHeartRate() {
    GeminiDevice dev = new GeminiDevice(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:10", 0, "A3");
    // The serial is the MAC address with its colons removed.
    assertEquals("AABBCCDDEE10", dev.getSerial());
    // Byte 1 carries systolic 120, byte 3 diastolic 80 and byte 11 heart rate 65, as the
    // assertions below read them.
    byte[] packet = {0x1E, 120, 0, 80, 0, 0, 0, 0, 0, 0, 0, 65};
    dev.getReceiveBuffer().parse(packet);
    assertEquals(120, dev.getParams().get(ParamName.BP_SYSTOLIC).getValue());
    assertEquals(80, dev.getParams().get(ParamName.BP_DIASTOLIC).getValue());
    assertEquals(65, dev.getParams().get(ParamName.HR).getValue());
  }

  @Test
  public void accountMatchesTheHashOfTheGatewayIdThatIsSentAsIdentifier() {
    PreferenceStore.setSerial("GW123");
    // md5("GW123") starts with "771e": the account carries those characters as hex bytes.
    assertTrue(GeminiDevice.Companion.verifyPassword("37373165"));
    // Changing only the final byte makes the check fail.
    assertFalse(GeminiDevice.Companion.verifyPassword("37373166"));
  }
}
