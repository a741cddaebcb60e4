/*
 * Moves stored log events from the local database to the cloud on a repeating timer. start sets
 * running and fires a run at once. Each run checks that cloud upload is allowed and a projectId is
 * set, reads up to 500 of the oldest log events, and splits them into batches that upload in
 * parallel through cloudClient. Rows in a batch the server accepts are deleted, and failed batches
 * are logged, grouped by error message. The next run follows at once when 500 or more events
 * succeeded, and after 10 seconds otherwise; stop cancels the pending run.
 */
package com.brirotro.sdk.upload;

import android.content.Context;

import com.google.gson.JsonObject;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.cloud.CloudClient;
import com.brirotro.sdk.cloud.CloudUploader;
import com.brirotro.sdk.cloud2.RtsUploader;
import com.brirotro.sdk.common.utils.ArrayUtils;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import io.reactivex.Observable;
import io.reactivex.Observer;
import com.brirotro.sdk.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import com.brirotro.sdk.open.repository.UploadListener;
import com.brirotro.sdk.repository.device.UploaderStrategy;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.room.LogEvent;
import com.brirotro.sdk.repository.model.EventData;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.RxTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogUploader implements CloudUploader {

  private static final String TAG = "LogUploader";
  /**
   * Chunk size passed to spliceArrays; each resulting chunk becomes one upload request, so a full
   * 500-row read produces five parallel requests.
   */
  private static final int BATCH_SIZE = 100;
  /**
   * Wait used after any run that finds nothing to do, is not allowed to upload, or ends in an
   * error.
   */
  private static final int RETRY_DELAY_MS = 10000;
  private static final int START_INDEX = 0;
  UploaderStrategy strategy;
  private Context context;
  private RxTimer timer = new RxTimer();
  /**
   * Id of the one pending timer; schedule cancels it before creating another, so at most one run
   * is queued.
   */
  private long timerId;
  /**
   * Checked inside schedule, so once stop clears it, callbacks that try to reschedule do nothing.
   */
  private boolean running;
  private CloudClient cloudClient;
  public static boolean initialized = false;
  private UploadListener listener;

  // Private constructor to prevent instantiation
  private LogUploader() {
  }

  // Static method to get the singleton instance
  public static LogUploader getInstance() {
    return LogUploader.InstanceHolder.get();
  }

  @Override
  public void initialize(Context context, UploaderStrategy strategy) {
    // uploadBatch dereferences cloudClient, so this must run before start.
    this.context = context;
    this.strategy = strategy;
    cloudClient = CloudClient.getInstance();
    initialized = true;
  }

  public void setListener(UploadListener listener) {
    this.listener = listener;
  }

  @Override
  public synchronized void start() {
    running = true;
    schedule(0);
  }

  @Override
  public synchronized void stop() {
    running = false;
    timer.cancel(timerId);
  }

  /**
   * Synchronized with start and stop so that running and timerId change together.
   */
  private synchronized void schedule(long delay) {
    timer.cancel(timerId);
    if (!running) return;
    timerId = timer.timer(delay, number -> uploadLogs());
  }

  @Override
  public void destroy() {
    this.stop();
  }

  public UploadListener getListener() {
    return listener;
  }

  public UploaderStrategy getStrategy() {
    return strategy;
  }

  /**
   * Each failed precondition below reschedules after RETRY_DELAY_MS instead of ending the loop.
   */
  private void uploadLogs() {
    if (!VitalClient.getInstance().getBuilder().isAllowUploadDataToCloud()) {
      schedule(RETRY_DELAY_MS);
      return;
    }
    String projectId = (String) VitalClient.getInstance().getBuilder().getExtra("projectId");
    if (projectId == null) {
      schedule(RETRY_DELAY_MS);
      return;
    }
    // 500 must match the threshold in onNext that decides whether to run again immediately.
    List<LogEvent> logEvents = DatabaseManager.getInstance().
            getLogEventDAO().queryOldestCount(500);
    if (ListUtils.isEmpty(logEvents)) {
      schedule(RETRY_DELAY_MS);
      return;
    }
    // totalCount is read only for the debug log.
    long totalCount = DatabaseManager.getInstance().
            getLogEventDAO().getCount();
    List<List<LogEvent>> listData = ArrayUtils.spliceArrays(logEvents, BATCH_SIZE);
    LogUtils.d(TAG, "splice.size = " + listData.size()
        + ", query.size = " + logEvents.size() + ", totalCount = " + totalCount);
    // One token is read per run and shared by every batch in it.
    String xAuthToken = RtsUploader.getStoredToken();
    List<Observable<BatchResult>> uploadTasks = new ArrayList<>();
    for (int i = START_INDEX; i < listData.size(); i++)
      uploadTasks.add(uploadBatch(xAuthToken, projectId, i, listData.get(i)));

    // zip waits until every batch has emitted, and passes results in the same order as
    // uploadTasks. Each batch turns its own error into a failure BatchResult, so one failed batch
    // does not cancel the others.
    Observable.zip(uploadTasks, new Function<Object[], List<LogEvent>>() {
              @Override
              public List<LogEvent> apply(Object[] objects) throws Exception {
                StringBuilder stringBuilder = new StringBuilder();
                List<LogEvent> result = new ArrayList<>();
                Map<String, List<Integer>> errorRecords = new HashMap<>();
                for (Object item : objects) {
                  BatchResult batchResult = (BatchResult) item;
                  if (batchResult.status == Status.SUCCESS)
                    result.addAll(batchResult.events);
                  else recordError(projectId, errorRecords, batchResult.index, batchResult.error);
                }
                // For example, batches 1 and 3 failing with the same message produce the single
                // entry "{ task index = [1,3], error msg: ... }".
                for (Map.Entry<String, List<Integer>> entry : errorRecords.entrySet()) {
                  stringBuilder.append("{ task index = ")
                      .append(GSON.toJson(entry.getValue()))
                      .append(", error msg: ")
                      .append(entry.getKey()).append(" }, ");
                }
                if (!StringUtils.isEmpty(stringBuilder.toString()))
                  LogUtils.w(TAG, stringBuilder.toString());
                return result;
              }
            }).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(new Observer<List<LogEvent>>() {
      @Override
      public void onSubscribe(Disposable d) {

      }

      // Reached only by errors outside the per-batch handling, such as an exception in the zip
      // function.
      @Override
      public void onError(Throwable e) {
        LogUtils.d(TAG, "upload error:" + e.getMessage());
        schedule(RETRY_DELAY_MS);
      }

      @Override
      public void onNext(List<LogEvent> dataList) {
        if (dataList.size() > 0) {
          LogUtils.d(TAG, "upload log event finish: " + dataList.size());
        }
        // A full read that fully succeeded means more rows may remain, so the next run starts at
        // once. For example, 3 of 5 batches succeeding gives 300, and the next run waits 10
        // seconds.
        boolean isLocalLogAvailable = dataList.size() >= 500;
        LogUploader.this.schedule(
                isLocalLogAvailable ? 0 : RETRY_DELAY_MS);
      }

      @Override
      public void onComplete() {

      }
    });
  }

  /**
   * The key is the error message, so batches with identical messages share one index list.
   */
  private void recordError(
      String projectId,
      Map<String, List<Integer>> records,
      int index,
      Throwable error) {
    List<Integer> indexList = records.get(error.getMessage());
    if (indexList == null) indexList = new ArrayList<>();
    indexList.add(index);
    records.put(error.getMessage(), indexList);
  }

  private Observable<BatchResult> uploadBatch(
          String xAuthToken,
          String projectId,
          int batchIndex,
          List<LogEvent> uploadData
  ) {

    // Batch keeps the source rows next to the request payload so the same rows can be deleted once
    // the server accepts them.
    Batch<List<EventData>> batch = new Batch<>();
    batch.json = toEventData(uploadData);
    batch.events = uploadData;

    return cloudClient.
            uploadEventRecords(xAuthToken, projectId, batch.json)
            .map(response -> {
              Batch<JsonObject> newBatch = new Batch<>();
              newBatch.events = batch.events;
              newBatch.json = response;
              return newBatch;
            }).flatMap(batch_ -> {
              JsonObject json = batch_.json;
              List<LogEvent> eventData = batch_.events;
              return Observable.<BatchResult>create(emitter -> {
                // Rows are deleted before onNext, so a batch reports success only after its rows
                // are gone from the database.
                if (json.toString().contains("Batch ingestion done") || json.get("code").getAsInt() == 200) {
                  LogEvent[] deleteData = new LogEvent[eventData.size()];
                  eventData.toArray(deleteData);
                  com.brirotro.sdk.repository.local.database.DatabaseManager
                          .getInstance().getLogEventDAO().delete(deleteData);
                  emitter.onNext(new BatchResult(batchIndex, eventData));
                  emitter.onComplete();
                } else if (json.get("code").getAsInt() == 401) {
                  refreshToken(new Callback() {
                    @Override
                    public void onComplete(Map<String, Object> res) {
                      emitter.onError(new Throwable("ingestion error: " + json.toString()));
                    }

                    @Override
                    public void onError(int code, String msg) {
                      emitter.onError(new Throwable("ingestion error: " + json.toString()));
                    }
                  }, true);
                } else
                  emitter.onError(new Throwable("ingestion error: " + json.toString()));
              });
            }).onErrorReturn(throwable -> new BatchResult(batchIndex, throwable))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io());
  }

  /**
   * Rows without a deviceName get one built from projectId and subjectId, for example "p1" and
   * "s9" give "p1_s9". The LogEvent itself is changed, not a copy.
   */
  private List<EventData> toEventData(List<LogEvent> dataList) {
    List<EventData> eventDataList = new ArrayList<>();
    int dataListSize = dataList.size();
    EventData eventData;
    LogEvent logData;
    for (int i = 0; i < dataListSize; i++) {
      logData = dataList.get(i);
      if (StringUtils.isEmpty(logData.deviceName)) {
        logData.deviceName = (String) VitalClient.getInstance().
                getBuilder().getExtra("projectId") + "_"
                + (String) VitalClient.getInstance().
                getBuilder().getExtra("subjectId");
      }
      eventData = new EventData("LogRaw",
              logData.deviceName, logData, logData.timestamp);
      eventData.setCollectTime(logData.timestamp);
      eventDataList.add(eventData);
    }
    return eventDataList;
  }

  /**
   * The JVM creates INSTANCE once, on the first call to get.
   */
  private static class InstanceHolder {
    private static final LogUploader INSTANCE = new LogUploader();

    public static LogUploader get() {
      return INSTANCE;
    }
  }

  private static class Batch<T> {
    List<LogEvent> events;
    T json;
  }

  /**
   * status records which constructor ran: on success error is null, and on failure events is null.
   */
  public static class BatchResult {
    List<LogEvent> events;
    int index;
    int status;
    Throwable error;

    public BatchResult(int batchIndex, List<LogEvent> events) {
      this.index = batchIndex;
      this.events = events;
      this.status = Status.SUCCESS;
    }

    public BatchResult(int batchIndex, Throwable error) {
      this.index = batchIndex;
      this.status = Status.FAILURE;
      this.error = error;
    }
  }

  public static class Status {
    public static int SUCCESS = 0;
    public static int FAILURE = -1;
  }
}
