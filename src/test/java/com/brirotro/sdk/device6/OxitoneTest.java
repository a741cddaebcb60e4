/*
 * Pushes framed notification bytes into BrirotroDevice's private GattCallback, reached by
 * reflection, and checks the vitals it publishes. One status packet is split across two
 * notifications to show that frames are reassembled, and a later single notification carries
 * leading noise, a configuration packet and the status packet again, after which the respiration
 * rate appears.
 */
package com.brirotro.sdk.device6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import java.lang.reflect.Field;
import java.util.Arrays;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OxitoneTest {
  /**
   * Frames a payload behind a six-byte header: 0xFB 0xFA, the total length in byte 2, the command
   * in byte 4, bytes 3 and 5 zero; a 37-byte status gives length 43.
   */
  private static byte[] packet(int command, byte[] payload) {
    byte[] out = new byte[6 + payload.length];
    out[0] = (byte) 0xFB;
    out[1] = (byte) 0xFA;
    out[2] = (byte) out.length;
    out[4] = (byte) command;
    System.arraycopy(payload, 0, out, 6, payload.length);
    return out;
  }

  private static byte[] status() {
    byte[] s = new byte[37];
    s[0] = 72;   // heart rate
    s[1] = 97;   // SpO2
    s[6] = 100;  // steps
    s[30] = 36;  // skin temperature, whole degrees
    s[31] = 50;  // and hundredths
    s[32] = 45;  // HRV
    s[34] = 2;   // awake state + 1
    s[35] = 3;   // activity
    s[36] = 16;  // respiration rate
    return s;
  }

  @Test
  public void notifiedPacketsBecomeTheWristOximetersVitals() throws Exception {
    BrirotroDevice dev = new BrirotroDevice(RuntimeEnvironment.getApplication(), new ScanResult(
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:50"), null, -40, 0L));
    // The field is looked up by name, so renaming gattCallback in BrirotroDevice breaks this test.
    Field field = BrirotroDevice.class.getDeclaredField("gattCallback");
    field.setAccessible(true);
    GattCallback callbacks = (GattCallback) field.get(dev);

    byte[] first = packet(0x01, status());
    callbacks.onDataReceived(null, Arrays.copyOfRange(first, 0, 20));
    callbacks.onDataReceived(null, Arrays.copyOfRange(first, 20, first.length));
    assertEquals(72, dev.getParams().get(ParamName.HR).getValue());
    assertEquals(97, dev.getParams().get(ParamName.SPO2).getValue());
    // Whole degrees 36 plus 50 hundredths gives 36.5.
    assertEquals(36.5f, (Float) dev.getParams().get(ParamName.SKIN_TEMP).getValue(), 0.01f);
    assertEquals(45, dev.getParams().get(ParamName.HRV).getValue());
    assertEquals(100, dev.getParams().get(ParamName.STEPS).getValue());
    // The raw awake byte 2 is reported as 1.
    assertEquals(1, dev.getParams().get(ParamName.AWAKE).getValue());
    assertEquals(3, dev.getParams().get(ParamName.ACTIVITY).getValue());
    // Respiration rate is only reported from firmware 4.6 on.
    assertNull(dev.getParams().get(ParamName.RR));

    byte[] config = packet(0x06, new byte[] {(byte) 0xF4, 0x01, 6, 4});
    byte[] stream = new byte[3 + config.length + first.length];
    stream[0] = 0x11;  // noise before the first header is skipped
    // This 0xFB is followed by 0x00 rather than 0xFA, so it starts no header and must be skipped
    // as well.
    stream[1] = (byte) 0xFB;
    stream[2] = 0x00;
    System.arraycopy(config, 0, stream, 3, config.length);
    System.arraycopy(first, 0, stream, 3 + config.length, first.length);
    callbacks.onDataReceived(null, stream);
    assertEquals(16, dev.getParams().get(ParamName.RR).getValue());
  }
}
