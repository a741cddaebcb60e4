/*
 * Buffers flash-recorded samples from one device, runs them through an interceptor chain on its
 * own worker thread, and passes the results to a dispatcher and the database. handleSamples groups
 * incoming samples by the multiple factor and drops any whose timestamps fall behind the last
 * accepted input time. It appends the rest as one array entry to dataQueue and signals the worker.
 * The worker started in onStart waits in waitForData, then, under syncLock, processes the head
 * entry, emits samples newer than the last output time, saves them, copies the raw samples into
 * the bounded algorithmQueue and removes the entry. setDeviceEnabled builds the chain that the
 * worker and the bus handlers use, replays algorithmQueue into it and registers for events; reset
 * tears all of this down.
 */
package com.brirotro.sdk.datahandler;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.command2.StartPatchModeCommand;
import com.brirotro.sdk.dataparser.vv330.ReceiveDataParser_VV330;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.chain.DataChain;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.open.queue.FBS_SampleDataArrayQueue;
import com.brirotro.sdk.open.queue.FBS_SampleDataQueue;
import com.brirotro.sdk.open.queue.IArrayQueue;
import com.brirotro.sdk.open.queue.IQueue;
import com.brirotro.sdk.packetloss.PackageLostInterceptor;
import com.brirotro.sdk.qrs.QrsInterceptor;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.rr.RrInterceptor;
import com.brirotro.sdk.sample.SampleMerger;
import com.brirotro.sdk.algorithm.AlgorithmProcessor;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.vitalmanager.VV330VitalBleManager;
import com.brirotro.sdk.dispatch.DataDispatcher;
import com.brirotro.sdk.algo2.RriInterceptor;
import com.brirotro.sdk.algo2.EteInterceptor;
import com.brirotro.sdk.activity.CalibratedActivityInterceptor;
import com.brirotro.sdk.activity.ActivityHandlerInterceptor;
import com.brirotro.sdk.data.stream.posture.PostureInterceptor;
import com.brirotro.sdk.sample3.EcgSampleProcessor;
import com.brirotro.sdk.temperature2.TempCompensationProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FlashDataHandler extends BaseDataHandler {
    public static final String TAG = "DataHandlerFlash";

    /**
     * Upper bound on the number of entries enqueueFlash keeps in algorithmQueue for replay.
     */
    public static final int MAX_QUEUE_SIZE = 40;

    public DataChain dataChain;
    public Profile profile;
    public Thread thread;
    public Runnable runnable;
    /**
     * Group size that combineSamples waits for in multipleQueue before it releases a batch;
     * volatile so a value set through setMultiple is visible to the worker thread, which reads it
     * in distinctData.
     */
    public volatile int multiple = 1;
    /**
     * Serializes chain and queue work between the worker in handleQueue and the bus handlers, so a
     * baseline change, a flash-finish sample or a counter reset never interleaves with a batch
     * being processed.
     */
    public final Object syncLock = new Object();
    /**
     * When false, distinctData passes every sample and handleSingle skips its output time check;
     * its value is also appended to both key names in the constructor.
     */
    public boolean distinctEnabled = true;
    public Device device;
    public EcgDeviceMaster deviceMaster;

    /**
     * queueNotEmpty lets the worker sleep in waitForData until signalQueue runs after an enqueue
     * or during reset.
     */
    public final ReentrantLock queueLock;
    public final Condition queueNotEmpty;

    //数据传递
    public DataDispatcher poster;
    //数据处理器
    public AlgorithmProcessor dataProcessor;

    /**
     * Holds the latest raw samples, one per entry, for replay into a newly built chain.
     */
    public IQueue<SampleData> algorithmQueue; //播放队列
    /**
     * Batches waiting for the worker; each entry is the whole array from one handleSamples call.
     */
    public IArrayQueue<SampleData> dataQueue;
    /**
     * Collects samples until a group of the multiple size is complete.
     */
    public IQueue<SampleData> multipleQueue;
    /**
     * Key under which the time of the last sample accepted by handleSamples is stored; -1 means
     * there is no reference time yet.
     */
    public String distinctKey;
    /**
     * Key under which the time of the last sample emitted by handleSingle is stored; -1 means
     * nothing has been emitted yet.
     */
    public String outputDistinctKey;

    /**
     * Read by the worker Runnable in onStart on every loop pass.
     */
    public static EcgDeviceMaster getDeviceMaster(FlashDataHandler manager) {
        return manager.deviceMaster;
    }

    /**
     * Read on every handleQueue call, so the worker uses whichever chain setDeviceEnabled created
     * most recently.
     */
    public static DataChain getDataChain(FlashDataHandler manager) {
        return manager.dataChain;
    }

    public FlashDataHandler(EcgDeviceMaster deviceMaster, Device device, DataDispatcher poster) {
        this.device = device;
        this.deviceMaster = deviceMaster;
        queueLock = new ReentrantLock(true);
        queueNotEmpty = queueLock.newCondition();

        this.poster = poster;
        this.dataProcessor = new AlgorithmProcessor(device, poster);

        // All three queues share this cache directory and differ only by name.
        String queueName = getCacheDir(device);
        algorithmQueue = new FBS_SampleDataQueue(queueName, "Flash_AlgorithmDataQueue");
        dataQueue = new FBS_SampleDataArrayQueue(queueName, "Flash_DataQueue");
        multipleQueue = new FBS_SampleDataQueue(queueName, "Flash_MultipleDataQueue");

        // Colons are stripped from the device id. Field initializers run before this body, so the
        // appended boolean is always the text "true" here.
        distinctKey = "distinct_key_" + device.getId().replace(":", "") + distinctEnabled;

        outputDistinctKey = "output_distinct_key_" + device.getId().replace(":", "") + distinctEnabled;
    }

    /**
     * Runs on the posting thread. Events for other devices are ignored, and a change that arrives
     * before setDeviceEnabled has built a chain is dropped.
     */
    @Subscribe
    public void onBaselineOpenChange(ReceiveDataParser_VV330.BaselineOpen event) {
        if (!event.device.equals(device)) {
            return;
        }

        synchronized (syncLock) {
            if (this.dataChain != null) {
                this.dataChain.setBaselineOpen(event.baselineOpen);
            }
        }
    }

    /**
     * A -1-time sample carrying only device identity is pushed through the chain; the sample the
     * chain returns, not the input, decides what follows. It is emitted only while dataQueue is
     * empty: emitting it earlier would advance the output time, and handleSingle would then reject
     * older queued samples.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFlashUploadFinish(VV330VitalBleManager.PatchFinishEvent event) {
        if (!event.device.equals(device)) {
            return;
        }
        if (!isStreamReady()) {
            return;
        }
        synchronized (syncLock) {
            // empty flash sample pushed through the chain once the flash upload is done
            SampleData footSample = new SampleData();
            footSample.setTime(-1L);
            footSample.setFlash(true);
            footSample.setDeviceID(device.getId());
            footSample.setDeviceName(device.getName());
            footSample.setDeviceModel(device.getModel());
            footSample = dataChain.process(footSample);
            // If the chain hands the -1 sample back unchanged, the method stops here.
            if (footSample == null || footSample.getTime() <= 0L) {
                return;
            }
            if (dataQueue == null || dataQueue.isEmpty()) {
                int[] rwl = footSample.getData(DataType.DataKey.rwl);
                footSample.putData(DataType.DataKey.rwl, resetIfAllZero(rwl));
                // handleSingle applies the same output-time and readiness checks as the worker.
                // Only when the sample is emitted is it saved and the QRS sample for the device
                // removed.
                boolean result = handleSingle(footSample);
                if (result) {
                    List<SampleData> list = new ArrayList<>();
                    list.add(footSample);
                    postSave(list);

                    QrsInterceptor.removeSample(device.getId(), true);
                    LogUtils.i(TAG, LogCommon.getPrefix(device) + ", onComplete: " + GSON.toJson(footSample));
                    LogUtils.d(TAG, LogCommon.getPrefix(device) + ", onFlashEmptyPost, " + footSample.getTime());
                }
            }
        }
    }

    /**
     * Setting both stored times to -1 makes the next input and output samples pass regardless of
     * earlier times. Samples partly collected toward a group are discarded.
     */
    @Subscribe
    public void onResumeFlashDataEvent(StartPatchModeCommand.PatchModeEvent event) {
        if (!event.device.equals(device)) {
            return;
        }

        synchronized (syncLock) {
            VivaLINKMMKV.defaultMMKV().putLong(distinctKey, -1);
            VivaLINKMMKV.defaultMMKV().putLong(outputDistinctKey, -1);
            QrsInterceptor.removeSample(device.getId(), true);

            multipleQueue.clear();
        }
    }

    /**
     * Creates a fresh chain with the listed interceptors and applies the baseline flag. The stored
     * raw samples are replayed into it before registering for bus events, so no handler runs
     * against a chain that has not received the replay.
     */
    @Override
    public void setDeviceEnabled(Device device, boolean baselineOpen) {
        dataChain = new DataChain();
        dataChain.addInterceptor("key_package_lost", new PackageLostInterceptor(device, true))
                .addInterceptor("align", new SampleMerger(device, true))
                .addInterceptor("key_qrs", new QrsInterceptor(device, true))
                .addInterceptor("RR", new RrInterceptor(device, true))
                .addInterceptor("rri", new RriInterceptor(device, true))
                .addInterceptor("fb", new EteInterceptor(device, true))
                .addInterceptor("activityScore", new CalibratedActivityInterceptor(device, true))
                .addInterceptor("activity", new ActivityHandlerInterceptor(device, true))
                .addInterceptor("posture", new PostureInterceptor(device, true))
                .addInterceptor("ecgSmooth", new EcgSampleProcessor(device, true, false))
                .addInterceptor("temp_compensation", new TempCompensationProcessor(device, true, deviceMaster))
                .build();
        dataChain.setBaselineOpen(baselineOpen);

        replayFlashQueue();

        EventBusHelper.register(this);
    }

    @Override
    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    /**
     * Returns true both when a batch was queued and when a group is still being collected. Returns
     * false only when adding to dataQueue throws; in that case distinctKey is not advanced.
     */
    @Override
    public boolean handleSamples(SampleData... newData) {
        long st = System.currentTimeMillis();
        // combineSamples, inherited from the base class, fills multipleQueue; a null or empty
        // result means the group of multiple samples is not complete yet.
        SampleData[] samples = combineSamples(device, multiple, multipleQueue, newData);
        if (samples == null || samples.length == 0) {
            LogUtils.d(TAG, "waiting for full multiple(" + multiple + ") queue(flash) size: " + multipleQueue.size());
            return true;
        }
        long combineTime = System.currentTimeMillis();
        List<SampleData> sampleDatas = distinctData(samples);
        long distinctTime = System.currentTimeMillis();

        try {
            // The filtered batch becomes a single entry, even when distinctData dropped every
            // sample; handleQueue removes empty entries.
            dataQueue.add(sampleDatas.toArray(new SampleData[0]));//flash直接入队列
            // Stored only after a successful add, so a failed enqueue does not move the input
            // reference time.
            saveLastTime(sampleDatas);
        } catch (Exception e) {
            LogUtils.e(true, e);
            return false;
        }

        // These timestamps feed only the timing log below.
        long enqueueTime = System.currentTimeMillis();
        LogUtils.d(false, LogCommon.getPrefix(device, this) + ", flash_onComplete_enqueue(" + sampleDatas.size() + "): " + formatTimes(sampleDatas));
        LogUtils.d(false, TAG, LogCommon.getPrefix(device, this) + ", flash_onComplete>>> total:" + (enqueueTime - st) + ", combine:" + (combineTime - st) + ", distinct:" + (distinctTime - combineTime) + ", enqueue:" + (enqueueTime - distinctTime) + ", size = " + sampleDatas.size() + "");
        // Wakes the worker if it is blocked in waitForData.
        signalQueue();

        return true;
    }

    @Override
    public void reset() {
        // The thread field is cleared after the interrupt so a later onStart creates a new worker.
        // The signal wakes a worker blocked on the condition. Each queue is flushed before it is
        // closed.
        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", onDestroy.deviceReady = " + deviceMaster.isReady());

        if (thread != null) {
            thread.interrupt();
        }
        thread = null;
        signalQueue();

        if (this.dataChain != null) {
            this.dataChain.stop();
            this.dataChain.destroy();
        }

        if (this.algorithmQueue != null) {
            this.algorithmQueue.flush();
            this.algorithmQueue.close();
            this.algorithmQueue.gc();
        }

        if (this.dataQueue != null) {
            this.dataQueue.flush();
            this.dataQueue.close();
            this.dataQueue.gc();
        }
        if (this.multipleQueue != null) {
            this.multipleQueue.flush();
            this.multipleQueue.close();
            this.multipleQueue.gc();
        }

        EventBusHelper.unregister(this);
    }

    /**
     * Works in input order: each kept sample becomes the reference for the next one, starting from
     * the time stored under distinctKey. Samples that isTooEarly judges too early against the
     * reference, for the current multiple, are logged and dropped. The stored time is not updated
     * here; handleSamples does that after enqueueing.
     */
    public final List<SampleData> distinctData(SampleData... newData) {
        long preInputDataTime = getLastSampleTime();
        LogUtils.d(LogCommon.getPrefix(device, this) + ", flash_onComplete_distinct(" + newData.length + "): preInputDataTime = " + preInputDataTime + ", multiple = " + multiple + "");

        List<SampleData> sampleDatas = new ArrayList<>();

        if (!distinctEnabled) {
            sampleDatas.addAll(Arrays.asList(newData));
            return sampleDatas;
        }

        for (SampleData sampleData : newData) {
            long dataTime = sampleData.getTime();
            // With no reference, the first sample is kept unchecked. For example, with a stored -1
            // and times 100 and 200, 100 is kept and 200 is then checked against 100.
            if (preInputDataTime <= 0) {
                sampleDatas.add(sampleData);
                preInputDataTime = dataTime;
                continue;
            }
            Long time = preInputDataTime;
            boolean tooEarly = isTooEarly(multiple, time, dataTime);
            if (tooEarly) {
                LogUtils.w(LogCommon.getPrefix(device, this) + ", an earlier timestamp: " + dataTime + ", pre-cache time: " + time);
                continue;
            }
            sampleDatas.add(sampleData);
            preInputDataTime = dataTime;
        }

        return sampleDatas;
    }

    @Override
    public long getLastSampleTime() {
        return VivaLINKMMKV.defaultMMKV().getLong(distinctKey, -1L);
    }

    @Override
    public SampleData processSample(SampleData sampleData) {
        // The chain expects a time entry in the data map, so it is copied from getTime() when
        // missing. A sample with neither returns null, and handleQueue leaves it out of the batch.
        Long dataTime = sampleData.getData(DataType.DataKey.time);
        if (dataTime == null) {
            if (sampleData.getTime() == null) {
                LogUtils.e(LogCommon.getPrefix(device, this) + ", error data, no timestamp: " + sampleData.toString());
                return null;
            } else {
                dataTime = sampleData.getTime();
                sampleData.putData(DataType.DataKey.time, dataTime);
            }
        }

        return this.dataChain.process(sampleData);
    }

    @Override
    public void applyProfile(Profile profile) {
        this.profile = profile;
        // Needs the chain from setDeviceEnabled; if that method has not run, this call fails on a
        // null chain.
        this.dataChain.setProfile(profile);
    }

    @Override
    public void onStart() {
        // Starts a worker only if none exists. Readiness and the interrupt flag are checked before
        // each handleQueue call, so the loop ends when the device disconnects or when reset
        // interrupts it. An InterruptedException from the sleeps in handleQueue also ends the
        // thread.
        try {
            if (thread == null) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (getDeviceMaster(FlashDataHandler.this).isReady() && !Thread.currentThread().isInterrupted()) {
                                handleQueue(getDataChain(FlashDataHandler.this), dataQueue);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, getQueueName());
                thread.start();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, LogUtils.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        // Stops only the chain; the worker thread and the queues stay in place.
        dataChain.stop();
    }

    /**
     * 保留最近的原始数据（最多 MAX_QUEUE_SIZE 笔），供重新启动时回放
     *
     * @param sampleDatas
     */
    public final void enqueueFlash(SampleData... sampleDatas) {
        try {
            if (sampleDatas != null && sampleDatas.length > 0) {
                // Each sample is stored as its own one-element entry, and the size is trimmed
                // after every add. With 40 entries stored, each of 3 new samples raises the size
                // to 41, and one removal brings it back to 40.
                for (int i = 0; i < sampleDatas.length; i++) {
                    SampleData[] datas = new SampleData[]{sampleDatas[i]};
                    algorithmQueue.add(datas);

                    while (algorithmQueue.size() > MAX_QUEUE_SIZE) {
                        algorithmQueue.remove(false);
                    }
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, e, e.getMessage());
        }
    }

    /**
     * Discards samples collected toward an incomplete group.
     */
    public void clearMultipleQueue() {
        multipleQueue.clear();
    }

    /**
     * Handles at most one dataQueue entry per call. The entry is removed only after all its
     * samples have been processed, emitted, saved and copied into algorithmQueue, so any early
     * return leaves the entry to be processed again on a later call.
     */
    public void handleQueue(DataChain dataChain, IArrayQueue<SampleData> sampleDataQueue) throws InterruptedException {
        waitForData();

        // Returns without touching the queue when reset interrupted the thread or the stream mode
        // is not usable; the run loop then decides whether to go on.
        if (Thread.currentThread().isInterrupted() || !isStreamReady()) {
            return;
        }

        synchronized (syncLock) {
            long start = System.currentTimeMillis();

            SampleData[] datas = sampleDataQueue.peek();
            if (datas != null) {
                // An empty entry is removed, followed by a 10 ms pause.
                if (datas.length <= 0) {
                    sampleDataQueue.remove(false);
                    LogUtils.d(LogCommon.getPrefix(device, this) + ", queue.peek() = empty array");
                    Thread.sleep(10L);
                    return;
                }

                long peekTime = System.currentTimeMillis();
                long preOutputDataTime = VivaLINKMMKV.defaultMMKV().getLong(outputDistinctKey, -1L);
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", flash_handleData_peekAll(" + datas.length + "): preOutputDataTime = " + preOutputDataTime + ", queueSize = " + sampleDataQueue.size() + ", " + formatTimes(Arrays.asList(datas)));

                List<SampleData> handleList = new ArrayList<>();
                for (SampleData sampleData : datas) {
                    // A disconnect mid-batch returns at once. Samples already run through the
                    // chain in this pass are discarded, and the entry stays at the head.
                    if (!deviceMaster.isReady()) {
                        LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", deviceReady = " + deviceMaster.isReady() + ", device disconnected, rawDataTime = " + sampleData.getTime());
                        return;
                    }
                    fillAccFrequency(sampleData);
                    SampleData dataAfterAlgorithm = null;
                    // When the algorithm is off, the raw sample goes straight on to emission.
                    if (getUseAlgorithm()) {
                        dataAfterAlgorithm = processSample(sampleData);//角度、rri等
                    } else {
                        dataAfterAlgorithm = sampleData;
                    }

                    if (dataAfterAlgorithm != null) {
                        int[] rwl = dataAfterAlgorithm.getData(DataType.DataKey.rwl);
                        // rwl is reset through resetIfAllZero before emission, as it is in
                        // onFlashUploadFinish.
                        dataAfterAlgorithm.putData(DataType.DataKey.rwl, resetIfAllZero(rwl));
                        handleList.add(dataAfterAlgorithm);
                    }
                }
                long processTime = System.currentTimeMillis();

                List<SampleData> emittedList = new ArrayList<>();
                // handleSingle rejects samples whose time is not newer than the last output, so
                // only the emitted samples go to the database.
                for (int i = 0; i < handleList.size(); i++) {
                    if (handleSingle(handleList.get(i))) {
                        emittedList.add(handleList.get(i));
                    }
                }
                long postTime = System.currentTimeMillis();

                postSave(emittedList);
                long saveToDBTime = System.currentTimeMillis();

                // The raw samples, not the chain output, are kept for replay.
                enqueueFlash(datas);

                long enqueueTime = System.currentTimeMillis();

                sampleDataQueue.remove(false);

                long end = System.currentTimeMillis();
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", flash_handleData(" + handleList.size() + "): " + formatTimes(handleList));
                LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", flash_handleDataTime>>> total:" + (end - start) + ", peek:" + (peekTime - start) + ", process:" + (processTime - peekTime) + ", post:" + (postTime - processTime) + ", saveToDB:" + (saveToDBTime - postTime) + ", enqueue:" + (enqueueTime - saveToDBTime) + ", remove:" + (end - enqueueTime) + ", size = " + handleList.size() + "");
            } else {
                LogUtils.d(LogCommon.getPrefix(device, this) + ", queue.peek() = null");
                Thread.sleep(10L);
            }
        }

    }

    /**
     * With distinctEnabled, a sample whose time is not greater than the stored output time is
     * rejected. For example, with 5000 stored, a sample at 5000 returns false; one at 5001 is
     * posted for calibration, processed by dataProcessor, and stores 5001. A disconnected device
     * also returns false and leaves the stored time unchanged.
     */
    public final boolean handleSingle(SampleData sampleData) {
        long preOutputDataTime = VivaLINKMMKV.defaultMMKV().getLong(outputDistinctKey, -1L);
        long deviceTime = sampleData.getTime();
        if (distinctEnabled) {
            if (deviceTime <= preOutputDataTime) {
                return false;
            }
        }
        if (!deviceMaster.isReady()) {
            LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", deviceReady = " + deviceMaster.isReady() + ", device disconnected, dataTime = " + deviceTime);
            return false;
        }

        SampleData[] samples = new SampleData[]{sampleData};
        postForCalibration(device, samples);
        dataProcessor.process(sampleData);

        VivaLINKMMKV.defaultMMKV().putLong(outputDistinctKey, sampleData.getTime());
        return true;
    }

    /**
     * True only when the device is ready and the stream mode is neither UNRECOGNIZED nor None.
     */
    public final boolean isStreamReady() {
        if (!deviceMaster.isReady()) {
            return false;
        }
        DataStreamMode dataStreamMode = deviceMaster.getDataStreamConfig().getDataStreamMode();
        if (DataStreamMode.UNRECOGNIZED == dataStreamMode) {
            return false;
        }
        if (DataStreamMode.None == dataStreamMode) {
            return false;
        }
        return true;
    }

    /**
     * Blocks while dataQueue is empty, and returns at once if dataQueue is null. On interrupt it
     * logs and restores the interrupt flag, so the caller's isInterrupted checks end the worker
     * loop.
     */
    public final void waitForData() {
        final ReentrantLock queueLock = this.queueLock;
        queueLock.lock();
        try {
            while (dataQueue != null && dataQueue.isEmpty()) {
                queueNotEmpty.await();
            }
        } catch (InterruptedException e) {
            LogUtils.e(LogCommon.getPrefix(device, this) + ", e = " + e);
            Thread.currentThread().interrupt();
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Only hyphens are removed here, while the MMKV keys strip colons; for example, "ab-cd" gives
     * "ab-cd" → "abcd_flash".
     */
    public final String getQueueName() {
        String device_key = device.getId().replace("-", "");
        return device_key + "_flash";
    }

    /**
     * Replays the stored raw samples into the new chain and discards the chain's output. If
     * loadSample found nothing for the device before the replay, removeSample is called afterwards
     * with the same id and flag.
     */
    public final void replayFlashQueue() {
        if (algorithmQueue != null && !algorithmQueue.isEmpty()) {
            SampleData mainSample = QrsInterceptor.loadSample(device.getId(), true);
            LogUtils.d(LogCommon.getPrefix(device, this) + ", start replay flash queue");
            List<SampleData> samples = algorithmQueue.peekAll();
            for (SampleData sample : samples
            ) {
                LogUtils.d(sample.toFileString());
                dataChain.process(sample);
            }
            if (mainSample == null) {
                QrsInterceptor.removeSample(device.getId(), true);
            }
        }
    }

    /**
     * Skips samples without ACC. If no frequency is set, the device's configured ACC frequency is
     * used. If the set value differs from the ACC length, 250 is kept as is and any other value is
     * replaced by the length: stored 25 with 50 ACC values gives 50, while stored 250 with 125
     * values stays 250.
     */
    public final void fillAccFrequency(SampleData sampleData) {
        if (sampleData.getACC() == null) {
            return;
        }
        int data_sample_rate = sampleData.getACC().length;
        Integer sampleFrequency = sampleData.getData(DataType.DataKey.accFrequency);
        if (sampleFrequency == null) {
            int samplerate = com.brirotro.sdk.model.DeviceInfoUtils.getAccSamplingFrequency(deviceMaster.getDevice());
            sampleData.putData(DataType.DataKey.accFrequency, samplerate);
        } else {
            if (sampleFrequency != data_sample_rate) {
                int calculateSampleRate = sampleFrequency == 250 ? 250 : data_sample_rate;
                sampleData.putData(DataType.DataKey.accFrequency, calculateSampleRate);
            }
        }
    }

    /**
     * With no stream config or mode, every sample is converted. Mode None returns null, so nothing
     * is saved. In FullDualMode only samples flagged as flash are converted; every other mode
     * converts them all.
     */
    public final VitalData[] toVitalData(List<SampleData> handleList) {
        if (deviceMaster.getDataStreamConfig() == null || deviceMaster.getDataStreamConfig().getDataStreamMode() == null) {
            return toVitalDataArray(handleList);
        }
        if (deviceMaster.getDataStreamMode() == DataStreamMode.None) {
            return null;
        }
        //FullDual 模式下，flash数据只存储flash数据
        if (deviceMaster.getDataStreamMode() != DataStreamMode.FullDualMode) {
            return toVitalDataArray(handleList);
        } else {
            List<SampleData> fulldualFlashList = new ArrayList<>();
            for (SampleData sampleData : handleList
            ) {
                if (sampleData.isFlash()) {
                    fulldualFlashList.add(sampleData);
                }
            }
            return toVitalDataArray(fulldualFlashList);
        }
    }

    /**
     * Stores the time of the list's last element, which is the last one kept in input order. An
     * empty list leaves the stored value unchanged.
     */
    public final void saveLastTime(List<SampleData> sampleDatas) {
        if (sampleDatas.size() > 0) {
            SampleData lastSample = sampleDatas.get(sampleDatas.size() - 1);
            long saveTime = lastSample.getTime();

            VivaLINKMMKV.defaultMMKV().putLong(distinctKey, saveTime);
        }
    }

    public final void postSave(List<SampleData> handleList) {
        // A null result, as in mode None, skips the save event.
        VitalData[] vitalData = toVitalData(handleList);

        if (vitalData != null) {
            DatabaseManager.postDataSaveEvent(vitalData);
        }
    }

    /**
     * Wakes one waiter; the worker in waitForData is the only code here that waits on this
     * condition.
     */
    public final void signalQueue() {
        final ReentrantLock queueLock = this.queueLock;
        queueLock.lock();
        try {
            queueNotEmpty.signal();
        } finally {
            queueLock.unlock();
        }
    }
}
