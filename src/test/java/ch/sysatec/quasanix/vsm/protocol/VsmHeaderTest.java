/*
 * A Robolectric test that maps raw header bytes to VsmHeader's endpoint and message type enums,
 * including bytes they do not know.
 */
package ch.sysatec.quasanix.vsm.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VsmHeaderTest {

  @Test
  public void headerBytesFromTheWireMapToTheirEndpointAndType() {
    assertEquals(VsmHeader.Endpoint.BROADCAST, VsmHeader.Endpoint.fromByte((byte) 0xff));
    // Unknown bytes map to UNKNOWN or INVALID instead of throwing, so a decoder can reject the
    // frame itself.
    assertEquals(VsmHeader.Endpoint.UNKNOWN, VsmHeader.Endpoint.fromByte((byte) 0x42));
    assertEquals(VsmHeader.MessageType.STREAM, VsmHeader.MessageType.fromByte((byte) 0x05));
    assertEquals(VsmHeader.MessageType.INVALID, VsmHeader.MessageType.fromByte((byte) 0x07));
  }
}
