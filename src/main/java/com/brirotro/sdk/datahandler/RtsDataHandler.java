/*
 * Buffers ECG sample batches and processes them on a separate worker thread for one device. On the
 * caller's thread, handleSamples groups incoming samples by the multiple setting, appends each
 * ready batch to the persistent rtsQueue, stores the last input time and wakes the worker. The
 * worker, started by onStart, waits for a batch and peeks it without removing it. It runs each
 * sample through the DataChain when the algorithm is enabled and posts only samples newer than the
 * stored output time. It then saves the results to the database, copies the raw batch into a short
 * replay queue, and only then removes the batch. setDeviceEnabled must run first, since it builds
 * the chain. reset stops the worker by clearing thread and waking it.
 */
package com.brirotro.sdk.datahandler;

import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.algo2.EteInterceptor;
import com.brirotro.sdk.algo2.RriInterceptor;
import com.brirotro.sdk.activity.ActivityHandlerInterceptor;
import com.brirotro.sdk.activity.CalibratedActivityInterceptor;
import com.brirotro.sdk.command2.StartPatchModeCommand;
import com.brirotro.sdk.data.stream.posture.PostureInterceptor;
import com.brirotro.sdk.dataparser.vv330.ReceiveDataParser_VV330;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.chain.DataChain;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.model.common.IVitalData;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.open.queue.FBS_SampleDataArrayQueue;
import com.brirotro.sdk.open.queue.FBS_SampleDataQueue;
import com.brirotro.sdk.open.queue.IArrayQueue;
import com.brirotro.sdk.open.queue.IQueue;
import com.brirotro.sdk.packetloss.PackageLostInterceptor;
import com.brirotro.sdk.qrs.QrsInterceptor;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.sample.SampleMerger;
import com.brirotro.sdk.sample3.EcgSampleProcessor;
import com.brirotro.sdk.temperature2.TempCompensationProcessor;
import com.brirotro.sdk.algorithm.AlgorithmProcessor;
import com.brirotro.sdk.upload.SampleRecorder;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.rr.RrInterceptor;
import com.brirotro.sdk.dispatch.DataDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RtsDataHandler extends BaseDataHandler {
  /**
   * Did not set <b>multiple</b>, it will be modified later by {@link  DataParser#setMultiple(int)}
   */
  public volatile int multiple = 1;

  /**
   * Key of the last input sample time
   */
  public String inputTimeKey;

  /**
   * Recent raw samples, replayed into the chain on setup
   */
  public IQueue<SampleData> algorithmQueue;

  /**
   * Each element is a whole batch; the worker reads it with peek and removes it only after the
   * batch is fully handled.
   */
  public IArrayQueue<SampleData> rtsQueue;

  /**
   * Holds samples between handleSamples calls until combineSamples yields a batch; it is cleared
   * when a patch-mode event arrives.
   */
  public IQueue<SampleData> multipleQueue;
  public AlgorithmProcessor algorithmProcessor;

  public static final String TAG = "DataHandlerRTS";
  /**
   * Maximum number of single-sample entries kept in algorithmQueue.
   */
  public static final int QUEUE_LIMIT = 10;
  /**
   * A fair lock; its condition is where the worker waits for rtsQueue to fill.
   */
  public final ReentrantLock lock;
  public final Condition condition;
  /**
   * Stores the time of the last sample posted downstream, so a sample at or before it is never
   * posted twice, even after a restart.
   */
  public String outputTimeKey;

  public Profile profile;
  public DataChain dataChain;
  /**
   * The current worker; each loop compares itself against this field and stops once it is replaced
   * or set to null.
   */
  public Thread thread;
  public DataDispatcher poster;

  public Device device;
  public EcgDeviceMaster deviceMaster;


  public RtsDataHandler(EcgDeviceMaster deviceMaster, Device device, DataDispatcher poster) {
    this.device = device;
    this.deviceMaster = deviceMaster;
    lock = new ReentrantLock(true);
    condition = lock.newCondition();
    this.poster = poster;
    algorithmProcessor = new AlgorithmProcessor(device, poster);
    String fileCacheDir = getCacheDir(device);
    algorithmQueue = new FBS_SampleDataQueue(fileCacheDir, "RTS_AlgorithmDataQueue");
    rtsQueue = new FBS_SampleDataArrayQueue(fileCacheDir, "RTS_DataQueue");
    multipleQueue = new FBS_SampleDataQueue(fileCacheDir, "RTS_MultipleDataQueue");
    // Both keys are per device, built from the id with colons removed, and stay the same across
    // handler instances.
    inputTimeKey = "input_distinct_key_" + device.getId().replace(":", "") +
        "false";
    outputTimeKey = "output_distinct_key_" + device.getId().replace(":", "") +
        "false";
  }

  /**
   * Builds a fresh chain on every call and sets the baseline flag before replaying backed-up raw
   * samples, so the replay sees the same setting. The handler then registers for EventBus events.
   */
  @Override
  public void setDeviceEnabled(Device device, boolean baselineOpen) {
    // Create chain
    dataChain = new DataChain();
    dataChain.add("key_package_lost", new PackageLostInterceptor(device, false))
        .add("align", new SampleMerger(device, false))
        .add("key_qrs", new QrsInterceptor(device, false))
        .add("RR", new RrInterceptor(device, false))
        .add("rri", new RriInterceptor(device, false))
        .add("fb", new EteInterceptor(device, false))
        .add("activityScore", new CalibratedActivityInterceptor(device, false))
        .add("activity", new ActivityHandlerInterceptor(device, false))
        .add("posture", new PostureInterceptor(device, false))
        .add("ecgSmooth", new EcgSampleProcessor(device, false, false))
        .add("temp_compensation", new TempCompensationProcessor(device, false, deviceMaster))
        .build();

    dataChain.setBaselineOpen(baselineOpen);

    replayAlgorithmQueue();

    EventBusHelper.register(this);
  }

  @Override
  public void setMultiple(int multiple) {
    this.multiple = multiple;
  }

  @Override
  public void stop() {
    if (dataChain != null) {
      dataChain.destroy();
    }
  }

  @Override
  public synchronized void reset() {
    // Clearing the thread lets a later onStart create a new worker and tells the old one to stop.
    thread = null;
    // Wakes a worker blocked in awaitRtsQueue so that it sees thread is no longer itself and
    // returns.
    signalWaiters();
    if (dataChain != null) {
      dataChain.destroy();
      dataChain.clear();
    }
    // Each queue is garbage-collected and then closed.
    if (algorithmQueue != null) {
      algorithmQueue.gc();
      algorithmQueue.close();
    }
    if (rtsQueue != null) {
      rtsQueue.gc();
      rtsQueue.close();
    }
    if (multipleQueue != null) {
      multipleQueue.gc();
      multipleQueue.close();
    }
  }

  @Override
  public synchronized void onStart() {
    try {
      // At most one worker at a time. A worker that exits because the device is not ready leaves
      // thread set, so no new worker starts until reset clears it.
      if (thread == null) {
        thread = new Thread(new Runnable() {//这个是算法线程
          @Override
          public void run() {
            while (deviceMaster.isReady() && thread == Thread.currentThread()) {
              handleRtsData(dataChain, rtsQueue);
            }
          }
        }, getThreadName());
        thread.start();
      }
    } catch (Exception e) {
      LogUtils.e(TAG, LogUtils.getStackTraceString(e));
    }
  }

  /**
   * Called in a loop by the worker. The batch is left in the queue on every early return, so a
   * disconnect partway through means the same batch is handled again by a later run.
   */
  public void handleRtsData(DataChain chain, IArrayQueue<SampleData> fetchQueue) {
    // 1. waiting.
    awaitRtsQueue();
    // device not ready or worker replaced, just return, no wait
    if (!deviceMaster.isReady() || thread != Thread.currentThread()) {
      return;
    }
    DataStreamMode dataStreamMode = deviceMaster.getDataStreamConfig().getDataStreamMode();
    // When the mode is UNRECOGNIZED or None, the batch stays queued untouched.
    if (DataStreamMode.UNRECOGNIZED != dataStreamMode && DataStreamMode.None != dataStreamMode) {
      long begin = System.currentTimeMillis();
      // 2. peek rts data buffer from queue
      SampleData[] rtsDataBuffer = rtsQueue.peek();

      // 3. if null, return.
      if (rtsDataBuffer == null) {
        LogUtils.d(true, LogCommon.getPrefix(device, this) + ", rtsQueue.peek() = null");
        return;
      }
      // 4. if empty, drop it and return.
      if (rtsDataBuffer.length <= 0) {
        rtsQueue.remove(false);
        LogUtils.d(true, LogCommon.getPrefix(device, this) + ", rtsQueue.peek() = empty array");
        return;
      }

      // 5. peek cache to get recent processed data time
      long preOutputDataTime = VivaLINKMMKV.defaultMMKV().getLong(outputTimeKey, -1L);
      LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", rts_handleData_peekAll("
          + rtsDataBuffer.length + "): preOutputDataTime = " + preOutputDataTime
          + ", " + formatTimes(Arrays.asList(rtsDataBuffer)));

      // 6. will output list, for computing step
      List<SampleData> outputList = new ArrayList<>();
      for (SampleData rts : rtsDataBuffer) {
        //算法线程中，需要检查设备连接的状态，设备断开则跳出循环
        if(!deviceMaster.isReady()){
          LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", deviceReady = " + deviceMaster.isReady()+", device disconnected, rts.rawDataTime = "+rts.getTime() );
          return;
        }
        SampleData out;
        // process data through chain
        if (getUseAlgorithm()) {
          out = processSample(rts);
        } else {
          out = rts;
        }
        if (out != null) {
          int[] original = out.getData(DataType.DataKey.rwl);
          out.putData(DataType.DataKey.rwl, resetIfAllZero(original));
          outputList.add(out);
        }
      }
      long t2 = System.currentTimeMillis();

      // 6. post data after processing
      for (SampleData output : outputList) {
        // Example: with preOutputDataTime 1000 and outputs at 900, 1000 and 1100, only 1100 is
        // posted and stored. The key is written after each post, so an interrupted batch does not
        // repost what was already sent.
        if (output.getTime() > preOutputDataTime) {
          if (!deviceMaster.isReady()) {
            LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", deviceReady = " + deviceMaster.isReady() + ", device disconnected, rts.dataTime = " + output.getTime());
            return;
          }
          postForCalibration(device, output);
          algorithmProcessor.process(output);
          preOutputDataTime = output.getTime();
          VivaLINKMMKV.defaultMMKV().putLong(outputTimeKey, output.getTime());
        }
      }
      long t3 = System.currentTimeMillis();
      // 8. save to database
      saveToDatabase(outputList);
      long t4 = System.currentTimeMillis();

      // 9. save into backup queue
      enqueueAlgorithmData(rtsDataBuffer);
      long t5 = System.currentTimeMillis();

      // 10. remove from queue
      fetchQueue.remove(false);
      long end = System.currentTimeMillis();
      long total = end - begin;
      LogUtils.i(TAG, LogCommon.getPrefix(device) + ", onComplete: " + GSON.toJson(outputList));
      LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", rts_handleData(" + outputList.size() + "): " + formatTimes(outputList));
      LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", rts_handleDataTime>>> total:" + total
          + ", process:" + (t2 - begin) + ", post:" + (t3 - t2)
          + ", saveToDB:" + (t4 - t3) + ", enqueue:" + (t5 - t4)
          + ", remove:" + (end - t5) + ", size = " + outputList.size());

      // 11. record output data
      for (SampleData out : outputList) {
        SampleRecorder.getInstance().record(out);
      }
    }
  }

  @Override
  public boolean handleSamples(SampleData... samples) {
    long startTime = System.currentTimeMillis();
    SampleData[] rawDataBuffer = combineSamples(device, multiple, multipleQueue, samples);
    if (rawDataBuffer != null && rawDataBuffer.length != 0) {
      try {
        rtsQueue.add(rawDataBuffer);
        // The input time is recorded only after the batch is safely added.
        saveInputTime(rawDataBuffer);
      } catch (IOException e) {
        e.printStackTrace();
        LogUtils.e(true, e);
        return false;
      }
      long endTime = System.currentTimeMillis();
      LogUtils.d(false, TAG, LogCommon.getPrefix(device, this) + ", rts_enqueue: " + formatTimes(Arrays.asList(rawDataBuffer)));
      LogUtils.d(false, TAG, LogCommon.getPrefix(device, this) + ", rts_onComplete: "
          + (endTime - startTime) + ", size = " + rawDataBuffer.length);

      signalWaiters();
      return true;
    }
    LogUtils.d(TAG, "waiting for full multiple(" + multiple + ") queue(rts) " + "size: " + multipleQueue.size());
    return true;
  }

  @Override
  public SampleData processSample(SampleData sample) {
    Long time = sample.getData(DataType.DataKey.time);
    if (time == null) {
      LogUtils.e(LogCommon.getPrefix(device, this) + ", error data, no timestamp: "
          + sample.toString());
      return null;
    }
    return dataChain.process(sample);
  }

  @Override
  public void applyProfile(Profile profile) {
    this.profile = profile;
    dataChain.setProfile(profile);
  }

  @Override
  public long getLastSampleTime() {
    // Returns the time of the last enqueued sample, or -1 if none is stored or a patch-mode event
    // cleared it.
    return VivaLINKMMKV.defaultMMKV().getLong(inputTimeKey, -1L);
  }

  @Subscribe
  public void onBaselineOpenChange(ReceiveDataParser_VV330.BaselineOpen msg) {
    // EventBus delivers to every registered handler, so only events for this handler's device are
    // applied.
    if (msg.device.equals(device)) {
      if (dataChain != null) {
        dataChain.setBaselineOpen(msg.baselineOpen);
      }
    }
  }

  /**
   * Clears the cached times, the qrs sample buffer and the multiple queue of this device.
   */
  @Subscribe
  public void onResumeFlashDataEvent(StartPatchModeCommand.PatchModeEvent event) {
    if (!event.device.equals(device)) {
      return;
    }
    // 1. clear distinct time for filter.
    VivaLINKMMKV.defaultMMKV().putLong(inputTimeKey, -1L);
    VivaLINKMMKV.defaultMMKV().putLong(outputTimeKey, -1L);
    // 2. clear qrs sample data buffer.
    QrsInterceptor.removeSample(device.getId(), false);
    // 3. clear multiple queue.
    multipleQueue.clear();
  }


  /**
   * Called only by the worker. signalWaiters, called from handleSamples and reset, is the way out
   * of the wait.
   */
  public final void awaitRtsQueue() {
    final ReentrantLock lock = this.lock;
    try {
      lock.lockInterruptibly();
      try {
        // Loop guards against spurious wakeups. A null queue or a replaced worker ends the wait. An
        // interrupt is only logged and the caller proceeds.
        while (rtsQueue != null && rtsQueue.isEmpty() && thread == Thread.currentThread()) {
          condition.await();
        }
      } finally {
        lock.unlock();
      }
    } catch (InterruptedException e) {
      LogUtils.e(LogCommon.getPrefix(device, this) + ", e = " + e);
    }
  }

  public final String getThreadName() {
    // Uses the device id with dashes removed.
    return device.getId().replace("-", "") + "_rts";
  }

  /**
   * Feeds stored raw samples through the new chain without removing them from the queue. If no QRS
   * sample was stored before the replay, the one left by the replay is removed again.
   */
  public final void replayAlgorithmQueue() {
    if (algorithmQueue != null && !algorithmQueue.isEmpty()) {
      SampleData sample = QrsInterceptor.loadSample(device.getId(), false);
      LogUtils.d(LogCommon.getPrefix(device, this) + ", start replay rts queue");
      List<SampleData> samples = algorithmQueue.peekAll();
      for (SampleData s : samples) {
        LogUtils.d(s.toFileString());
        dataChain.process(s);
      }

      if (sample == null) {
        QrsInterceptor.removeSample(device.getId(), false);
      }
    }
  }

  /**
   * Backup recent raw data for replay
   *
   * @param rawData Raw data from device
   */
  public final void enqueueAlgorithmData(SampleData... rawData) {
    try {
      if (rawData != null) {
        if (rawData.length > 0) {
          for (SampleData aRawData : rawData) {
            SampleData[] data = new SampleData[]{aRawData};
            algorithmQueue.add(data);
            while (algorithmQueue.size() > QUEUE_LIMIT) {
              algorithmQueue.remove(false);
            }
          }
        }
      }
    } catch (IOException e) {
      LogUtils.e(TAG, e, e.getMessage());
    }
  }

  /**
   * The lock must be held to signal the condition; every waiting thread is woken.
   */
  public final void signalWaiters() {
    final ReentrantLock lock = this.lock;
    try {
      lock.lockInterruptibly();
      try {
        condition.signalAll();
      } finally {
        lock.unlock();
      }
    } catch (InterruptedException e) {
      LogUtils.e(LogCommon.getPrefix(device, this) + ", e = " + e);
    }
  }

  public final void saveInputTime(SampleData... samples) {
    if (samples.length > 0) {
      // Takes the time of the batch's last element as the latest input time.
      long lastSampleTime = samples[samples.length - 1].getTime();
      VivaLINKMMKV.defaultMMKV().putLong(inputTimeKey, lastSampleTime);
    }
  }

  public final void saveToDatabase(List<SampleData> outputList) {
    VitalData[] vitalData = convertToVitalData(outputList);
    if (vitalData != null) {
      DatabaseManager.postDataSaveEvent(vitalData);
    }
  }

  /**
   * convert SampleData to VitalData
   * @param outputList input data
   * @return output data
   */
  public final VitalData[] convertToVitalData(List<SampleData> outputList) {
    VitalData[] vitalData;
    if (deviceMaster.getDataStreamConfig() == null ||
        deviceMaster.getDataStreamConfig().getDataStreamMode() == null) {
      vitalData = toVitalDataArray(outputList);
    } else if (deviceMaster.getDataStreamMode() == DataStreamMode.None) {
      vitalData = null;
    } else if (deviceMaster.getDataStreamMode() == DataStreamMode.FullDualMode) {
      //return only flash data
      List<SampleData> temp = new ArrayList<>();
      for (SampleData data : outputList) {
        if (((IVitalData) data).isFlash()) {
          temp.add(data);
        }
      }
      vitalData = toVitalDataArray(temp);

    } else {
      vitalData = toVitalDataArray(outputList);
    }
    return vitalData;
  }

}
