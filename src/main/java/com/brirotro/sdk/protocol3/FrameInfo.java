/*
 * Parses length-prefixed records into one text field and one signed 16-bit value with its kind
 * byte; a later record of the same type overwrites an earlier one.
 */
package com.brirotro.sdk.protocol3;

public class FrameInfo {
    public byte kind;
    public String text;
    public int value;

    public FrameInfo(byte[] data) {
        this.text = null;
        this.value = 0;
        this.kind = 0;

        // Walks length/type records: type 9 carries text, type -1 a 16-bit value
        for(int i = 0; i < data.length - 1; ++i) {
            byte length = (data[i]);
            byte type = (data[i + 1]);
            if (type == 9) {
                // Length counts the type byte, so the text is length - 1 bytes; adding length plus
                // the loop's ++i lands on the next record.
                int textLength = length - 1;
                if (textLength < 0 || i + 2 + textLength > data.length) {
                    break;
                }
                byte[] textBytes = new byte[textLength];
                System.arraycopy(data, i + 2, textBytes, 0, textLength);
                this.text = new String(textBytes);
                i += length;
            } else {
                if (length < 0) {
                    break;
                }
                i += length;
                if (type == -1) {
                    if (i < 2 || i >= data.length) {
                        break;
                    }
                    // Here i is the record's last byte: for bytes 04 FF 07 34 12, kind is 7 and
                    // the value is 0x1234 = 4660.
                    this.value = (data[i - 1] & 255) + ((data[i] & 255) << 8);
                    // Maps values above 32768 to negatives, so 0xFFFE gives -2.
                    if (this.value > 32768) {
                        this.value += -65536;
                    }

                    this.kind = (data[i - 2]);
                }
            }
        }

    }

    public byte getKind() {
        return this.kind;
    }

    public String getText() {
        return this.text;
    }

    public int getValue() {
        return this.value;
    }
}
