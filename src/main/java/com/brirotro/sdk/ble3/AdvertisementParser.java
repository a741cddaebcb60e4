package com.brirotro.sdk.ble3;

import com.brirotro.sdk.timeout.ByteDecoder;
import com.brirotro.sdk.gatt.GattUuids;

import java.io.UnsupportedEncodingException;

/**
 * Parses BLE advertisement payloads as repeated records of one length byte, one type byte and
 * data. The length counts the type byte, so the data is length - 1 bytes.
 */
public class AdvertisementParser {

    public static final int TYPE_FLAGS = 0x01;

    public static final int TYPE_INCOMPLETE_UUID16 = 2;
    public static final int TYPE_COMPLETE_UUID16 = 3;
    public static final int TYPE_INCOMPLETE_UUID32 = 4;
    public static final int TYPE_COMPLETE_UUID32 = 5;
    public static final int TYPE_INCOMPLETE_UUID128 = 6;
    public static final int TYPE_COMPLETE_UUID128 = 7;

    public static final int TYPE_SHORT_NAME = 8;
    public static final int TYPE_COMPLETE_NAME = 9;

    public static final byte FLAG_LE_LIMITED = 0x01;
    public static final byte FLAG_LE_GENERAL = 0x02;

    /**
     * Read the name of the devic from an advertisement record.
     *
     * @param data bytes describing local name.
     * @return name of the device with local name given by data.
     */
    public static String getLocalName(byte[] data) {

        //ad record length: 	1
        //ad type:          	1 (0x01: flag, 0x02: incomplete list of 16 bit uuid's,
        //                           0x09: complete name, 0x08: short name ...)
        //ad record data:     	arb
        int ad_len = data.length;

        int index = 0;
        while (index < ad_len) {

            int length = data[index++] & 0xFF;
            // Zero-length is used for padding - ignore this and the rest of the packet, and assume no local name
            if (length == 0) break;
            // A record that runs past the end of the array stops parsing, so a truncated name
            // record gives null.
            if (index + length > ad_len) break;

            // The type is read as a signed byte.
            int type = data[index];

            //check to see if the ad record data is a complete local name or the shortened name
            if ((type == TYPE_COMPLETE_NAME) ||
                    (type == TYPE_SHORT_NAME)) {
                index++;
                // Passing length - 1 leaves out the type byte.
                return decodeUtf8(data, index, length - 1);
            }
            index += length;

        }
        return null;
    }

    /**
     * Returns null instead of throwing when the range falls outside data.
     */
    public static String decodeUtf8(byte[] data, int start, int length) {

        String s = null;
        try {
            s = new String(data, start, length, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        } catch (IndexOutOfBoundsException ex) {
        }

        return s;
    }

    /**
     * Returns true if the service UUID corresponding to the UUID string
     * can be found in data.
     *
     * @param data bytes describing UUID's supported by the peripheral.
     * @param uuid bytes describing UUID's we wish to check.
     * @return true if data contains uuid.
     */
    public static boolean matchesServiceUuids(byte[] data, String[] uuid) {

        if (data == null) {
            return false;
        }

        //advertisement packet format (repeat until full)
        //ad record length: 	1
        //ad type:          	1 (0x01: flag, 0x02: incomplete list of 16 bit uuid's, 0x09:
        //complete name, 0x08: short name, ...
        //ad record data:     	arb

        boolean has_UUID = false;
        boolean has_flags = false;
        int index = 0;

        int ad_len = data.length;
        while (index < ad_len) {

            //length of the ad record and check for padding
            int length = data[index++] & 0xFF;
            // A zero length is padding. It ends parsing with the result gathered so far.
            if (length == 0) {
                return has_flags && has_UUID;
            }
            if (index + length > ad_len) {
                break;
            }

            //byte aligned type
            //the type is found at the current index.
            int type = data[index];

            //now check for custom UUIDs
            if ((type == TYPE_INCOMPLETE_UUID16) ||
                    (type == TYPE_COMPLETE_UUID16)) {
                // Steps over 2-byte entries in the record's data. The bound stops an odd trailing
                // byte from starting an entry.
                for (int i = index + 1; i < (index + length - 1); i += 2) {
                    // has_UUID is sticky: once any entry in any record matches, it stays true.
                    if (has_UUID || matches16BitUuid(uuid, data, i, 2)) {
                        has_UUID = true;
                    } else {
                        has_UUID = false;
                    }
                }
            } else if ((type == TYPE_INCOMPLETE_UUID32) ||
                    (type == TYPE_COMPLETE_UUID32)) {
                // matches32BitUuid starts at offset + 4 - 4, so it reads the low 16 bits of each
                // 4-byte entry.
                for (int i = index + 1; i < (index + length - 1); i += 4) {
                    if (has_UUID || matches32BitUuid(uuid, data, i, 4)) {
                        has_UUID = true;
                    } else {
                        has_UUID = false;
                    }
                }
            } else if ((type == TYPE_INCOMPLETE_UUID128) ||
                    (type == TYPE_COMPLETE_UUID128)) {
                // matches128BitUuid reads bytes 12 and 13 of each little-endian 16-byte entry.
                // These are where a Bluetooth base-derived UUID carries its 16-bit short code.
                for (int i = index + 1; i < (index + length - 1); i += 16) {
                    if (has_UUID || matches128BitUuid(uuid, data, i, 16)) {
                        has_UUID = true;
                    } else {
                        has_UUID = false;
                    }
                }
            }

            if (type == TYPE_FLAGS) {
                // check flag
                int n = data[index + 1];
                // 0x03 is FLAG_LE_LIMITED | FLAG_LE_GENERAL, so either discoverable mode counts.
                // Unlike has_UUID, this reflects only the last flags record.
                if ((n & 0x03) > 0) {
                    has_flags = true;
                } else {
                    has_flags = false;
                }
            }

            index += length;
        }

        // A true result needs both a discoverable flag and a matching UUID.
        return has_flags && has_UUID;
    }

    public static boolean containsUuidCode(String[] fromDevice, String matching) {
        for(String deviceUuid : fromDevice) {
            // Characters 4..7 of the canonical UUID text hold the 16-bit short code, e.g.
            // "0000180d-0000-…" gives "180d". Each entry must have at least 8 characters, or
            // substring throws.
            String uuidSub = deviceUuid.substring(4, 8);

            // Case is ignored because the codes built below are lowercase hex.
            if (matching.equalsIgnoreCase(uuidSub)) {
                return true;
            }
        }

        return false;
    }

    public static boolean matches128BitUuid(String[] uuid, byte[] data, int offset, int length) {
        int start = offset + length - 4;
        int uuidShort = readUint16LE(data, start);
        // %04x zero-pads to four lowercase hex digits, e.g. 0x0A → "000a".
        String uuidSub = String.format("%04x", uuidShort);
        return containsUuidCode(uuid, uuidSub);
    }

    public static boolean matches32BitUuid(String[] uuid, byte[] data, int offset, int length) {
        int start = offset + length - 4;
        int uuidShort = readUint16LE(data, start);
        String uuidSub = String.format("%04x", uuidShort);
        return containsUuidCode(uuid, uuidSub);
    }

    public static boolean matches16BitUuid(String[] uuid, byte[] data, int offset, int length) {
        int uuidShort = readUint16LE(data, offset);
        String uuidSub = String.format("%04x", uuidShort);
        return containsUuidCode(uuid, uuidSub);
    }

    /**
     * Little-endian: the first byte is the low byte. For example, {0x0D, 0x18} gives 0x180D =
     * 6157.
     */
    public static int readUint16LE(byte[] data, int offset) {

        int result = 0;
        result |= data[offset] & 0xFF;
        result |= ((int) (data[offset + 1] & 0xFF)) << 8;
        return result;
    }

    /**
     * Read the manufacturer specific data from an advertisement record.
     *
     * @param data bytes of the advertisement record.
     * @return manufacturer specific data, or null if there is none.
     */
    public static byte[] getManufacturerData(byte[] data) {
        //advertisement packet format (repeat until full)
        //ad record length: 	1
        //ad type:          	1 (0x01: flag, 0x02: incomplete list of 16 bit uuid's, 0x09:
        //complete name, 0x08: short name, ...
        //ad record data:     	arb
        int ad_len = data.length;
        // This is a 62-byte staging buffer. Larger manufacturer records return null.
        byte manufacturerData[] = new byte[1 + 60 + 1];

        int index = 0;
        while (index < ad_len) {
            int length = data[index++] & 0xFF;
            // Zero-length is used for padding - ignore this and the rest of the packet, and assume no manufacturer data
            if (length == 0) break;
            if (index + length > ad_len) break;
            int type = data[index];

            // A type of -1 is byte 0xFF, manufacturer specific data, seen as negative because the
            // type is read signed.
            if (type == -1) {
                if (length - 1 > manufacturerData.length) {
                    return null;
                }
                index++;
                ByteDecoder.decodeBytes(data, manufacturerData, index, length - 1);
                // The result is sized to the record's data only, leaving out the type byte.
                byte[] finalManufacturerData = new byte[length - 1];
                ByteDecoder.decodeBytes(manufacturerData, finalManufacturerData, 0, length - 1);
                return finalManufacturerData;
            }
            index += length;
        }
        return null;
    }

    /**
     * True when either IDO service short code is advertised together with a discoverable flag.
     */
    public static boolean matchesIdoService(byte[] advData) {
        return matchesServiceUuids(advData, new String[]{GattUuids.IDO_SERVICE.toString(),
                GattUuids.IDO_GATT_SERVICE.toString()});
    }

    public static boolean matchesDfuService(byte[] adv) {
        return matchesServiceUuids(adv, new String[]{GattUuids.DFU_SERVICE.toString()});
    }
}
