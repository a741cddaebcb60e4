/*
 * Checks that A3Parser turns raw packets into calls on a GeminiControl, which here only records
 * each call as a string in calls. Packets starting 0xA0 alternate between forwarded and ignored,
 * while the 4-byte 0x1E packet and the empty array produce no call at all.
 */
package com.brirotro.sdk.device2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class A3ParserTest {
  private final List<String> calls = new ArrayList<>();

  private final GeminiControl control = new GeminiControl() {
    @Override public void setPassword(List<Byte> psw) { calls.add("password " + psw); }
    @Override public void configure() { calls.add("configure"); }
    @Override public void stopMeasure(int systolic, int diastolic, int heartRate) {
      calls.add("measure " + systolic + "/" + diastolic + " " + heartRate);
    }
  };

  private static byte[] bytes(int... values) {
    byte[] out = new byte[values.length];
    for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
    return out;
  }

  @Test
  public void everySecondPasswordPacketAndShortMeasurementsAreDropped() {
    A3Parser parser = new A3Parser(control);
    parser.parse(bytes(0xA0, 1, 2, 3, 4));
    parser.parse(bytes(0xA0, 5, 6, 7, 8));
    parser.parse(bytes(0xA0, 9, 9, 9, 9));
    parser.parse(bytes(0x1E, 120, 0, 80));
    parser.parse(new byte[0]);
    // The second password packet, 5 6 7 8, is absent, and no measure entry appears.
    assertEquals(Arrays.asList("password [1, 2, 3, 4]", "password [9, 9, 9, 9]"), calls);
  }
}
