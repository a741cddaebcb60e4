package ch.sysatec.quasanix.vsm.ble.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class allows the parsing of advertisement data to find the Quasanix UUID advertised by a VSM Block
 */
public class BleUtils {
    private static final String TAG = "BleUtils";

    /**
     * Parse the given advertisement data bytes to extract all 16 and 128 bit UUIDs we can find.
     */
    public static List<UUID> parseUUIDs(final byte[] advData) {
        final List<UUID> uuids = new ArrayList<UUID>();
        int offset = 0;
        // advData must not be null. The loop runs only while at least three bytes remain: a length
        // byte, a type byte and one data byte.
        while (offset < (advData.length - 2)) {
            int len = advData[offset++] & 0xFF;
            if (len == 0) {
                break; // Length == 0 -> leave the parsing loop, no data following
            }
            // The AD structure spans 'len' bytes (type + data) starting at the current offset
            final int end = offset + len;
            if (end > advData.length) {
                break; // Truncated AD structure -> leave the parsing loop
            }
            // The byte is sign-extended, so types 0x80 and above become negative and fall into the
            // default case.
            final int type = advData[offset++];
            switch (type) {
                case 0x02: // 0x02 -> List of 16-bit Service Class ref. UUIDs (incomplete)
                case 0x03: // 0x03 -> List of 16-bit Service Class ref. UUIDs (complete)
                    while (offset + 2 <= end) {
                        // 16-bit UUIDs are little endian. The bytes 0x0D 0x18 give 0x180D, which
                        // expands into the Bluetooth base UUID as
                        // 0000180d-0000-1000-8000-00805f9b34fb.
                        final int uuid16 = (advData[offset++] & 0xFF) + ((advData[offset++] & 0xFF) << 8);
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06: // 0x06 -> List of 128-bit Service Class ref. UUIDs (incomplete)
                case 0x07: // 0x07 -> List of 128-bit Service Class ref. UUIDs (complete)
                    // Leftover bytes that don't fill a whole 16-byte UUID are ignored.
                    while (offset + 16 <= end) {
                        try {
                            // wrap the advertisement bytebuffer into the little endian bytebuffer object.
                            // The endianness must be little here (value are expressed using little endian in the array).
                            ByteBuffer buffer = ByteBuffer.wrap(advData, offset, 16).order(ByteOrder.LITTLE_ENDIAN);

                            // retrieve the two 64-bit longs representing the UUID, least significant first
                            long leastSigBits = buffer.getLong();
                            long mostSigBits = buffer.getLong();

                            uuids.add(new UUID(mostSigBits, leastSigBits));
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            e.toString();
                        } finally {
                            // Move the offset to read the next AD.
                            offset += 16;
                        }
                    }
                    break;
                default:  // Other AD types are skipped
                    break;
            }
            // Move to the next AD structure
            offset = end;
        }
        return uuids;
    }
}
