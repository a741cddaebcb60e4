/*
 * Parses one raw notification into a BaseRecord chosen by the first byte. 0xAA frames carry a
 * packet type, a TempCommand and a payload, which parseFrame and createData turn into temperature
 * records. 0xD0 frames carry a receiver code, a length, a payload and a trailing byte, and
 * parseBpmPacket picks a blood-pressure record by the payload's first byte. Other headers with the
 * high bit set go to parseExtended for pulse-oximetry records. data stays null when a frame is too
 * short or of an unknown kind. buildFrame builds outgoing frames as BE B0, length, payload and an
 * 8-bit CRC.
 */
package com.brirotro.sdk.ble.command;

import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.protocol4.ConfigResponse;
import com.brirotro.sdk.protocol4.BpmDeviceInfo;
import com.brirotro.sdk.protocol4.DeviceSn;
import com.brirotro.sdk.protocol4.ErrorData;
import com.brirotro.sdk.protocol4.MeasurementData;
import com.brirotro.sdk.protocol4.PressureData;
import com.brirotro.sdk.protocol4.SyncResponse;
import com.brirotro.sdk.spo2.Plethysmogram;
import com.brirotro.sdk.spo2.SpO2AlarmThreshold;
import com.brirotro.sdk.spo2.SpO2Data;
import com.brirotro.sdk.temp.TempCommand;
import com.brirotro.sdk.temp.TempData;
import com.brirotro.sdk.temp.TempErrorData;
import com.brirotro.sdk.temp.TempModeResp;
import com.brirotro.sdk.temp.TempStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BpmPacket {

    public static final int FRAME_START = 0xAA;
    public static final int FRAME_CONFIG = 0xD0;
    public static final int FLAG_EXTENDED = 0x80;
    /**
     * Parsed record; it stays null when nothing was recognised, which callers treat as a parse
     * failure.
     */
    public BaseRecord data;
    public byte[] srcData;
    public int header;
    /**
     * Second byte of a 0xAA frame; it is not set on any other path.
     */
    public int packetType;
    public TempCommand command;
    public byte[] payload;
    /**
     * Last byte of 0xAA and 0x80 frames; the 0xD0 path reads its trailing byte into a local
     * variable instead.
     */
    public int checkSum;


    public BaseRecord getData() {
        return data;
    }

    /**
     * A payload of exactly two bytes is always a ConfigResponse, whatever its first byte.
     * Otherwise the first byte selects 203, 204, 214, 215, 216 or 217, and any other value leaves
     * data null.
     */
    public final void parseBpmPacket(byte[] payload) {
        // Debug output of every payload to standard error.
        System.err.println("parseBpmPacket >> " + ByteConversions.bytesToHexDashed(payload));
        if (payload.length == 0) {
            return;
        }
        // Unsigned first byte, e.g. the signed byte -52 gives 204.
        int cmd = ByteConversions.toUnsigned(ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN).get());

        if (payload.length == 2) {
            data = new ConfigResponse(payload);
            return;
        }
        if (cmd == 203) {
            data = new PressureData(payload);
            return;
        }

        if (cmd == 204) {
            MeasurementData tempData = new MeasurementData(payload);
            if (tempData.isInvalid()) {
                // An invalid measurement is delivered as ErrorData built from its systolic field.
                data = new ErrorData(tempData.getSystolic());
                return;
            } else {
                data = tempData;
                return;
            }

        }

        if (cmd == 216) {
            data = new BpmDeviceInfo(payload);
            return;
        }
        if (cmd == 215) {
            data = new SyncResponse(payload);
            return;
        }
        if (cmd == 217) {
            data = new ConfigResponse(cmd, payload);
            return;
        }
        if (cmd == 214) {
            data = new DeviceSn(payload);
            return;
        }
    }



    /**
     * Commands not listed return null.
     */
    public final BaseRecord createData(TempCommand command, byte[] payload) {
        BaseRecord baseRecord = null;
        switch (command) {
            case StartMeasuringResp:
            case SyncDataResp:
            case NewStartMeasuringResp:
                return new TempData(payload);
            case QueryStatusResp:
                return new TempStatus(payload);
            case ErrorDataResp:
                return new TempErrorData(payload);
            case ConfigModeResp:
                return new TempModeResp(payload);
            case NewSyncDataResp:
                return new TempData(command, payload);
            default:
                break;
        }
        return baseRecord;
    }


    /**
     * len is the whole frame length, header included. For 0x80 with len 10, nine bytes remain
     * after the header, eight become data and the last is the checksum. 0x81 and 0x82 copy all
     * len-1 bytes after the header and read no checksum. Other high-bit headers leave data null.
     */
    public final void parseExtended(int frameType, ByteBuffer buffer, int len) {
        if (frameType == 0x80) {
            if (len < 2 || buffer.remaining() < len - 1) {
                return;
            }
            byte[] data = new byte[len - 2];
            buffer.get(data, 0, data.length);
            checkSum = ByteConversions.toUnsigned(buffer.get());
            this.data = new Plethysmogram(data);
        } else if (frameType == 0x81) {
            byte[] data = new byte[len - 1];
            buffer.get(data, 0, data.length);
            this.data = new SpO2Data(data);
        } else if (frameType == 0x82) {
            byte[] data = new byte[len - 1];
            buffer.get(data, 0, data.length);
            this.data = new SpO2AlarmThreshold(data);
        }
    }

    public byte[] getSrcData() {
        return srcData;
    }

    /**
     * Reads three layouts. Start, error and new-start responses take everything up to the last
     * byte. NewSyncDataResp takes len-4 bytes. Every other command reads its own length byte and
     * then that many bytes; a length of zero leaves data null.
     */
    public final void parseFrame(ByteBuffer buffer, int len) {
        if (buffer.remaining() < 2) {
            return;
        }
        packetType = ByteConversions.toUnsigned(buffer.get());
        command = TempCommand.fromCode(ByteConversions.toUnsigned(buffer.get()));
        if (command == TempCommand.StartMeasuringResp || command == TempCommand.ErrorDataResp || command == TempCommand.NewStartMeasuringResp) {
            // Measured from the full source array, e.g. a 10-byte frame read up to position 3
            // gives 6 payload bytes and leaves 1 for the checksum.
            int size = srcData.length - buffer.position() - 1;
            if (size < 0) {
                return;
            }
            payload = new byte[size];
            buffer.get(payload, 0, payload.length);
            data = createData(command, payload);
        } else if (command == TempCommand.NewSyncDataResp) {
            if (len < 4 || buffer.remaining() < len - 3) {
                return;
            }
            // Header, packet type and command take 3 bytes and the checksum 1, so 4 of the len
            // bytes are not payload.
            payload = new byte[len - 4];
            buffer.get(payload, 0, payload.length);

            data = createData(command, payload);
        } else {
            if (!buffer.hasRemaining()) {
                return;
            }
            int length = ByteConversions.toUnsigned(buffer.get());
            if (buffer.remaining() < length + 1) {
                return;
            }
            if (length > 0) {
                payload = new byte[length];
                buffer.get(payload, 0, payload.length);
                data = createData(command, payload);
            }
        }

        // Each branch that reaches this line has checked that at least one byte is left, so the
        // read does not underflow.
        checkSum = ByteConversions.toUnsigned(buffer.get());

    }

    public TempCommand getCommand() {
        return command;
    }


    /**
     * The 20-byte buffers limit the payload to 16 bytes: a 17-byte payload fits the first buffer
     * but overflows the second when the CRC is added. For example, the payload {01, 02} gives BE
     * B0 02 01 02 followed by the low 8 bits of the CRC over those five bytes. Null or empty input
     * returns null.
     */
    public static byte[] buildFrame(byte[] payload) {

        if (payload == null || payload.length == 0) return null;
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) 0xBE);
        buffer.put((byte) 0xB0);
        buffer.put((byte) payload.length);
        buffer.put(payload);
        // crc encode
        byte[] srcBytes = Arrays.copyOf(buffer.array(), buffer.position());
        int crc = DeviceTypes.computeCrc(srcBytes, srcBytes.length);

        buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put(srcBytes);
        buffer.put((byte) crc);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }


    public BpmPacket(byte[] srcData) {

        // Kept as received so that callers can log unparsed frames.
        this.srcData = srcData;
        ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        // Empty input leaves every field at its default and data null.
        if (!buffer.hasRemaining()) {
            return;
        }
        header = ByteConversions.toUnsigned(buffer.get());

        if (header == FRAME_START) {
            parseFrame(buffer, srcData.length);
        } else if (header == FRAME_CONFIG) {// BPM data
            if (buffer.remaining() < 2) {
                return;
            }
            int receiverCode = ByteConversions.toUnsigned(buffer.get());
            int len = ByteConversions.toUnsigned(buffer.get());
            // A zero length or a frame shorter than the length plus one trailing byte is dropped,
            // e.g. D0 xx 03 needs four more bytes.
            if (len == 0 || buffer.remaining() < len + 1) {
                return;
            }

            payload = new byte[len];
            // Debug output of the length and position to standard error.
            System.err.println("len =" + len + "; size=" + srcData.length + "; pos=" + buffer.position());
            buffer.get(payload, 0, payload.length);

            int crc = ByteConversions.toUnsigned(buffer.get());

            parseBpmPacket(payload);

        } else if ((header & FLAG_EXTENDED) == FLAG_EXTENDED) {
            // Reached only for headers other than 0xAA and 0xD0. Both of those also have the high
            // bit set, so the tests must stay in this order; a header such as 0x81 lands here.
            parseExtended(header, buffer, srcData.length);
        }

    }

    @Override
    public String toString() {
        return "AojPacket{" +
                ", srcData=" + Arrays.toString(srcData) +
                ", type=" + packetType +
                ", cmd=" + command +
                ", payload=" + Arrays.toString(payload) +
                ", checkNum=" + checkSum +
                ", dataObj=" + data +
                '}';
    }
}
