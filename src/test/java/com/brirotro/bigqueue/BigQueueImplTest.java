/*
 * Tests for BigQueueImpl, a queue of byte arrays stored in page files in a folder. One test checks
 * first-in-first-out order and that items remain after a close and reopen. The other uses tiny
 * pages to check that items roll over into new page files and that gc deletes pages that have been
 * fully read.
 */
package com.brirotro.bigqueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.List;

public class BigQueueImplTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static byte[] item(int i) {
        return ("sample-" + i).getBytes();
    }

    @Test
    public void itemsLeaveInOrderAndSurviveAReopen() throws Exception {
        // The queue is named by folder and name, so opening the same pair again at 451 reads the
        // same data.
        IBigQueue queue = new BigQueueImpl(dir.getRoot().getPath(), "samples", 2 * 1024 * 1024, 15);
        for (int i = 0; i < 5; i++) queue.enqueue(item(i));
        assertArrayEquals(item(0), queue.dequeue());
        // getRear returns the last item enqueued and leaves it in the queue.
        assertArrayEquals(item(4), queue.getRear());
        queue.close();

        IBigQueue reopened = new BigQueueImpl(dir.getRoot().getPath(), "samples", 2 * 1024 * 1024, 15);
        // Five were enqueued and one dequeued before the close, which leaves 4.
        assertEquals(4, reopened.size());
        assertArrayEquals(item(1), reopened.peek());
        List<byte[]> two = reopened.dequeue(2);
        // dequeue(2) returns items in queue order, so item 1 comes first and item 2 second.
        assertArrayEquals(item(2), two.get(1));
        assertEquals(2, reopened.dequeueAll().size());
        assertTrue(reopened.isEmpty());
        // dequeue on an empty queue gives null rather than throwing.
        assertNull(reopened.dequeue());
    }

    @Test
    public void itemsRollOverSmallPagesAndGcDropsTheReadOnes() throws Exception {
        // each item takes 4 + 8 bytes, so a 30-byte page holds two
        IBigQueue queue = new BigQueueImpl(dir.getRoot().getPath(), "small", 30, 15);
        // Six items of 12 bytes, two to a page, fill pages 0, 1 and 2.
        for (int i = 0; i < 6; i++) queue.enqueue(item(i));
        File folder = new File(dir.getRoot(), "small");
        assertTrue(new File(folder, "page-2.dat").exists());

        assertEquals(3, queue.dequeue(3).size());
        assertEquals(3, queue.peekAll().size());
        assertArrayEquals(item(3), queue.getFront());
        // After three reads page 0 is fully read and page 1 half read, so gc deletes only page 0.
        queue.gc();
        assertTrue(!new File(folder, "page-0.dat").exists() && new File(folder, "page-1.dat").exists());

        queue.removeAll();
        assertEquals(0, queue.size());
        queue.enqueue(item(9));
        // peek(5) on a queue holding one item returns a list of just that one.
        assertArrayEquals(item(9), queue.peek(5).get(0));
    }
}
