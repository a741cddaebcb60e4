/*
 * Field names for the values a frame protocol collects; ParserManager looks up a field's parser by
 * one of these keys, and a key with no parser keeps its raw bytes.
 */
package com.brirotro.sdk.parser;

/**
 * Keys of the frame fields that are not sample data (those use DataType.DataKey).
 */
public class FrameField {
    public static final String TIMESTAMP = "timestamp";
    /**
     * Kept apart from TIMESTAMP; TimestampMillisParser reduces this field to 0..999.
     */
    public static final String TIMESTAMP_MILLIS = "timestampMillis";
    public static final String SEQUENCE = "sequence";
    public static final String CHECKSUM = "checksum";
    public static final String PAYLOAD = "payload";
    public static final String OFFSET = "offset";
    public static final String FLAG = "flag";
    public static final String FLAGS = "flags";
    public static final String COUNTER = "counter";
    public static final String STATUS = "status";
    public static final String CRC = "crc";
    /**
     * The CRC as the device sent it and as computed here, read by CrcFwParser and CrcSdkParser.
     */
    public static final String CRC_FW = "crcFw";
    public static final String CRC_SDK = "crcSdk";
    /**
     * Undecoded fields, which ExtraFieldParser keeps as hex text.
     */
    public static final String EXTRA_FIELD = "extraField";
    public static final String ACC_INFO = "accInfo";
    public static final String ACC_OFFSET = "accOffset";
    public static final String UNIT_INFO = "unitInfo";
    public static final String FRAME_BYTES = "frameBytes";
}
