package com.brirotro.bigqueue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queue kept in the folder dir/name: items are appended as a length and their bytes to data pages
 * of at most pageSize bytes (an item larger than a page gets a page of its own), and the positions
 * of the oldest and newest items are kept in a meta file, so the queue survives a restart.
 */
public class BigQueueImpl implements IBigQueue {
    private static final String META_FILE = "meta.dat";

    private final File folder;
    private final int pageSize;
    /** Position of the oldest item (head), of the end of the data (tail) and of the newest item. */
    private long headPage, headOffset, tailPage, tailOffset, rearPage, rearOffset, size;

    /**
     * @param indexPageBits log2 of the items an index page holds; the positions are kept in one
     *                      meta file here, so it is not used
     */
    public BigQueueImpl(String dir, String name, int pageSize, int indexPageBits) throws IOException {
        this.folder = new File(dir, name);
        this.pageSize = pageSize;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        File meta = new File(folder, META_FILE);
        if (meta.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(meta))) {
                headPage = in.readLong();
                headOffset = in.readLong();
                tailPage = in.readLong();
                tailOffset = in.readLong();
                rearPage = in.readLong();
                rearOffset = in.readLong();
                size = in.readLong();
            }
        }
    }

    private File page(long index) {
        return new File(folder, "page-" + index + ".dat");
    }

    private void writeMeta() throws IOException {
        try (FileOutputStream file = new FileOutputStream(new File(folder, META_FILE));
             DataOutputStream out = new DataOutputStream(file)) {
            for (long v : new long[]{headPage, headOffset, tailPage, tailOffset, rearPage, rearOffset, size}) {
                out.writeLong(v);
            }
            out.flush();
            file.getFD().sync();
        }
    }

    private byte[] read(long pageIndex, long offset) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(page(pageIndex), "r")) {
            file.seek(offset);
            byte[] data = new byte[file.readInt()];
            file.readFully(data);
            return data;
        }
    }

    /**
     * Reads up to count items from the head; with remove set they leave the queue.
     */
    private synchronized List<byte[]> take(long count, boolean remove) throws IOException {
        List<byte[]> items = new ArrayList<>();
        long p = headPage, o = headOffset;
        while (items.size() < count && items.size() < size) {
            if (p < tailPage && o >= page(p).length()) {
                p++;
                o = 0;
            }
            byte[] data = read(p, o);
            items.add(data);
            o += 4 + data.length;
        }
        if (remove && !items.isEmpty()) {
            headPage = p;
            headOffset = o;
            size -= items.size();
            writeMeta();
        }
        return items;
    }

    private static byte[] first(List<byte[]> items) {
        return items.isEmpty() ? null : items.get(0);
    }

    private List<byte[]> unchecked(long count, boolean remove) {
        try {
            return take(count, remove);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void enqueue(byte[] data) throws IOException {
        if (tailOffset > 0 && tailOffset + 4 + data.length > pageSize) {
            tailPage++;
            tailOffset = 0;
        }
        try (RandomAccessFile file = new RandomAccessFile(page(tailPage), "rw")) {
            file.seek(tailOffset);
            file.writeInt(data.length);
            file.write(data);
        }
        rearPage = tailPage;
        rearOffset = tailOffset;
        tailOffset += 4 + data.length;
        size++;
        writeMeta();
    }

    @Override
    public byte[] dequeue() throws IOException {
        return first(take(1, true));
    }

    @Override
    public List<byte[]> dequeue(long count) throws IOException {
        return take(count, true);
    }

    @Override
    public List<byte[]> dequeueAll() {
        return unchecked(Long.MAX_VALUE, true);
    }

    @Override
    public byte[] peek() throws IOException {
        return first(take(1, false));
    }

    @Override
    public List<byte[]> peek(int count) {
        return unchecked(count, false);
    }

    @Override
    public List<byte[]> peekAll() {
        return unchecked(Long.MAX_VALUE, false);
    }

    @Override
    public byte[] getFront() throws IOException {
        return peek();
    }

    @Override
    public synchronized byte[] getRear() throws IOException {
        return size == 0 ? null : read(rearPage, rearOffset);
    }

    @Override
    public synchronized void removeAll() throws IOException {
        deletePagesBefore(Long.MAX_VALUE);
        headPage = headOffset = tailPage = tailOffset = rearPage = rearOffset = size = 0;
        writeMeta();
    }

    @Override
    public synchronized boolean isEmpty() {
        return size == 0;
    }

    @Override
    public synchronized long size() {
        return size;
    }

    @Override
    public synchronized void gc() throws IOException {
        deletePagesBefore(headPage);
    }

    private void deletePagesBefore(long limit) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String n = f.getName();
            if (n.startsWith("page-") && Long.parseLong(n.substring(5, n.length() - 4)) < limit && !f.delete()) {
                throw new IOException("cannot delete " + f);
            }
        }
    }

    @Override
    public void flush() {
        // Every change is written and synced as it is made.
    }

    @Override
    public void close() {
        // No file stays open between calls.
    }
}
