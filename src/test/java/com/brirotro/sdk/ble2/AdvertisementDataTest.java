/*
 * Checks that AdvertisementData.parse reads length-prefixed advertising fields. A 0x08 name field
 * gives an incomplete name and a 0x09 field gives a complete one. A last field with no zero after
 * it still parses. A 0x03 field holding two 16-bit UUIDs adds both, each placed on the Bluetooth
 * base UUID.
 */
package com.brirotro.sdk.ble2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;
import org.junit.Test;

public class AdvertisementDataTest {

  @Test
  public void aShortenedNameIsIncompleteAndACompleteNameIsComplete() {
    // The first byte counts the type byte plus the payload, so 3 covers 0x08 and 'V','V'. The
    // trailing 0 is a zero-length field.
    AdvertisementData shortened = AdvertisementData.parse(new byte[]{3, 0x08, 'V', 'V', 0});
    assertEquals("VV", shortened.getName());
    assertFalse(shortened.isNameComplete());

    AdvertisementData complete = AdvertisementData.parse(new byte[]{6, 0x09, 'V', 'V', '3', '1', '0', 0});
    assertEquals("VV310", complete.getName());
    assertTrue(complete.isNameComplete());
  }

  @Test
  public void aLastFieldEndingTheDataIsParsed() {
    assertEquals("VV", AdvertisementData.parse(new byte[]{3, 0x09, 'V', 'V'}).getName());
  }

  @Test
  public void everyUuidOfA16BitListIsAdded() {
    // Length 5 covers type 0x03 plus four bytes, read little-endian in pairs: 0x0D,0x18 gives
    // 0x180D and 0x0F,0x18 gives 0x180F, the two UUIDs expected below.
    AdvertisementData data = AdvertisementData.parse(new byte[]{5, 0x03, 0x0D, 0x18, 0x0F, 0x18, 0});
    assertTrue(data.containsUuid(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")));
    assertTrue(data.containsUuid(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")));
  }
}
