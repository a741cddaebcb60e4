/*
 * Moves locally stored vital-sign records to the cloud in repeating timed cycles. start() arms a
 * timer that calls uploadPendingData(), which reads the oldest rows, splits them into batches, and
 * uploads each batch through buildBatchTask(); toEventData() builds the request body for each
 * batch. The batch results are zipped into one list that drives the next delay and batch count,
 * and progress is reported to the listener. The timer id, the running flag, the current
 * subscription and the static batchCount form the state shared across cycles. initialize() must
 * run before start(), because the cycle needs the context, the API client and the device info map.
 */
package com.brirotro.sdk.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.JsonObject;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.cloud.CloudClient;
import com.brirotro.sdk.cloud.CloudUploader;
import com.brirotro.sdk.cloud2.RtsUploader;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.common.ble.exception.BleException;
import com.brirotro.sdk.common.utils.ArrayUtils;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.DataJsonConverter;
import com.brirotro.sdk.device.aoj.AOJConstants;
import com.brirotro.sdk.device.vv330.config.DeviceSetup;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.functions.Function;
import io.reactivex.disposables.Disposable;
import com.brirotro.sdk.schedulers.Schedulers;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.common.DataType.DataKey;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.open.repository.UploadListener;
import com.brirotro.sdk.repository.device.UploaderStrategy;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.repository.model.EventData;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.RxTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the CloudUploader lifecycle: initialize, then start/stop/destroy. Most callers reach
 * the shared instance through getInstance(), but the public constructor still allows other
 * instances.
 */
public class DataUploader implements CloudUploader {

    public static final String TAG = "DataUploader";
    /**
     * Delay before the next cycle when nothing was uploaded, uploading is disabled, the upload was
     * only partial, or an error occurred.
     */
    public static final int IDLE_DELAY_MS = 10000;
    /**
     * Shorter delay used after a cycle in which every queried row was uploaded, or after a
     * successful token refresh.
     */
    public static final int FAST_DELAY_MS = 5000;
    /**
     * Rows per upload request; a cycle queries batchCount * BATCH_SIZE rows, so with the default 8
     * that is 1200.
     */
    public static final int BATCH_SIZE = 150;
    /**
     * Static, so it is shared by every instance and survives stop/start; it is doubled or halved
     * after each cycle and kept between 1 and MAX_BATCH_COUNT.
     */
    public static int batchCount = 8;
    public static final int MAX_BATCH_COUNT = 8;

    public Context context;
    public CloudClient apiClient;
    public UploaderStrategy strategy;
    public UploadListener listener;
    /**
     * Only one pending timer is kept: scheduleUpload cancels timerId before it arms a new one.
     */
    public RxTimer timer = new RxTimer();
    public long timerId;
    public Map<String, Object> deviceInfo;
    /**
     * Subscription of the batch upload in flight; stop() disposes it so that a running cycle does
     * not deliver results.
     */
    private Disposable uploadDisposable;
    /**
     * Volatile because it is written by start/stop on the caller's thread and read by
     * scheduleUpload on io threads.
     */
    private volatile boolean running;

    /**
     * Returns the value just set, so callers can log it or chain on it.
     */
    public static int setBatchCount(int count) {
        DataUploader.batchCount = count;
        return count;
    }

    public static int getBatchCount() {
        return batchCount;
    }

    public DataUploader() {
    }

    /**
     * Holder idiom: INSTANCE is created when InstanceHolder is first initialized, which happens on
     * the first getInstance() call.
     */
    public static class InstanceHolder {
        public final static DataUploader INSTANCE = new DataUploader();

        public static DataUploader get() {
            return INSTANCE;
        }
    }

    public static DataUploader getInstance() {
        return InstanceHolder.get();
    }

    @Override
    public void initialize(Context context, UploaderStrategy strategy) {
        this.context = context;
        this.strategy = strategy;
        this.apiClient = CloudClient.getInstance();
        this.deviceInfo = buildDeviceInfo();
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // The flag is set before scheduling, because scheduleUpload does nothing while running is
        // false; a delay of 0 makes the first cycle run as soon as the timer fires.
        running = true;
        scheduleUpload(0);
    }

    @Override
    public void stop() {
        running = false;
        timer.cancel(timerId);
        if (uploadDisposable != null) {
            uploadDisposable.dispose();
        }
    }

    @Override
    public void destroy() {
        stop();
    }

    public final static String LAST_VACUUM_KEY = "key_last_vacuum_time";

    /**
     * Runs one upload cycle and always ends by scheduling the next one, either directly or from
     * the subscriber callbacks. Each early exit below waits IDLE_DELAY_MS.
     */
    public final void uploadPendingData() {
        long totalCount = DatabaseManager.getInstance().getDataDAO().getCount();
        long lastVacuumTime = VivaLINKMMKV.defaultMMKV().getLong(LAST_VACUUM_KEY, -1);
        long currTime = System.currentTimeMillis();
        // Vacuums only when the table is empty and more than 12 hours (43,200,000 ms) have passed;
        // the stored time defaults to -1, so the first empty check vacuums at once.
        if (totalCount == 0 && currTime - lastVacuumTime > 12 * 60 * 60 * 1000) {
            LogUtils.i("start to vacuum data");
            DatabaseManager.getInstance().vacuum();
            VivaLINKMMKV.defaultMMKV().putLong(LAST_VACUUM_KEY, currTime);
            scheduleUpload(IDLE_DELAY_MS);
            return;
        }

        // When cloud upload is turned off in the client builder, rows stay in the database and are
        // checked again after the idle delay.
        boolean isUploadEnabled = VitalClient.getInstance().getBuilder().isAllowUploadDataToCloud();
        if (!isUploadEnabled) {
            scheduleUpload(IDLE_DELAY_MS);
            return;
        }

        // With batchCount 2 this asks for at most 300 of the oldest rows.
        final List<VitalData> query = DatabaseManager.getInstance().getDataDAO().queryOldestAll(batchCount * BATCH_SIZE);
        if (ListUtils.isEmpty(query)) {
            scheduleUpload(IDLE_DELAY_MS);
            return;
        }
        // Captured before the upload so onNext can compare how many rows succeeded against how
        // many were read.
        int newQuerySize = query.size();

        String projectId = (String) VitalClient.getInstance().getBuilder().getExtra("projectId");
        // Without a projectId, no request can be built, so the rows are kept for a later cycle.
        if (projectId == null) {
            scheduleUpload(IDLE_DELAY_MS);
            return;
        }
        // Re-read only for the debug log line below.
        totalCount = DatabaseManager.getInstance().getDataDAO().getCount();
        // Each sub-list becomes one upload task; taskIndex identifies it in the error log.
        List<List<VitalData>> spliceQuery = ArrayUtils.spliceArrays(query, BATCH_SIZE);
        LogUtils.d(TAG, "splice.size = " + spliceQuery.size() + ", query.size = " + query.size() + ", totalCount = " + totalCount);
        // SubjectUploader is started on every cycle that reaches the upload stage.
        SubjectUploader.getInstance().start();
        List<Observable<BatchResult>> taskQueue = new ArrayList<>();

        for (int taskIndex = 0; taskIndex < spliceQuery.size(); ++taskIndex) {
            taskQueue.add(buildBatchTask(projectId, taskIndex, spliceQuery.get(taskIndex)));

        }
        // buildBatchTask turns every task failure into a BatchResult instead of an error, so zip
        // waits for all tasks; this function merges the successful rows and reports failures only
        // by logging them.
        Observable.zip(taskQueue, new Function<Object[], List<VitalData>>() {
            @Override
            public List<VitalData> apply(Object[] results) throws Exception {

                StringBuilder errorMsg = new StringBuilder();
                List<VitalData> newDataList = new ArrayList<>();
                Map<String, List<Integer>> errorCodeMap = new HashMap<>();
                boolean isLoginRequired = false;
                for (Object object : results) {
                    BatchResult result = (BatchResult) object;
                    // A success needs both the SUCCESS code and no error, which only the list
                    // constructor of BatchResult produces.
                    if (result.code == ResultCode.SUCCESS && result.error == null) {
                        newDataList.addAll(result.dataList);
                    } else {
                        addErrorIndex(errorCodeMap, result.index, result.error);
                    }
                    // A 401 comes from a BleException carrying that code, either from the response
                    // code or from the API call itself.
                    if (result.code == 401) {
                        isLoginRequired = true;
                    }
                }
                // Throwing here routes the cycle to onError so the token gets refreshed; rows of
                // batches that did succeed were already deleted and are not reported to the
                // listener.
                if (isLoginRequired) {
                    throw new BleException(401, "token expired");
                }
                // Produces entries such as "{ task index = [0,2], error msg: timeout }, " for each
                // distinct error message.
                for (Map.Entry<String, List<Integer>> entry : errorCodeMap.entrySet()) {
                    errorMsg.append("{ task index = ").append(GSON.toJson(entry.getValue())).append(", error msg: ").append(entry.getKey()).append(" }, ");
                }
                String msg = errorMsg.toString();
                if (!StringUtils.isEmpty(msg)) {
                    LogUtils.w(TAG, msg);
                }
                return newDataList;

            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<List<VitalData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that stop() can dispose this cycle.
                        uploadDisposable = d;
                    }

                    @Override
                    public void onNext(List<VitalData> dataList) {
                        // True when at least one batch succeeded; only then are the log summary
                        // and listener progress produced.
                        boolean allUploaded = dataList.size() > 0;
                        if (allUploaded) {
                            LogUtils.d(TAG, buildLogSummary(dataList));
                            reportUploadProgress(dataList);
                        }
                        //fast up
                        if (dataList.size() >= newQuerySize) {
                            // For example, with batchCount 2 and 300 rows read, if all 300 are
                            // uploaded, batchCount becomes 4 and the next cycle starts after 5 s;
                            // the doubling is capped at 8.
                            DataUploader.setBatchCount(Math.min(DataUploader.getBatchCount() * 2, MAX_BATCH_COUNT));
                            DataUploader.this.scheduleUpload(FAST_DELAY_MS);
                        } else {
                            //slow down
                            DataUploader.setBatchCount(Math.max(1, DataUploader.getBatchCount() / 2));
                            // For example, if 150 of 300 rows succeed, batchCount 4 drops to 2 and
                            // the next cycle waits 10 s; halving never goes below 1.
                            DataUploader.this.scheduleUpload(IDLE_DELAY_MS);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.d(TAG, "upload error:" + e.getMessage());
                        // Only the 401 thrown by the zip function reaches here as a BleException.
                        // The next cycle is scheduled fast if the refresh succeeds and at the idle
                        // delay if it fails.
                        if (e instanceof BleException) {
                            refreshToken(new Callback() {
                                @Override
                                public void onComplete(Map<String, Object> ret) {
                                    DataUploader.this.scheduleUpload(FAST_DELAY_MS);
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    DataUploader.this.scheduleUpload(IDLE_DELAY_MS);
                                }
                            }, true);
                        } else {
                            // Any other failure, such as an exception from the zip function, just
                            // waits the idle delay.
                            DataUploader.this.scheduleUpload(IDLE_DELAY_MS);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Groups failing task indexes by error message, so that the tasks 0 and 2 failing with the
     * same message give one entry with the list [0, 2].
     */
    public final void addErrorIndex(Map<String, List<Integer>> errorMap, int index, Throwable error) {
        List<Integer> indexArray = errorMap.get(error.getMessage());
        if (indexArray == null) {
            indexArray = new ArrayList<>();
        }
        indexArray.add(index);
        errorMap.put(error.getMessage(), indexArray);
    }


    /**
     * Uploads one batch and always emits exactly one BatchResult, whether it succeeds or fails.
     * The rows are deleted from the database only after the server accepts them, so rows in a
     * failed batch are read again in a later cycle.
     */
    public final Observable<BatchResult> buildBatchTask(final String projectId, final int index, List<VitalData> dataList) {
        Payload<List<EventData>> payload = new Payload<>();
        payload.body = toEventData(dataList);
        payload.dataList = dataList;
        // The token is read when the task is built, so every batch of a cycle uses the same stored
        // token.
        String token = RtsUploader.getStoredToken();
        // The map step pairs the server response with the rows it covers, so that flatMap knows
        // which rows to delete.
        return apiClient.uploadEvents(token, projectId, payload.body).map(
                new Function<JsonObject, Payload<JsonObject>>() {
                    @Override
                    public Payload<JsonObject> apply(JsonObject jsonObject) throws Exception {
                        Payload<JsonObject> payloadJsonObject = new Payload<>();
                        payloadJsonObject.dataList = payload.dataList;
                        payloadJsonObject.body = jsonObject;
                        return payloadJsonObject;
                    }
                }
        ).flatMap(new Function<Payload<JsonObject>, Observable<BatchResult>>() {
            @Override
            public Observable<BatchResult> apply(Payload<JsonObject> response) {
                final JsonObject jsonObject = response.body;
                final List<VitalData> dataList = response.dataList;
                return Observable.<BatchResult>create(emitter -> {
                    // A missing "code" field throws inside create; RxJava routes that to onError,
                    // and it ends as a failed BatchResult.
                    int code = jsonObject.get("code").getAsInt();
                    // The body text "Batch ingestion done" counts as success even when code is not
                    // 200.
                    boolean onsuccess = jsonObject.toString().contains("Batch ingestion done") || code == 200;
                    if (onsuccess) {
                        VitalData[] datas = new VitalData[dataList.size()];
                        dataList.toArray(datas);
                        // Rows are deleted by the objects that were queried; if the delete
                        // succeeds, those rows cannot be sent again.
                        DatabaseManager.getInstance().getDataDAO().delete(datas);
                        emitter.onNext(new BatchResult(index, dataList));
                        emitter.onComplete();
                    } else {
                        // Carries the server code so that BatchResult can detect a 401.
                        emitter.onError(new BleException(code, "ingestion error: " + jsonObject.toString()));
                    }
                });
            }
        }).onErrorReturn(new Function<Throwable, BatchResult>() {
            @Override
            public BatchResult apply(Throwable throwable) throws Exception {
                // Covers network failures, server rejections and parse exceptions alike, which
                // keeps zip from failing early.
                return new BatchResult(index, throwable);
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }

    /**
     * Holds a request or response body together with the rows it belongs to.
     */
    public static class Payload<T> {
        public T body;
        public List<VitalData> dataList;

        public Payload() {
        }
    }

    /**
     * Outcome of one task: either the uploaded rows with code SUCCESS, or an error with the code
     * taken from a BleException, or UNKNOWN_ERROR_CODE for any other failure.
     */
    public static class BatchResult {
        public int index;
        public List<VitalData> dataList;
        public int code;
        public Throwable error;

        public BatchResult(int index, Throwable error) {
            this.index = index;
            if (error instanceof BleException) {
                this.code = ((BleException) error).getCode();
            } else {
                this.code = ResultCode.UNKNOWN_ERROR_CODE;
            }
            this.error = error;
        }

        public BatchResult(int index, List<VitalData> dataList) {
            this.index = index;
            this.dataList = dataList;
            this.code = ResultCode.SUCCESS;
        }
    }

    /**
     * SUCCESS is 0 and does not overlap with HTTP codes such as 401 carried by errors.
     */
    public static class ResultCode {
        public static int UNKNOWN_ERROR_CODE = -1;
        public static int SUCCESS = 0;
    }

    /**
     * Mutates the record itself, so the waveform key is removed both from the uploaded event and
     * from the object that is later passed to the delete.
     */
    public final void stripWaveform(VitalData data) {
        if (!DeviceSetup.getInstance().isPulsewaveEnable()) {
            data.removeData(CheckmeO2Constants.DataKeys.waveform);
        }
    }

    /**
     * Builds one event per record, in the same order as the records. The device model chooses the
     * event type ("TemperatureRaw", "SpO2Raw", "BPRaw", "GlucoseRaw" or "EcgRaw") and the
     * converter. Several branches also write a normalized battery value back into the record
     * before it is converted.
     */
    public final List<EventData> toEventData(List<VitalData> dataList) {
        List<EventData> events = new ArrayList<>();
        for (int i = 0; i < dataList.size(); ++i) {
            VitalData curr = dataList.get(i);
            EventData event;
            if (curr.getDeviceModel() == DeviceModel.VV200) {
                // cache battery
                Integer batteryLevel = getBatteryLevel(curr);
                // Records read back from device flash storage get a battery level of -1 instead of
                // the parsed value.
                curr.putData(DataKey.battery, curr.isFlash() ? -1 : batteryLevel);
                event = new EventData("TemperatureRaw"
                        , curr.deviceName
                        , new DataJsonConverter.DataFormatedNetTemp(curr)
                        , curr.time);
                // Collect time comes from the receive time stored with the record, while curr.time
                // is passed as the event time.
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));
            } else if (curr.getDeviceModel() == DeviceModel.AOJ_TEMP) {
                event = new EventData("TemperatureRaw"
                        , curr.deviceName
                        , new DataJsonConverter.DataFormatedNetAOJTemp(curr)
                        , curr.time);
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));

            } else if (curr.getDeviceModel() == DeviceModel.AOJ_O2) {
                event = new EventData("SpO2Raw"
                        , curr.deviceName
                        , new DataJsonConverter.DataFormatedNetC208S(curr)
                        , curr.time);
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));
                event.setCurOxiThr((Integer) curr.getData(AOJConstants.DataKeys.CurOxiThr));
                event.setHRHighThr((Integer) curr.getData(AOJConstants.DataKeys.HRHighThr));
                event.setHRLowThr((Integer) curr.getData(AOJConstants.DataKeys.HRLowThr));
            } else if (curr.getDeviceModel() == DeviceModel.AOJ_BP) {
                event = new EventData("BPRaw"
                        , curr.deviceName
                        , new DataJsonConverter.DataFormatedNetBleSigBPRaw(curr)
                        , curr.time);
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));
            } else if (curr.getDeviceModel() == DeviceModel.BP5S) {
                // cache battery
                Integer batteryLevel = getBatteryLevel(curr);
                curr.putData(DataKey.battery, curr.isFlash() ? -1 : batteryLevel);
                event = new EventData("BPRaw"
                        , curr.deviceName
                        , new DataJsonConverter.DataFormatedNetBPRaw(curr)
                        , curr.time);
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));
            } else if (curr.getDeviceModel() == DeviceModel.BleSig_BP) {
                // cache battery
                Integer batteryLevel = getBatteryLevel(curr);
                curr.putData(DataKey.battery, batteryLevel);
                event = new EventData("BPRaw"
                        , curr.deviceName
                        , new DataJsonConverter.DataFormatedNetBleSigBPRaw(curr)
                        , curr.time);
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));
            } else if (curr.getDeviceModel() == DeviceModel.Checkme_O2) {
                // cache battery
                Integer batteryLevel = getBatteryLevel(curr);
                curr.putData(DataKey.battery, curr.isFlash() ? -1 : batteryLevel);
                // strip waveform if needed
                stripWaveform(curr);
                // Flash-stored records use a separate converter from live records.
                if (curr.isFlash()) {
                    event = new EventData("SpO2Raw"
                            , curr.deviceName
                            , new DataJsonConverter.DataFormatedNetSpO2Flash(curr)
                            , curr.time);
                } else {
                    event = new EventData("SpO2Raw"
                            , curr.deviceName
                            , new DataJsonConverter.DataFormatedNetSpO2(curr)
                            , curr.time);
                }
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));
            } else if (curr.getDeviceModel() == DeviceModel.ChoiceMMed_C208S) {
                // cache battery
                Integer batteryLevel = getBatteryLevel(curr);
                curr.putData(DataKey.battery, curr.isFlash() ? -1 : batteryLevel);
                // strip waveform if needed
                stripWaveform(curr);
                event = new EventData("SpO2Raw"
                        , curr.deviceName
                        , new DataJsonConverter.DataFormatedNetC208S(curr)
                        , curr.time);
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));
            } else if (curr.getDeviceModel() == DeviceModel.BleSig_Glucose) {
                // cache battery
                Integer batteryLevel = getBatteryLevel(curr);
                curr.putData(DataKey.battery, batteryLevel);
                event = new EventData("GlucoseRaw"
                        , curr.deviceName
                        , new DataJsonConverter.DataFormatNetBleSigGlucoseRaw(curr)
                        , curr.time);
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));
            } else {
                // cache battery
                Integer batteryLevel = getBatteryLevel(curr);
                curr.putData(DataKey.battery, batteryLevel);
                // Any model not matched above is sent as an ECG event.
                event = new EventData("EcgRaw"
                        , curr.deviceName
                        , new DataJsonConverter.DataFormatedNetECG(curr)
                        , curr.time);
                event.setCollectTime((Long) curr.getData(DataKey.receiveTime));
                // Only this branch reads sensorBlocks, and it reads it from the extras map, not
                // from the data map.
                event.setSensorBlocks((Long) curr.getExtras().get(DataKey.sensorBlocks));
            }
            // The patch message falls back to an empty JSON object, so it is never null or empty.
            String deviceInfo = (String) curr.getData(DataKey.deviceInfo);
            if (StringUtils.isEmpty(deviceInfo)) {
                event.setPatchMessage("{}");
            } else {
                event.setPatchMessage(deviceInfo);
            }
            events.add(event);
        }
        return events;
    }

    /**
     * Accepts an Integer or a numeric String. A missing value, any other type, or a string that
     * does not parse (such as "abc") gives -1; "85" gives 85.
     */
    public Integer getBatteryLevel(VitalData data) {
        Integer result = -1;
        Object value = data.getData(DataKey.battery);
        try {
            if (value instanceof Integer) {
                result = (Integer) value;
                return result;
            } else if (value instanceof String) {
                result = Integer.parseInt((String) value);
                return result;
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Combines projectId and subjectId from the client builder with the device info entries; it
     * needs initialize() to have run, because deviceInfo is null before that.
     */
    public Map<String, Object> buildRequestParams(String deviceId) {
        Map<String, Object> params = new HashMap<>();
        String projectId = (String) VitalClient.getInstance().getBuilder().getExtra("projectId");
        String subjectId = (String) VitalClient.getInstance().getBuilder().getExtra("subjectId");
        params.put("projectId", projectId);
        params.put("subjectId", subjectId);
        params.putAll(deviceInfo);
        return params;
    }

    /**
     * Per-device totals for one cycle: the newest record time, the rows uploaded, and the rows
     * still stored.
     */
    public static class UploadStats {
        public String deviceId;
        public long latestTime;
        public long uploadedCount;
        public long storedCount;
    }

    /**
     * Does nothing without a listener. Otherwise it groups the uploaded rows by device ID, sends
     * one total-count callback, then sends both onUpload overloads for each device.
     */
    public final void reportUploadProgress(List<VitalData> dataList) {
        if (listener != null) {
            Map<String, UploadStats> statsTmp = new HashMap<>();
            for (VitalData data : dataList) {
                UploadStats curr = statsTmp.get(data.getDeviceID());
                if (curr == null) {
                    curr = new UploadStats();
                    curr.deviceId = data.getDeviceID();
                    curr.latestTime = data.time;
                    // Queried once per device, after that device's rows were deleted, so it counts
                    // the rows still waiting.
                    curr.storedCount = DatabaseManager.getInstance().getDataDAO().getCount(data.getDeviceID());
                    statsTmp.put(curr.deviceId, curr);
                }
                if (curr.latestTime < data.time) {
                    curr.latestTime = data.time;
                }
                curr.uploadedCount++;
            }

            long totalStoredCount = DatabaseManager.getInstance().getDataDAO().getCount();
            // Passes the count uploaded in this cycle together with the rows left in the whole
            // table.
            listener.onTotalDataCountChange(dataList.size(), totalStoredCount);
            for (Map.Entry<String, UploadStats> entry : statsTmp.entrySet()) {
                UploadStats stats = entry.getValue();
                listener.onUpload(stats.deviceId, stats.latestTime);
                listener.onUpload(stats.deviceId, stats.latestTime, stats.uploadedCount, stats.storedCount);
            }
        }
    }


    /**
     * Produces text such as "upload finish, data size = 3, [A{1,2}, B{5}]", grouping record times
     * by device name.
     */
    public String buildLogSummary(List<VitalData> dataList) {
        StringBuilder resultBuffer = new StringBuilder();
        resultBuffer.append("upload finish, ")
                .append("data size = ")
                .append(dataList.size())
                .append(", ")
                .append("[");
        Map<String, List<VitalData>> tempCollection = new HashMap<>();
        for (int i = 0; i < dataList.size(); ++i) {
            VitalData curr = dataList.get(i);
            String deviceName = curr.getDeviceName();
            List<VitalData> tmp = tempCollection.get(deviceName);
            if (tmp == null) {
                tmp = new ArrayList<>();
                tempCollection.put(deviceName, tmp);
            }
            tmp.add(curr);
        }
        for (String key : tempCollection.keySet()) {
            resultBuffer.append(key).append("{");
            List<VitalData> tmp = tempCollection.get(key);
            for (int i = 0; i < tmp.size(); ++i) {
                VitalData curr = tmp.get(i);
                resultBuffer.append(curr.getTime());
                if (i != tmp.size() - 1) {
                    resultBuffer.append(",");
                }

            }
            resultBuffer.append("}, ");
        }
        // trim removes the final space of "}, ", and the substring then drops the comma; with no
        // records the text ends in "[", so the result is "[]".
        String ret = resultBuffer.toString().trim();
        if (!ret.endsWith("[")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret + "]";
    }

    /**
     * The single entry point for arming the next cycle; every path of uploadPendingData ends here.
     */
    public final void scheduleUpload(long delayMs) {
        // The cancel comes first so that an extra call replaces the pending timer instead of
        // adding a second one.
        timer.cancel(timerId);
        if (!running) {
            return;
        }
        timerId = timer.timer(delayMs, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                DataUploader.this.uploadPendingData();
            }
        });
    }


    public UploaderStrategy getStrategy() {
        return strategy;
    }

    public UploadListener getListener() {
        return listener;
    }

    // region device info
    public final Map<String, Object> buildDeviceInfo() {
        // Built once in initialize and reused by buildRequestParams; it holds the platform Build
        // fields, app version details and fixed SDK version strings.
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("device", Build.DEVICE);
        deviceInfo.put("brand", Build.BRAND);
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("product", Build.PRODUCT);
        deviceInfo.put("ID", Build.ID);
        deviceInfo.put("appVersionName", getVersionName());
        // appVersion and appVersionName both hold versionName.
        deviceInfo.put("appVersion", getVersionName());
        deviceInfo.put("appVersionCode", getVersionCode());
        deviceInfo.put("sdkVersionName", "3.1.0");
        deviceInfo.put("sdkVersionCode", "2394");
        deviceInfo.put("sdkCommonName", "1.3.1");
        deviceInfo.put("sdkCommonCode", "481");
        return deviceInfo;
    }

    /**
     * Returns versionCode as a string, or null if the package lookup fails or returns no info.
     */
    public String getVersionCode() {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return info.versionCode + "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.w(e);
        }
        return null;
    }

    /**
     * Returns null if this app's own package cannot be found.
     */
    public String getVersionName() {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.w(e);
        }
        return null;
    }

    // endregion

}
