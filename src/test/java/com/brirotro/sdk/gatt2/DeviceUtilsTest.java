/*
 * Checks DeviceUtils.parseLocalName on raw advertising data, which is a sequence of records that
 * each start with a length byte.
 */
package com.brirotro.sdk.gatt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

  @Test
  public void localNameIsReadFromTheNameRecordsOfTheAdvertisingData() {
    // Each length byte counts the type byte plus the data that follow, so 0x05 covers 0x09 and
    // "HC02". The trailing zero bytes are zero-length records.
    byte[] adv = {
        0x02, 0x01, 0x06,                       // flags
        0x05, 0x09, 'H', 'C', '0', '2',         // complete local name
        0x03, 0x03, 0x0A, 0x18,                 // 16-bit service 0x180A
        0x00, 0x00, 0x00};
    assertEquals("HC02", DeviceUtils.parseLocalName(adv));
    // Data with only a flags record gives null, and a lone length byte with no type or data after
    // it also gives null instead of failing.
    assertNull(DeviceUtils.parseLocalName(new byte[] {0x02, 0x01, 0x06}));
    assertNull(DeviceUtils.parseLocalName(new byte[] {0x01}));
  }
}
