package com.brirotro.sdk.io2;

/**
 * Simple helper class used for reusing byte/char arrays.
 */
public class BufferRecycler {

    /**
     * Byte and char slots share index numbers but select separate arrays.
     */
    public static final int BYTE_SLOT_0 = 0;
    public static final int BYTE_SLOT_1 = 1;
    public static final int BYTE_SLOT_2 = 2;
    public static final int BYTE_SLOT_3 = 3;
    public static final int CHAR_SLOT_0 = 0;
    public static final int CHAR_SLOT_1 = 1;
    public static final int CHAR_SLOT_2 = 2;
    public static final int CHAR_SLOT_3 = 3;

    /**
     * Minimum size per slot. An index above 3 throws here, even when more slots were allocated.
     */
    public static final int[] BYTE_SIZES = {8000, 8000, 2000, 2000};
    public static final int[] CHAR_SIZES = {4000, 4000, 200, 200};

    public final byte[][] byteBuffers;
    public final char[][] charBuffers;

    public BufferRecycler() {
        this(4, 4);
    }

    /**
     * Each index must stay below its slot count and below the size table length of 4.
     */
    public BufferRecycler(int bbCount, int cbCount) {
        byteBuffers = new byte[bbCount][];
        charBuffers = new char[cbCount][];
    }

    public final byte[] allocByteBuffer(int ix) {
        return allocByteBufferOfSize(ix, 0);
    }

    public byte[] allocByteBufferOfSize(int ix, int minSize) {
        byte[] buffer;

        final int byteBufferLength = byteBufferSize(ix);

        // The request is raised to the slot default; asking for 100 bytes in slot 2 yields 2000.
        if (minSize < byteBufferLength)
            minSize = byteBufferLength;
        buffer = byteBuffers[ix];

        // A cached buffer that is too small stays in the slot. A reused one is removed, so it is
        // never handed out twice before release.
        if (buffer == null || buffer.length < minSize) {
            buffer = newByteArray(minSize);
        } else {
            byteBuffers[ix] = null;
        }

        return buffer;
    }

    public final char[] allocCharBuffer(int ix) {
        return allocCharBufferOfSize(ix, 0);
    }

    public char[] allocCharBufferOfSize(int ix, int minSize) {
        char[] buffer;

        final int charBufferLength = charBufferSize(ix);

        if (minSize < charBufferLength)
            minSize = charBufferLength;
        buffer = charBuffers[ix];

        if (buffer == null || buffer.length < minSize) {
            buffer = newCharArray(minSize);
        } else {
            charBuffers[ix] = null;
        }

        return buffer;
    }

    /*
    /**********************************************************************
    /* Overridable factory methods
    /**********************************************************************
     */

    public byte[] newByteArray(int size) {
        return new byte[size];
    }

    /**
     * Passed buffer is of specific length depending on bufferId.
     */
    public int byteBufferSize(int bufferId) {
        return BYTE_SIZES[bufferId];
    }

    public char[] newCharArray(int size) {
        return new char[size];
    }

    /**
     * Passed buffer is of specific length depending on bufferId.
     */
    public int charBufferSize(int bufferId) {
        return CHAR_SIZES[bufferId];
    }

    /*
    /**********************************************************************
    /* Public API
    /**********************************************************************
     */

    /**
     * Method called to release state buffer to use for fulfilling future allocation requests
     * of specific type.
     *
     * @param ix     Type of state buffer being released
     * @param buffer Buffer to keep for reuse
     */
    public final void releaseByteBuffer(int ix, byte[] buffer) {
        // Overwrites whatever the slot held, without checking size; passing null empties the slot.
        byteBuffers[ix] = buffer;
    }

    public void releaseCharBuffer(int ix, char[] buffer) {
        charBuffers[ix] = buffer;
    }

}
