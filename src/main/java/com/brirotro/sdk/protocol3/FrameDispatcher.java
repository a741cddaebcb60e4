/*
 * Builds outgoing protocol frames and sorts incoming byte buffers into four formats, passing each
 * extracted payload to a handler obtained from the DeviceContext. onBytesReceived tries the
 * formats in a fixed order: 20-byte session frames, stream blocks while streaming, checksummed
 * variable-length frames, and then split frames whose CRC spans two buffers. pendingCrc carries
 * state between split-frame calls, and logStream, once opened, records raw frames of command -127.
 * The receive methods are synchronized on the dispatcher.
 */
package com.brirotro.sdk.protocol3;

import com.zendatro.utils.KeepNotProguard;
import com.brirotro.sdk.device.Session;
import com.brirotro.sdk.device.StreamHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FrameDispatcher {

    /**
     * Supplies the handlers, session and byte writer; every send and every dispatch goes through
     * it.
     */
    public final DeviceContext context;
    public FileOutputStream logStream;
    public boolean sendDisabled;
    /**
     * CRC of the last head part, used as the seed when checking the next continuation part, and
     * reset to 0 after each check.
     */
    public int pendingCrc = 0;

    public FrameDispatcher(DeviceContext context) {
        this.context = context;
    }

    /**
     * The finally block makes close run even when flush throws, and IOExceptions are swallowed so
     * log trouble never reaches the caller.
     */
    public void closeLog() {
        try {
            if (this.logStream != null) {
                try {
                    this.logStream.flush();
                } finally {
                    this.logStream.close();
                }
                this.logStream = null;
            }
        } catch (IOException e) {
        }
    }

    // Frame layout: 0x01, length (LE), 0x04, command, header XOR, payload, CRC-16 (LE), 0xFF
    public void sendPacket(byte command, byte[] payload) {
        if (this.sendDisabled) {
            return;
        }
        // Nine bytes of overhead: six header bytes, two CRC bytes and the terminator; a 3-byte
        // payload gives a 12-byte frame with the CRC at 9 and 10 and 0xFF at 11.
        byte[] frame = new byte[payload.length + 9];
        frame[0] = 1;
        frame[1] = (byte)(payload.length & 255);
        frame[2] = (byte)((payload.length & '\uff00') >> 8);
        frame[3] = 4;
        frame[4] = command;
        // The XOR covers the first five header bytes only, and is written into the sixth.
        frame[5] = (byte)Checksum.xorChecksum(frame, 5);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        // The CRC covers header and payload, but not its own two bytes or the terminator.
        int crc = Checksum.crc16(frame, payload.length + 6, 0);
        frame[payload.length + 6] = (byte)(crc & 255);
        frame[payload.length + 7] = (byte)((crc & '\uff00') >> 8);
        frame[payload.length + 8] = -1;
        this.context.writeBytes(frame);
    }

    public void openLog(File file) {
        try {
            // If the file can't be opened, logStream keeps its previous value.
            this.logStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
        }

    }

    public void setSendDisabled(boolean disabled) {
        this.sendDisabled = disabled;
    }

    public final boolean dispatchFrame(byte[] frame) {
        // Rejects buffers too short for header and trailer, and declared payloads above 11 bytes,
        // so accepted frames are 9 to 20 bytes; trailing extra bytes are ignored.
        if (frame.length < 9) return false;
        int payloadLen = (frame[1] & 0xFF) + ((frame[2] & 0xFF) << 8);
        if (payloadLen > 11 || frame.length < payloadLen + 9) return false;
        // Incoming frames start with 0x02, whereas sendPacket writes 0x01.
        if (frame[0] != 2) return false;
        if (frame[3] != (byte) 4) return false;
        if ((frame[payloadLen + 6 + 2] & 0xFF) != 0xFF) return false;

        if (Checksum.xorChecksum(frame, 5) != (frame[6 - 1] & 0xFF)) return false;
        // The stored CRC is read low byte first, matching the order sendPacket writes.
        if (Checksum.crc16(frame, payloadLen + 6, 0) != ((frame[payloadLen + 6 + 1] & 0xFF) << 8) + (frame[payloadLen + 6] & 0xFF)) return false;

        byte[] payload = new byte[payloadLen];
        System.arraycopy(frame, 6, payload, 0, payloadLen);

        // Unknown commands still return true, so onBytesReceived does not pass the buffer on to
        // split-frame handling.
        switch (frame[4]) {
            case 16:
                this.context.getAckHandler().onPayload(payload);
                break;
            case -114:
                this.context.getDataHandler().onPayload(payload);
                break;
            case -125:
                this.context.getTestPaperTask().onPayload(payload);
                break;
            default:
                break;
            case -123:
                this.context.getStreamHandler().onPayload(payload);
                break;
            case -113:
                this.context.getEventHandler().onPayload(payload);
                break;
            case -126:
                this.context.getTask().onPayload(payload);
                break;
            case -127:
                try {
                    if (this.logStream != null) {
                        // Logs the whole frame as its signed byte list before the command handler
                        // gets the payload.
                        String logLine = Arrays.toString(frame) + "\n";
                        this.logStream.write(logLine.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                }
                this.context.getCommandHandler().onPayload(payload);
                break;
            case 32:
                this.context.getPacketHandler().onPayload(payload);
                break;
        }
        return true;
    }

    public final boolean handleStreamBlock(byte[] data) {
        StreamHandler streamHandler = this.context.getStreamHandler();
        // A block is consumed only while streaming with a positive blockCount; a count of 1
        // becomes 2 before the block is delivered.
        if (!streamHandler.isStreaming()) {
            return false;
        } else if (streamHandler.blockCount <= 0) {
            return false;
        } else {
            if (streamHandler.blockCount == 1) {
                ++streamHandler.blockCount;
            }

            streamHandler.onBlock(data);
            return true;
        }
    }

    // A head part (command -124) starts the CRC that the following continuation part must match
    public final synchronized void handleSplitFrame(byte[] data) {
        // Needs 20 bytes because the continuation check reads indexes 16 to 19.
        if (data.length < 20) {
            return;
        }

        if (data[0] == 2 && data[3] == 4 && data[4] == -124 && Checksum.xorChecksum(data, 5) == (data[5] & 255)) {
            // A head part's CRC is taken over the whole buffer and kept as the seed; the 14 bytes
            // after the header go to the session.
            this.pendingCrc = Checksum.crc16(data, data.length, 0);
            byte[] head = new byte[14];
            System.arraycopy(data, 6, head, 0, 14);
            this.context.getSession().setHeadFrame(true);
            this.context.getSession().onPayload(head);
        }

        // A continuation part has 0 at 16 and 0xFF at 19; its CRC over all but the last three
        // bytes, seeded by pendingCrc, must equal bytes 17 and 18 read low byte first.
        if ((data[16] & 255) == 0 && (data[19] & 255) == 255) {
            int crc = Checksum.crc16(data, data.length - 3, this.pendingCrc);
            this.pendingCrc = 0;
            if (crc == ((data[18] & 255) << 8) + (data[17] & 255)) {
                byte[] rest = new byte[16];
                System.arraycopy(data, 0, rest, 0, 16);
                this.context.getSession().setHeadFrame(false);
                this.context.getSession().onPayload(rest);
            }
        }

    }

    public final synchronized boolean handleFixedFrame(byte[] frame) {
        if (20 != frame.length) {
            return false;
        } else {
            Session session = this.context.getSession();
            // Command -121 frames pass bytes 6 to 19 to the session as a head frame, without
            // checksum checks.
            if (frame[0] == 2 && frame[3] == 4 && frame[4] == -121) {
                byte[] info = new byte[14];
                System.arraycopy(frame, 6, info, 0, 14);
                session.setHeadFrame(true);
                session.onPayload(info);
            } else {
                // Otherwise, while the session is receiving, bytes 0 to 15 form a continuation,
                // provided bytes 18 and 19 are 0xFF and 0x00.
                if (!session.isReceiving() ||
                        frame[18] != -1 || frame[19] != 0) {
                    return false;
                }

                byte[] payload = new byte[16];
                System.arraycopy(frame, 0, payload, 0, 16);
                session.setHeadFrame(false);
                session.onPayload(payload);
            }

            return true;
        }
    }

    @KeepNotProguard
    public synchronized void onBytesReceived(byte[] data) {
        // Order matters: a 20-byte buffer reaches dispatchFrame only if handleFixedFrame rejects
        // it.
        if (this.handleFixedFrame(data)) {
            return;
        } else if (this.handleStreamBlock(data)) {
            return;
        } else if (!this.dispatchFrame(data)) {
            this.handleSplitFrame(data);
        }
    }
}
