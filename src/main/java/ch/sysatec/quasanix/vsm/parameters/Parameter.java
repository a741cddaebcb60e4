/*
 * Holds one device parameter as an 8-bit id and a little-endian byte buffer whose capacity is the
 * value length. Factories fill it from raw bytes or from a 4-byte int. Accessors decode those same
 * bytes as an int, a short or UTF-8 text. An empty parameter has no buffer at all.
 */
package ch.sysatec.quasanix.vsm.parameters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

public class Parameter {
    private Parameter(int id, int length) {
        mId = id & 0xFF;
        // A zero length leaves no buffer, so value() returns null, the numeric accessors return 0
        // and valueAsString returns an empty string.
        if (length > 0) {
            mValue = ByteBuffer.allocate(length);
            mValue.order(ByteOrder.LITTLE_ENDIAN);
            mValue.position(0);
        } else {
            mValue = null;
        }
    }

    public static Parameter empty(int id) {
        return new Parameter(id, 0);
    }

    public static Parameter fromBytes(int id, @NonNull byte[] value) {
        Parameter p = new Parameter(id, value.length);
        if (p.mValue != null) {
            // The relative put copies every byte starting at index 0, because the position was set
            // to 0.
            p.mValue.put(value);
        }
        return p;
    }

    public static Parameter fromInteger(int id, int value) {
        Parameter p = new Parameter(id, 4);
        if (p.mValue != null) {
            // The absolute put at index 0 writes little-endian, so 258 is stored as 2, 1, 0, 0.
            p.mValue.putInt(0, value);
        }
        return p;
    }

    public int id() {
        return mId;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Parameter id=%d, len=%d, value=%s", mId, valueLength(), Arrays.toString(value()));
    }

    @Nullable
    public byte[] value() {
        // Returns the buffer's backing array itself, so changing the returned bytes changes this
        // parameter.
        return mValue != null ? mValue.array() : null;
    }

    /**
     * Decodes the first four bytes little-endian; a value shorter than four bytes throws
     * IndexOutOfBoundsException.
     */
    public int valueAsInteger() {
        return mValue != null ? mValue.getInt(0) : 0;
    }

    public short valueAsShort() {
        return mValue != null ? mValue.getShort(0) : 0;
    }

    @NonNull
    public String valueAsString() {
        try {
            return mValue != null ? new String(mValue.array(), "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public int valueLength() {
        return mValue == null ? 0 : mValue.capacity();
    }

    private final int mId;
    @Nullable
    private final ByteBuffer mValue;
}
