/*
 * Scans a raw BLE scan record to decide whether a device advertises the DFU service, by checking
 * the UUID bytes of the first UUID field it meets. containsDfuService walks the length/type/data
 * fields. Once it finds a 16-bit or 128-bit UUID field, it hands the field's data start and length
 * to one of the check methods. Each check method turns two UUID bytes into the decimal text of
 * their signed values and compares that text with a fixed string.
 */
package com.brirotro.sdk.ble3;

public class DfuServiceParser {
  public static final String TAG = "DFUServiceParser";

  public static final int UUID128_TYPE = 0x06;
  public static final int UUID16_TYPE = 0x02;

  public static final String DFU_ID_HIGH = "2148";
  public static final String DFU_ID_LOW = "-289";

  /**
   * The method returns on the first field of type 0x02 or 0x06, so any later UUID fields are never
   * looked at. A zero length or a field running past the array ends the scan with false.
   */
  public static boolean containsDfuService(byte[] scanRecord) {
    if (scanRecord == null) return false;
    int fieldLength, fieldType;
    int packetLength = scanRecord.length;
    int i = 0;
    while (i < packetLength) {
      fieldLength = scanRecord[i++] & 0xFF;
      if (fieldLength == 0) {
        break;
      }
      if (i + fieldLength > packetLength) {
        break;
      }
      fieldType = scanRecord[i];
      int startAdvertisementIndex = i + 1;
      i += fieldLength;
      if (fieldType == UUID128_TYPE) {
        return check128BitDfuUuid(scanRecord,
                startAdvertisementIndex,
                fieldLength - 1);
      } else if (fieldType == UUID16_TYPE) {
        return check16BitDfuUuid(scanRecord,
                startAdvertisementIndex,
                fieldLength - 1);
      }
    }
    return false;
  }

  public static boolean check128BitDfuUuid(byte[] scanRecord, int currentIndex, int fieldLength) {
    if (scanRecord == null || scanRecord.length == 0 || currentIndex + fieldLength - 4 < 0 || currentIndex + fieldLength - 4 > scanRecord.length) {
      return false;
    }
    // The bytes checked sit 4 and 3 bytes before the field's end, which are bytes 12 and 13 of a
    // 16-byte little-endian UUID. Only the last UUID in the field is checked.
    String string = Byte.toString(scanRecord[currentIndex + fieldLength - 3]) +
            Byte.toString(scanRecord[currentIndex + fieldLength - 4]);

    if (string.equals(DFU_ID_HIGH)) {
      return true;
    }
    return false;
  }

  public static boolean check16BitDfuUuid(byte[] scanRecord, int currentIndex, int fieldLength) {
    if (scanRecord == null || scanRecord.length == 0 || fieldLength < 2) {
      return false;
    }
    // Only the field's first UUID is read, high byte first. For example, bytes 0x34 then 0x12 give
    // "18" + "52" = "1852". A negative byte adds a minus sign.
    String string = Byte.toString(scanRecord[currentIndex + 1]) +
            Byte.toString(scanRecord[currentIndex]);
    if (string.equals(DFU_ID_LOW)) {
      return true;
    }
    return false;
  }

}
