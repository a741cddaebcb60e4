/*
 * Checks FrameCrypto's serial-keyed frame encryption. A 20-byte frame has its first 16 bytes
 * encrypted and its last 4 left plain, and decrypting with the same serial and hardware string
 * restores the frame. buildKey is expected to make a 16-byte key: up to 14 bytes of serial,
 * zero-padded, followed by 2 bytes of hardware string.
 */
package com.brirotro.sdk.frame2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import org.junit.Test;

public class FrameCryptoTest {
  /**
   * Sixteen bytes for the encrypted block, followed by the 4 bytes of "TAIL" that must stay
   * readable.
   */
  private static final byte[] FRAME = "0123456789abcdefTAIL".getBytes();

  @Test
  public void frameEncryptedWithTheSerialDecryptsBackAndKeepsItsTailPlain() {
    byte[] encrypted = FrameCrypto.encryptWithSn(FRAME, "VV330123456789", "12");
    assertFalse(Arrays.equals(Arrays.copyOf(FRAME, 16), Arrays.copyOf(encrypted, 16)));
    assertArrayEquals("TAIL".getBytes(), Arrays.copyOfRange(encrypted, 16, 20));
    assertArrayEquals(FRAME, FrameCrypto.decryptWithSn(encrypted, "VV330123456789", "12"));
  }

  @Test
  public void keyPadsAShortSerialWithZerosAndTakesHardwareZeroAsTwoDigits() {
    // "SN123" with "0" is expected to give S, N, 1, 2, 3, then nine zero bytes, then '0' and '0',
    // so a one-digit hardware string is padded to two digits.
    byte[] key = FrameCrypto.buildKey("SN123", "0");
    byte[] expected = new byte[16];
    System.arraycopy("SN123".getBytes(), 0, expected, 0, 5);
    expected[14] = '0';
    expected[15] = '0';
    assertArrayEquals(expected, key);
    // A 16-character serial is cut to its first 14 bytes before "12", and a three-digit hardware
    // string is rejected with a RuntimeException.
    assertArrayEquals("ABCDEFGHIJKLMN12".getBytes(), FrameCrypto.buildKey("ABCDEFGHIJKLMNOP", "12"));
    assertThrows(RuntimeException.class, () -> FrameCrypto.buildKey("SN123", "123"));
  }
}
