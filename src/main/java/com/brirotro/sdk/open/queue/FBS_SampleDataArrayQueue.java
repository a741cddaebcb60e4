/*
 * Stores arrays of SampleData in a disk-backed IBigQueue, with one queue entry per add call
 * holding the whole array encoded by FBS_SampleDataUtils. Reads decode entries back into arrays.
 * The peek variants leave entries in place, while remove and getAll dequeue first, decode
 * afterward and then call gc. The constructor opens bigQueue under flatbufferQueueName, every
 * method works through that one instance, and close releases it. Most read failures are logged and
 * turned into null or a shorter list rather than thrown.
 */
package com.brirotro.sdk.open.queue;

import com.brirotro.bigqueue.BigQueueImpl;
import com.brirotro.bigqueue.IBigQueue;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.open.proto.flatbuffer.FBS_SampleDataUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FBS_SampleDataArrayQueue implements IArrayQueue<SampleData> {

    public final static String TAG = "SampleDataQueue";
    public IBigQueue bigQueue;
    /**
     * Name actually passed to BigQueueImpl: the caller's queueName plus "_flatbuffer", so it
     * differs from the name SampleDataQueue uses for the same queueName.
     */
    public String flatbufferQueueName;

    public FBS_SampleDataArrayQueue(String queueDir, String queueName) {
        // Defaults give a pageSize of 2 and an indexSize of 0.
        this(queueDir, queueName, 2, 0);
    }

    public FBS_SampleDataArrayQueue(String queueDir, String queueName, int pageSize, int indexSize) {
        flatbufferQueueName = queueName + "_flatbuffer";
        try {
            // pageSize counts megabytes, so the default 2 becomes 2 * 1024 * 1024 = 2097152 bytes,
            // and values of 2048 or more exceed the int range. The last argument is 15 plus
            // indexSize, which is 15 by default.
            bigQueue = new BigQueueImpl(queueDir, flatbufferQueueName, pageSize * 1024 * 1024, 15 + indexSize);
        } catch (IOException e) {
            LogUtils.e(TAG, e, "initialize queue failed, queueName = " + flatbufferQueueName);
            // Opening failures are rethrown unchecked, so every constructed object has bigQueue
            // set.
            throw new IllegalStateException("initialize queue failed, queueName = " + flatbufferQueueName, e);
        }
    }

    @Override
    public void add(SampleData... sampleDatas) throws IOException {
        // The whole varargs array becomes a single entry, so later reads return it as one array;
        // errors from encoding or enqueue propagate to the caller.
        byte[] data = FBS_SampleDataUtils.serializeSampleDataArray(sampleDatas);
        bigQueue.enqueue(data);
    }

    @Override
    public SampleData[] peek() {
        try {
            // Reads the front entry without dequeuing it; any failure, including in decoding, is
            // logged and yields null.
            byte[] data = bigQueue.peek();
            return FBS_SampleDataUtils.deserializeSampleDataArray(data);
        } catch (Exception e) {
            LogUtils.e(TAG, e, "peek data from queue failed, queueName = " + flatbufferQueueName + ", e = " + e.getMessage());
            return null;
        }
    }

    @Override
    public SampleData[] remove(boolean needDeserialize) {
        SampleData[] data = null;
        try {
            // The entry is dequeued before decoding, so it is gone even when decoding fails or
            // needDeserialize is false, and null is returned in both cases.
            byte[] rawData = bigQueue.dequeue();
            if (needDeserialize) {
                data = FBS_SampleDataUtils.deserializeSampleDataArray(rawData);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "remove data from queue failed, queueName = " + flatbufferQueueName);
        } finally {
            // gc runs after every remove attempt, successful or not.
            gc();
        }
        return data;
    }

    @Override
    public List<SampleData[]> peek(int count) {
        List<SampleData[]> dataList = new ArrayList<>();
        // Entries that fail to decode are only printed and skipped, so the list can be shorter
        // than the entries peeked and list positions can stop matching queue positions.
        List<byte[]> datas = bigQueue.peek(count);
        for (int i = 0; i < datas.size(); i++) {
            try {
                dataList.add(FBS_SampleDataUtils.deserializeSampleDataArray(datas.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataList;
    }

    @Override
    public List<SampleData[]> remove(long count, boolean isDeserialize) {
        List<SampleData[]> dataList = new ArrayList<>();
        try {
            // Entries are dequeued before any decoding. With isDeserialize false they are
            // discarded and an empty list is returned; an entry that fails to decode is logged
            // with its index and dropped while the rest are still returned.
            List<byte[]> rawDataList = bigQueue.dequeue(count);
            if (isDeserialize) {
                for (int i = 0; i < rawDataList.size(); i++) {
                    byte[] rawData = rawDataList.get(i);
                    try {
                        dataList.add(FBS_SampleDataUtils.deserializeSampleDataArray(rawData));
                    } catch (Exception e) {
                        LogUtils.e(TAG, e, "deserialize data failed, queueName = " + flatbufferQueueName + ", index = " + i);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "remove data from queue failed, queueName = " + flatbufferQueueName);
        } finally {
            gc();
        }
        return dataList;
    }

    @Override
    public void clear() {
        try {
            bigQueue.removeAll();
        } catch (IOException e) {
            LogUtils.e(e);
        }
    }

    @Override
    public void close() {
        try {
            // IOException on close is ignored without logging.
            bigQueue.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void flush() {
        try {
            bigQueue.flush();
        } catch (Exception e) {
            LogUtils.e(TAG, e, "flush queue failed, queueName = " + flatbufferQueueName);
        }
    }

    @Override
    public void gc() {
        try {
            bigQueue.gc();
        } catch (IOException e) {
        }
    }

    @Override
    public List<SampleData[]> getAll() {
        List<SampleData[]> dataList = new ArrayList<>();
        // Exceptions from dequeueAll are not caught here, so they propagate and gc is skipped; a
        // decode failure after dequeuing drops only that entry.
        List<byte[]> datas = bigQueue.dequeueAll();
        for (int i = 0; i < datas.size(); i++) {
            try {
                dataList.add(FBS_SampleDataUtils.deserializeSampleDataArray(datas.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gc();
        return dataList;
    }

    public String getName() {
        return flatbufferQueueName;
    }

    @Override
    public boolean isEmpty() {
        return bigQueue.isEmpty();
    }

    @Override
    public List<SampleData[]> peekAll() {
        List<SampleData[]> dataList = new ArrayList<>();
        // Same print-and-skip decoding as peek(count), over every entry without removing any.
        List<byte[]> datas = bigQueue.peekAll();
        for (int i = 0; i < datas.size(); i++) {
            try {
                dataList.add(FBS_SampleDataUtils.deserializeSampleDataArray(datas.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataList;
    }

    @Override
    public long size() {
        return bigQueue.size();
    }
}
