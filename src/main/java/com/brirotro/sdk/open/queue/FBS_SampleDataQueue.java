/*
 * Stores SampleData items one per entry in a disk-backed IBigQueue, encoding each with
 * FBS_SampleDataUtils on add and decoding it on every read. Besides peek and remove at the front,
 * it reads single items through getLatest and getRear, which call bigQueue.getFront and
 * bigQueue.getRear. Removing methods dequeue raw bytes before decoding and then call gc, and clear
 * also ends with gc. Most methods catch failures and return a fallback such as null, true or a
 * shorter list. Exceptions still escape from add, size, and the bulk reads' calls into bigQueue.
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

public class FBS_SampleDataQueue implements IQueue<SampleData> {

    public final static String TAG = "SampleDataQueue";
    public IBigQueue bigQueue;
    /**
     * Same naming as the array queue: BigQueueImpl receives queueName plus "_flatbuffer".
     */
    public String flatbufferQueueName;

    public FBS_SampleDataQueue(String queueDir, String queueName) {
        this(queueDir, queueName, 2, 0);
    }

    public FBS_SampleDataQueue(String queueDir, String queueName, int pageSize, int indexSize) {
        flatbufferQueueName = queueName + "_flatbuffer";
        try {
            // pageSize is turned into bytes, 2097152 for the default 2; 15 + indexSize is passed
            // as given, 15 by default.
            bigQueue = new BigQueueImpl(queueDir, flatbufferQueueName, pageSize * 1024 * 1024, 15 + indexSize);
        } catch (Exception e) {
            // The failure is logged and not rethrown, so the object is still created with bigQueue
            // left null.
            LogUtils.e(TAG, e, "initialize queue failed, queueName = " + flatbufferQueueName);
        }
    }

    @Override
    public void add(SampleData... sampleDatas) throws IOException {
        // Each item is encoded and enqueued as its own entry in turn. If one of them throws, the
        // items before it stay enqueued and the later ones are not added.
        for (SampleData data : sampleDatas) {
            byte[] rawData = FBS_SampleDataUtils.serializeSampleData(data);
            bigQueue.enqueue(rawData);
        }
    }

    @Override
    public SampleData getLatest() {
        try {
            // Reads through bigQueue.getFront; any failure is logged and returns null.
            byte[] data = bigQueue.getFront();
            return FBS_SampleDataUtils.deserializeSampleData(data);
        } catch (Exception e) {
            LogUtils.e(TAG, e, "peek data from queue failed, queueName = " + flatbufferQueueName + ", e = " + e.getMessage());
            return null;
        }
    }

    @Override
    public SampleData getRear() {
        try {
            // Reads through bigQueue.getRear, the opposite end from getLatest, under the same
            // null-on-failure rule.
            byte[] data = bigQueue.getRear();
            return FBS_SampleDataUtils.deserializeSampleData(data);
        } catch (Exception e) {
            LogUtils.e(TAG, e, "peek data from queue failed, queueName = " + flatbufferQueueName + ", e = " + e.getMessage());
            return null;
        }
    }

    @Override
    public SampleData peek() {
        try {
            byte[] data = bigQueue.peek();
            return FBS_SampleDataUtils.deserializeSampleData(data);
        } catch (Exception e) {
            LogUtils.e(TAG, e, "peek data from queue failed, queueName = " + flatbufferQueueName + ", e = " + e.getMessage());
            return null;
        }
    }

    @Override
    public SampleData remove(boolean needDeserialize) {
        SampleData data = null;
        try {
            // Dequeued before decoding, so the item is lost when decoding fails or needDeserialize
            // is false, and null is returned either way.
            byte[] rawData = bigQueue.dequeue();
            if (needDeserialize) {
                data = FBS_SampleDataUtils.deserializeSampleData(rawData);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "remove data from queue failed, queueName = " + flatbufferQueueName);
        } finally {
            // gc follows every removal attempt.
            gc();
        }
        return data;
    }

    @Override
    public List<SampleData> peek(int count) {
        List<SampleData> dataList = new ArrayList<>();
        // Failed decodes are printed and skipped, so the returned list may be shorter than the
        // entries peeked; nothing is removed.
        List<byte[]> datas = bigQueue.peek(count);
        for (int i = 0; i < datas.size(); i++) {
            try {
                dataList.add(FBS_SampleDataUtils.deserializeSampleData(datas.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataList;
    }

    @Override
    public List<SampleData> remove(long count, boolean isDeserialize) {
        List<SampleData> dataList = new ArrayList<>();
        try {
            // Entries are dequeued before decoding. With isDeserialize false an empty list comes
            // back, and a failed decode drops just that item, logged without its index.
            List<byte[]> rawDataList = bigQueue.dequeue(count);
            if (isDeserialize) {
                for (int i = 0; i < rawDataList.size(); i++) {
                    byte[] rawData = rawDataList.get(i);
                    try {
                        dataList.add(FBS_SampleDataUtils.deserializeSampleData(rawData));
                    } catch (Exception e) {
                        LogUtils.e(TAG, e, "deserialize data failed, queueName = " + flatbufferQueueName);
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
        } catch (Exception e) {
            LogUtils.e(e);
        } finally {
            // gc runs after removeAll whether or not it succeeded.
            gc();
        }
    }

    @Override
    public void close() {
        try {
            // Errors from close, flush and gc are swallowed without logging.
            bigQueue.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void flush() {
        try {
            bigQueue.flush();
        } catch (Exception e) {
        }
    }

    @Override
    public void gc() {
        try {
            bigQueue.gc();
        } catch (Exception e) {
        }
    }

    @Override
    public List<SampleData> getAll() {
        List<SampleData> dataList = new ArrayList<>();
        // dequeueAll is outside any try, so its exceptions propagate and gc is skipped; decode
        // failures drop only the affected item.
        List<byte[]> datas = bigQueue.dequeueAll();
        for (int i = 0; i < datas.size(); i++) {
            try {
                dataList.add(FBS_SampleDataUtils.deserializeSampleData(datas.get(i)));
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
        try {
            return bigQueue.isEmpty();
        } catch (Exception e) {
            // Any failure, including a null bigQueue, reports the queue as empty.
            return true;
        }
    }

    @Override
    public List<SampleData> peekAll() {
        List<SampleData> dataList = new ArrayList<>();
        // Decodes every entry in place with the same print-and-skip rule as peek(count).
        List<byte[]> datas = bigQueue.peekAll();
        for (int i = 0; i < datas.size(); i++) {
            try {
                dataList.add(FBS_SampleDataUtils.deserializeSampleData(datas.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataList;
    }

    @Override
    public long size() {
        // Unlike isEmpty this call is not guarded, so failures here propagate.
        return bigQueue.size();
    }
}
