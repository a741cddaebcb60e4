/*
 * Collects written bytes in memory as a chain of byte arrays. The write methods fill currentBlock,
 * and when it runs out, allocateNextBlock moves it onto completedBlocks and starts a larger block;
 * the moved block counts at its full length. toByteArray then joins every completed block and the
 * used part of the current block into one array. Callers may also write straight into
 * getCurrentBlock and report the new position with setCurrentLength. When a BufferRecycler is
 * given, it supplies the first block and takes it back on release.
 */
package com.brirotro.sdk.io2;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Output stream that collects bytes in a list of blocks and gives
 * direct access to the block currently being filled.
 */
public final class ByteArrayBuilder extends OutputStream {
    public static final int INITIAL_BLOCK_SIZE = 500;
    public static final int MAX_BLOCK_SIZE = 1 << 18; // 256k

    public static final byte[] NO_BYTES = new byte[0];

    public static final int DEFAULT_BLOCK_ARRAY_LENGTH = 40;

    /**
     * May be null; then the first block is allocated directly and release only resets the
     * counters.
     */
    public final BufferRecycler recycler;

    public final LinkedList<byte[]> completedBlocks = new LinkedList<byte[]>();

    /**
     * Number of bytes within all previously allocated and completed
     * blocks.
     */
    public int completedBytes;

    /**
     * Pointer to the block that is being used for building output,
     * if not yet completed.
     */
    public byte[] currentBlock;

    /**
     * Pointer to next available index within {@link #currentBlock}
     */
    public int currentLength;

    public ByteArrayBuilder() {
        this(null);
    }

    public ByteArrayBuilder(BufferRecycler release) {
        this(release, INITIAL_BLOCK_SIZE);
    }

    public ByteArrayBuilder(int firstBlockSize) {
        this(null, firstBlockSize);
    }

    /**
     * With a recycler, firstBlockSize is ignored and the block comes from slot BYTE_SLOT_2, which
     * with the default BufferRecycler sizes is at least 2000 bytes.
     */
    public ByteArrayBuilder(BufferRecycler release, int firstBlockSize) {
        recycler = release;
        currentBlock = null == recycler ? new byte[firstBlockSize] : recycler.allocByteBuffer(BufferRecycler.BYTE_SLOT_2);
    }

    /*
    /**********************************************************
    /* OutputStream implementation
    /**********************************************************
     */

    @Override
    public void close() {
    }

    /**
     * Both close and flush do nothing because all output stays in memory, so the builder remains
     * writable after close.
     */
    @Override
    public void flush() {
    }

    /**
     * Clears the counters and completed blocks, then hands back to the recycler only the block
     * held in currentBlock at that moment.
     */
    public void release() {
        reset();
        if (null != recycler) {
            if (null != currentBlock) {
                recycler.releaseByteBuffer(BufferRecycler.BYTE_SLOT_2, currentBlock);
                currentBlock = null;
            }
        }
    }

    @Override
    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int len) {
        // Copies what fits, then moves to a new block. Example: with a 500-byte block at length
        // 450, writing 120 copies 50, allocates a 1000-byte block, and copies the remaining 70
        // there. A len of 0 copies nothing and ends the loop.
        while (true) {
            int max = currentBlock.length - currentLength;
            int amount = Math.min(max, len);
            if (amount > 0) {
                System.arraycopy(data, offset, currentBlock, currentLength, amount);
                offset += amount;
                currentLength += amount;
                len -= amount;
            }
            if (len <= 0) {
                break;
            }
            allocateNextBlock();
        }
    }

    /*
    /**********************************************************
    /* Additional write methods for efficiency
    /**********************************************************
     */

    @Override
    public void write(int b) {
        writeByte(b);
    }

    /**
     * Fast byte-element write method.
     */
    public void writeByte(int b) {
        if (currentLength >= currentBlock.length) {
            allocateNextBlock();
        }
        currentBlock[currentLength++] = (byte) b;
    }

    public void writeInt16(int val) {
        int currentLength0 = currentLength;
        // The fast path needs room for both bytes, meaning currentLength is at most length minus
        // 2; otherwise writeByte may switch blocks between the two bytes. The high byte goes
        // first, so 0x1234 writes 0x12 then 0x34.
        if (1 + currentLength0 < currentBlock.length) {
            currentBlock[currentLength0] = (byte) (val >> 8);
            currentBlock[currentLength0 + 1] = (byte) val;
            currentLength += 2;
        } else {
            writeByte(val >> 8);
            writeByte(val);
        }
    }

    public void writeInt24(int val) {
        int currentLength0 = currentLength;
        // Works like writeInt16 for three bytes, high byte first; the byte casts drop any bits
        // above the lowest 24.
        if (2 + currentLength0 < currentBlock.length) {
            currentBlock[currentLength0++] = (byte) (val >> 16);
            currentBlock[currentLength0++] = (byte) (val >> 8);
            currentBlock[currentLength0] = (byte) val;
            currentLength += 3;
        } else {
            writeByte(val >> 16);
            writeByte(val >> 8);
            writeByte(val);
        }
    }

    /*
    /**********************************************************
    /* Extended API
    /**********************************************************
     */

    public byte[] completeAndGetBlock() {
        // The whole old block, including any unused tail, counts as completed, so the returned
        // block is a fresh, empty one.
        allocateNextBlock();
        return currentBlock;
    }

    public byte[] getCurrentBlock() {
        return currentBlock;
    }

    public int getCurrentLength() {
        return currentLength;
    }

    /**
     * Keeps currentBlock as it is, so after growth the next round writes into the last, larger
     * block.
     */
    public void reset() {
        completedBytes = 0;
        currentLength = 0;
        if (!completedBlocks.isEmpty()) {
            completedBlocks.clear();
        }
    }

    public byte[] resetAndGetBlock() {
        reset();
        return currentBlock;
    }

    public void setCurrentLength(int len) {
        currentLength = len;
    }

    public byte[] toByteArray() {
        int totalLen = completedBytes + currentLength;
        // No data gives the shared zero-length array, the same instance on every such call.
        if (totalLen == 0) {
            return (NO_BYTES);
        }
        byte[] result = new byte[totalLen];
        int offset = 0;
        Iterator<byte[]> it = completedBlocks.iterator();
        while (it.hasNext()) {
            byte[] block = it.next();
            int len = block.length;
            System.arraycopy(block, 0, result, offset, len);
            offset += len;
        }
        // Completed blocks are copied in full, but only the used prefix of the current block is
        // copied.
        System.arraycopy(currentBlock, 0, result, offset, currentLength);
        offset += currentLength;

        if (offset != totalLen) { // sanity check
            throw new RuntimeException("Internal error: total len assumed to be " + totalLen + ", copied " + offset + " bytes");
        }
        // Resets only when completed blocks existed; content held in a single block stays, so a
        // second call returns the same bytes again.
        if (!completedBlocks.isEmpty()) {
            reset();
        }
        return result;
    }

    // note: must be used with care!
    public byte[] toByteArrayOfLength(int length) {
        // length must not exceed the current block's size, or the copy from currentBlock throws.
        currentLength = length;
        return toByteArray();
    }

    public final void allocateNextBlock() {
        // First, let's move current to completed blocks
        completedBytes += currentBlock.length;
        // new block is half the completed size, at least 1000 bytes, at most MAX_BLOCK_SIZE
        int newSize = Math.max(completedBytes >> 1, 1000);
        // Example: after the 500-byte first block, completedBytes is 500, so the next block has
        // 1000 bytes. After that one, 1500 gives 1000 again, and then 2500 gives 1250, so each
        // block is about half the total so far.
        if (newSize > MAX_BLOCK_SIZE) {
            newSize = MAX_BLOCK_SIZE;
        }

        completedBlocks.add(currentBlock);
        currentBlock = new byte[newSize];
        currentLength = 0;
    }
}
