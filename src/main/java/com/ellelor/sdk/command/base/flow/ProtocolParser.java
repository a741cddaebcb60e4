/*
 * Reassembles received byte chunks into whole packets and passes each valid one to the callback.
 * The byte at index 1, or bytes 1–2 in wide mode, gives the packet size. A shorter chunk is held
 * in a queue until enough bytes arrive, and bytes past a packet's end are parsed again as the
 * start of the next. Each packet is checked for a 0xA0 start byte and a trailing checksum before
 * its command byte at index 5 is delivered.
 */
package com.ellelor.sdk.command.base.flow;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.command.callback.CommandParseCallback;

import java.util.LinkedList;
import java.util.Queue;

public class ProtocolParser {

    private static final String TAG = "ProtocolParser";

    private final CommandParseCallback callback;
    private boolean wideLength = false;
    /**
     * 期望的包长度
     */
    private int expectedLength = 0;
    private final Queue<Byte> buffer = new LinkedList<>();

    public ProtocolParser(CommandParseCallback callback, boolean wideLength) {
        this.wideLength = false;
        this.callback = callback;
        this.wideLength = wideLength;
    }

    /**
     * Drops any partial packet, so the next chunk is read as a fresh packet start.
     */
    public void clearBuffer(){
        buffer.clear();
    }

    public synchronized void parseCommand(byte[] buffer) {
        // copy data to queue
        if (this.buffer.size() == 0) {
            // This path runs only when no partial packet is held. A chunk too short to hold the
            // length field is dropped, not held.
            int headerLen = wideLength ? 3 : 2;
            if (buffer.length < headerLen) {
                Log.e(TAG, "parseCommand() len is error!");
                return;
            }
            int lenHigher;
            byte lenLower;
            int len;
            if (wideLength) {
                lenHigher = buffer[1] & 0xFF;
                lenLower = buffer[2];
                // Wide example: bytes 0x01 and 0x02 give len 258 and a 262-byte packet.
                len = 256 * lenHigher + (lenLower & 0xFF);
            } else {
                // Narrow example: 0x05 gives len 4 and an 8-byte packet.
                len = (buffer[1] & 0xFF) - 1;
            }
            final int dataLen = 4 + len;
            // Rejects totals under 6, where the command byte at index 5 could not exist; in narrow
            // mode that means a length byte of 0 to 2.
            if (dataLen < 6) {
                Log.e(TAG, "parseCommand() len is error!");
                return;
            }
            if(buffer.length == dataLen) {
                byte command = buffer[5];
                checkCommand(buffer, command & 0xFF);
            }

            if (buffer.length < dataLen) {
                for (byte item : buffer) {
                    this.buffer.add(item);
                }
                expectedLength = dataLen;
            }

            if (buffer.length > dataLen) {
                byte[] temp = new byte[dataLen];
                System.arraycopy(buffer, 0, temp, 0, dataLen);
                byte command = temp[5];
                checkCommand(temp, command & 0xFF);
                int newLen = buffer.length - dataLen;
                byte[] b = new byte[newLen];
                System.arraycopy(buffer, dataLen, b, 0, newLen);
                parseCommand(b);
            }
        } else {
            for (byte item : buffer) {
                this.buffer.add(item);
            }
            // Takes exactly one packet from the queue. expectedLength is reset, and any surplus is
            // re-parsed as the start of a new packet.
            if (this.buffer.size() >= expectedLength) {
                byte[] element = new byte[expectedLength];
                for (int i = 0; i < expectedLength; i++) {
                    element[i] = pollByte(this.buffer);
                }

                byte command = element[5];
                checkCommand(element, command & 0xFF);
                int restLen = this.buffer.size();
                expectedLength = 0;
                if (restLen > 0) {
                    byte[] rest = new byte[restLen];
                    for (int i = 0; i < restLen; i++) {
                        rest[i] = pollByte(this.buffer);
                    }
                    parseCommand(rest);
                }
            }
        }
    }

    private void checkCommand(byte[] buffer, int command) {
        Log.i(TAG, "checkCommand  command Id: " + String.format("0x%02X", command)
                + ", data len:" + buffer.length + " - command: " + ByteBufferUtil.Bytes2HexString(buffer));
        // Needs more than 6 bytes and the 0xA0 start byte; a packet that fails this or the
        // checksum is only logged.
        if (buffer.length > 6 && (buffer[0] & 0xFF) == 0XA0) {
            byte crc = buffer[buffer.length - 1];
            byte xor = computeChecksum(buffer);
            if (crc == xor) {
                buffer = ByteBufferUtil.bytesCuttForProductProtocol(6, buffer);
                callback.onCommandParse(command, buffer);
            } else {
                Log.e(TAG, "getCommandFromData() crc is error!");
            }
        } else {
            Log.e(TAG, "getCommandFromData() len is error!");
        }
    }

    /**
     * Adds the bytes after the length field (from index 2, or 3 in wide mode) up to, but not
     * including, the last byte, and keeps the low 8 bits.
     */
    private byte computeChecksum(byte[] buffer) {
        int checksum = 0;
        int start = 2;
        if (wideLength) {
            start = 3;
        }
        for (int i = start; i < buffer.length - 1; i++) {
            checksum = checksum + buffer[i];
        }
        return (byte) checksum;
    }

    private byte pollByte(Queue<Byte> b) {
        if (!b.isEmpty()) {
            byte result = b.element();
            b.remove();
            return result;
        } else {
            return 0;
        }
    }
}
