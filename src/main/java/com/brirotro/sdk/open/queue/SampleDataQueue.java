/*
 * Stores arrays of SampleData in a disk-backed IBigQueue as JSON text, with one entry per add
 * call. A shared Gson instance applies SampleDataDeserializer to each element. Reads turn the
 * bytes back into a String and parse it as SampleData[] through sampleDataArrayType, and removing
 * methods dequeue first, parse afterward and then call gc. Unlike the flatbuffer queues, it uses
 * queueName unchanged as the storage name, and add logs enqueue failures instead of throwing.
 * peek(count) and peekAll do not catch parse errors, so one malformed entry makes the whole call
 * throw.
 */
package com.brirotro.sdk.open.queue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.brirotro.bigqueue.BigQueueImpl;
import com.brirotro.bigqueue.IBigQueue;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.SampleDataDeserializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SampleDataQueue implements IArrayQueue<SampleData> {

    public final static String TAG = "SampleDataQueue";
    public IBigQueue bigQueue;
    /**
     * Built once in the constructor and shared by every read and write. The registered
     * SampleDataDeserializer decides how each SampleData element is rebuilt from JSON.
     */
    public Gson gson;
    /**
     * Lets Gson parse an entry directly as SampleData[] rather than as a generic list.
     */
    public final static Type sampleDataArrayType = new TypeToken<SampleData[]>() {
    }.getType();
    public String queueName;

    public SampleDataQueue(String queueDir, String queueName) {
        this(queueDir, queueName, 2, 0);
    }

    public SampleDataQueue(String queueDir, String queueName, int pageSize, int indexSize) {
        this.queueName = queueName;
        gson = new GsonBuilder()
                .registerTypeAdapter(SampleData.class, new SampleDataDeserializer())
                .create();
        try {
            // pageSize counts megabytes: 2 gives 2097152 bytes, and 2048 or more exceeds the int
            // range. The last argument is 15 plus indexSize.
            bigQueue = new BigQueueImpl(queueDir, queueName, pageSize * 1024 * 1024, 15 + indexSize);
        } catch (IOException e) {
            LogUtils.e(TAG, e, "initialize queue failed, queueName = " + queueName);
            // Opening failures are rethrown unchecked, so bigQueue is set on every constructed
            // object.
            throw new IllegalStateException("initialize queue failed, queueName = " + queueName, e);
        }
    }

    @Override
    public void add(SampleData... sampleDatas) {
        try {
            // getBytes here and the new String calls on read both use the platform default
            // charset, so data written and read under different defaults may not round-trip.
            byte[] data = gson.toJson(sampleDatas).getBytes();
            bigQueue.enqueue(data);
        } catch (IOException e) {
            // Enqueue failures are logged and not rethrown, so the caller cannot tell that the
            // array was not stored.
            LogUtils.e(TAG, e, "add data to queue failed, queueName = " + queueName);
        }
    }

    @Override
    public SampleData[] peek() {
        try {
            byte[] data = bigQueue.peek();
            // Leaves the entry in place; any failure, including a JSON parse error, is logged and
            // yields null.
            return gson.fromJson(new String(data), sampleDataArrayType);
        } catch (Exception e) {
            LogUtils.e(TAG, e, "peek data from queue failed, queueName = " + queueName);
            return null;
        }
    }

    @Override
    public SampleData[] remove(boolean needDeserialize) {
        SampleData[] data = null;
        try {
            // Dequeued before parsing, so the entry is gone even if parsing fails or
            // needDeserialize is false, and both cases return null.
            byte[] rawData = bigQueue.dequeue();
            if (needDeserialize) {
                data = gson.fromJson(new String(rawData), sampleDataArrayType);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "remove data from queue failed, queueName = " + queueName);
        } finally {
            gc();
        }
        return data;
    }

    @Override
    public List<SampleData[]> peek(int count) {
        List<SampleData[]> dataList = new ArrayList<>();
        List<byte[]> datas = bigQueue.peek(count);
        for (int i = 0; i < datas.size(); i++) {
            // No try here: a parse error from any entry propagates, and the entries already parsed
            // are not returned.
            dataList.add(gson.fromJson(new String(datas.get(i)), sampleDataArrayType));
        }
        return dataList;
    }

    @Override
    public List<SampleData[]> remove(long count, boolean isDeserialize) {
        List<SampleData[]> dataList = new ArrayList<>();
        try {
            // Entries come out before parsing. With isDeserialize false an empty list is returned,
            // and a failed parse drops only that entry after logging.
            List<byte[]> rawDataList = bigQueue.dequeue(count);
            if (isDeserialize) {
                for (int i = 0; i < rawDataList.size(); i++) {
                    byte[] rawData = rawDataList.get(i);
                    try {
                        dataList.add(gson.fromJson(new String(rawData), sampleDataArrayType));
                    } catch (Exception e) {
                        LogUtils.e(TAG, e, "deserialize data failed, queueName = " + queueName);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "remove data from queue failed, queueName = " + queueName);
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
            // Errors from close, flush and gc are ignored without logging.
            bigQueue.close();
        } catch (IOException e) {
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
        } catch (IOException e) {
        }
    }

    @Override
    public List<SampleData[]> getAll() {
        List<SampleData[]> dataList = new ArrayList<>();
        // All entries are dequeued before parsing. An entry that fails to parse is logged and
        // skipped, so the other entries are still returned and gc still runs.
        List<byte[]> datas = bigQueue.dequeueAll();
        for (int i = 0; i < datas.size(); i++) {
            try {
                dataList.add(gson.fromJson(new String(datas.get(i)), sampleDataArrayType));
            } catch (Exception e) {
                LogUtils.e(TAG, e, "deserialize data failed, queueName = " + queueName);
            }
        }
        gc();
        return dataList;
    }

    public String getName() {
        return queueName;
    }

    @Override
    public boolean isEmpty() {
        return bigQueue.isEmpty();
    }

    @Override
    public List<SampleData[]> peekAll() {
        List<SampleData[]> dataList = new ArrayList<>();
        List<byte[]> datas = bigQueue.peekAll();
        for (int i = 0; i < datas.size(); i++) {
            // As in peek(count), a parse error in any entry propagates out of the call.
            dataList.add(gson.fromJson(new String(datas.get(i)), sampleDataArrayType));
        }
        return dataList;
    }

    @Override
    public long size() {
        return bigQueue.size();
    }
}
