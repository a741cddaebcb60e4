/*
 * Checks version comparison and the byte helpers behind hex log text and the four-byte time zone.
 * Version parts compare as numbers. A missing trailing part counts as zero, and null sorts lowest.
 */
package com.brirotro.sdk.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilsTest {

    /** Firmware gates (2.0.0, 2.2.0, 1.2.1.0027, ...) compare part by part as numbers. */
    @Test
    public void firmwareVersionsCompareNumericallyPartByPart() {
        // As strings "2.10.0" would sort below "2.9.1". As numbers 10 beats 9.
        assertTrue(VersionUtils.compareVersion("2.10.0", "2.9.1") > 0);
        assertTrue(VersionUtils.compareVersion("1.2.1.0027", "1.2.1") > 0);
        // "2.2" has no third part yet equals "2.2.0".
        assertEquals(0, VersionUtils.compareVersion("2.2", "2.2.0"));
        assertTrue(VersionUtils.compareVersion("V1.9.9", "2.0.0") < 0);
        assertTrue(VersionUtils.compareVersion(null, "2.0.0") < 0);
    }

    @Test
    public void hexFormsOfTheLogsAndTheFourByteTimeZone() {
        assertEquals("0A FF", ByteUtils.byteToString(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("0AFF", ByteUtils.getRawData(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals(0x3FFF, ByteUtils.byte2UnsignedInt(ByteUtils.stringToBytes("3FFF")));
        byte[] minusOneHour = ByteUtils.intToFourByte(-3600);
        // Rebuilds big-endian: the top byte stays signed so its sign extends through the shift and
        // -3600 comes back, while the lower three are widened unsigned so their high bits cannot
        // smear over the others.
        assertEquals(-3600, (minusOneHour[0] << 24) | (ByteUtils.toUnsignedInt(minusOneHour[1]) << 16)
                | (ByteUtils.toUnsignedInt(minusOneHour[2]) << 8) | ByteUtils.toUnsignedInt(minusOneHour[3]));
    }
}
