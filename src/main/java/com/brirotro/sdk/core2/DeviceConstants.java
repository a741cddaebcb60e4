/*
 * Holds shared constants: hex code strings, a key string, a 0.0625 scale and a default of 4, which
 * is the MIC byte count PacketCipher handles with a 16-byte key; only the headerCode fields are
 * not final.
 */
package com.brirotro.sdk.core2;

public class DeviceConstants {

    public static final String code918 = "0918";
    public static final String codeA18 = "0a18";
    public static final String codeC18 = "0c18";
    public static final String codeHeader = "0201040303";

    public static final int defaultMicNumber = 4;

    public static String headerCodeA = "0401008f";
    public static String headerCodeB = "0002158f";
    public static String headerCodeC = "0301008f";

    public static final String secretKey = "YOUR_KEY";

    public static final float scaleFactor = 0.0625F;
}
