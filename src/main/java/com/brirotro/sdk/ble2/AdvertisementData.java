/*
 * Decodes a BLE advertising payload into service UUIDs, a device name and manufacturer data. parse
 * creates an empty instance and runs parseAll. parseAll splits the payload into length/type/value
 * fields and passes each one to parseField. parseField picks a decoder by the field's advertising
 * data type code and ignores any other type. UUIDs accumulate across fields, but a later name or
 * manufacturer field replaces an earlier one. Any exception is logged, and the partly filled
 * object is returned.
 */
package com.brirotro.sdk.ble2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

// Used to parse known/expected flags
public class AdvertisementData {
    /**
     * These are type codes from the Bluetooth advertising data format: incomplete and complete
     * 16-bit and 128-bit service UUID lists, shortened and complete local name, and
     * manufacturer-specific data.
     */
    public static final int SERVICE_UUID16_PARTIAL  = 0x02;
    public static final int SERVICE_UUID16_COMPLETE = 0x03;
    public static final int SERVICE_UUID128_PARTIAL  = 0x06;
    public static final int SERVICE_UUID128_COMPLETE = 0x07;
    public static final int NAME_SHORT              = 0x08;
    public static final int NAME_COMPLETE           = 0x09;
    public static final int MANUFACTURER_DATA       = 0xFF;

    public boolean nameComplete;
    public ArrayList<UUID> serviceUuids;
    public String name;
    public byte[] manufacturerData;

    // Walks the length/type/value fields; stops at a zero length, at the end of the data or at a field running past it
    public void parseAll(byte[] data) {
        // Example: 02 01 06 03 03 0D 18 00 first gives a type 0x01 field, which is ignored. At
        // offset 3 comes a type 0x03 field whose value is 0D 18. Parsing stops at the zero length
        // at offset 7.
        int offs = 0;

        while (true) {
            int typeOffs = offs + 1;
            // An empty array, or the offset after a last field that ends the data, throws here. parse
            // catches that and returns what was parsed.
            int len = data[offs];
            if (len == 0 || typeOffs >= data.length) {
                return;
            }
            // The length byte counts the type byte plus the value, so the value runs from offs+2
            // up to end. A length byte of 0x80 or more reads as negative, which puts end before
            // offs+2; copyOfRange then throws, and parse catches it.
            int end = typeOffs + len;
            if (end > data.length) {
                break;
            }
            int flags = data[typeOffs] & 0xff;
            parseField(flags, Arrays.copyOfRange(data, offs + 2, end));
            offs = end;
        }
    }

    public void parseField(int flags, byte[] value) {
        switch (flags) {
            case SERVICE_UUID16_PARTIAL:
            case SERVICE_UUID16_COMPLETE:
                parseUuid16(value);
                break;
            case SERVICE_UUID128_PARTIAL:
            case SERVICE_UUID128_COMPLETE:
                parseUuid128(value);
                break;
            case NAME_SHORT:
                parseName(value, false);
                break;
            case NAME_COMPLETE:
                parseName(value, true);
                break;
            case MANUFACTURER_DATA:
                setManufacturerData(value);
                break;
            default:
                break;
        }
    }

    /**
     * Reads only the first 16 bytes, in reverse order, because the field stores the UUID
     * little-endian. Dashes go after the 4th, 6th, 8th and 10th output bytes to give the
     * 8-4-4-4-12 text. A value shorter than 16 bytes throws, and parse catches it.
     */
    public void parseUuid128(byte[] value) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 16; ++i) {
            int b = value[16 - i - 1] & 0xff;
            sb.append(String.format("%02x", b));

            if (i == 3 || i == 5 || i == 7 || i == 9) {
                sb.append('-');
            }
        }

        UUID uuid = UUID.fromString(sb.toString());
        serviceUuids.add(uuid);
    }

    /**
     * 16-bit UUIDs are placed into the Bluetooth base UUID, one for each two bytes of the value.
     * Example: value 0D 18 gives 0000180d-0000-1000-8000-00805F9B34FB.
     */
    public void parseUuid16(byte[] value) {
        // Each pair is little-endian, so the second byte is written first. An odd-length value
        // throws on its last pair, after the earlier UUIDs have already been added.
        for (int offs = 0; offs < value.length; offs += 2) {
            StringBuilder sb = new StringBuilder();
            sb.append("0000");

            for (int i = 0; i < 2; ++i) {
                int b = value[offs + 2 - i - 1] & 0xff;
                sb.append(String.format("%02x", b));
            }
            sb.append("-0000-1000-8000-00805F9B34FB");

            UUID uuid = UUID.fromString(sb.toString());
            serviceUuids.add(uuid);
        }
    }

    public void parseName(byte[] value, boolean isComplete) {
        try {
            // Looking up the charset by name can throw UnsupportedEncodingException; in that case
            // name and nameComplete keep their previous values.
            name = new String(value, "UTF-8");
            nameComplete = isComplete;

        } catch (Exception ex) {
            Logger2.logException(ex);
        }
    }

    public void setManufacturerData(byte[] value) {
        manufacturerData = value;
    }

    public AdvertisementData() {
        serviceUuids = new ArrayList<>();
        name = "";
        manufacturerData = new byte[0];
    }

    public static final AdvertisementData parse(byte[] raw) {
        AdvertisementData data = new AdvertisementData();

        try {
            data.parseAll(raw);

        } catch (Exception ex) {
            Logger2.logException(ex);
        }
        return data;
    }

    public boolean containsUuid(UUID targetUuid) {
        for (UUID uuid : serviceUuids) {
            if (uuid.equals(targetUuid)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNameComplete() {
        return nameComplete;
    }

    public final String getName() {
        return name;
    }

    public final byte[] getManufacturerData() {
        return manufacturerData;
    }

    public UUID[] getServiceUuids() {
        return serviceUuids.toArray(new UUID[serviceUuids.size()]);
    }


}
