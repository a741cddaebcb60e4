/*
 * Uploads stored cloud events and pending connect events in a loop driven by a main-thread
 * Handler. Each run reads up to 200 of the oldest CloudEvents, deletes any that are not user or
 * sensor events, gets a token, then sends pending connect events and, in order, user events
 * followed by sensor events. Each group is deleted from the database only after it uploads
 * successfully. Every path through a run ends by posting the next run 30 seconds later, and stop
 * clears all pending posts. init must be called before events are uploaded, because it creates
 * subjectManager.
 */
package com.brirotro.sdk.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.cloud.CloudClient;
import com.brirotro.sdk.cloud2.RtsUploader;
import com.brirotro.sdk.event.store.ConnectEventStore;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.open.manager.SubjectManagerInternal;
import com.brirotro.sdk.repository.local.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubjectUploader {
    private static final String TAG = "SubjectUploader";

    private static final int RETRY_DELAY_MS = 30000; // Retry delay in ms
    private static final int BATCH_SIZE = 200;

    private Context context;
    private Handler handler;
    private Runnable uploadTask;
    private SubjectManagerInternal subjectManager;
    private CloudClient cloudClient;
    /**
     * volatile, so a write from another thread is seen by the task running on the main thread. A
     * run that is already posted returns at once after stop.
     */
    private volatile boolean running;

    // Private constructor to prevent instantiation
    private SubjectUploader() {
        // Because the Handler uses the main looper, uploadTask and every retry posted below run on
        // the main thread.
        handler = new Handler(Looper.getMainLooper());
        uploadTask = () -> {
            if (!running) {
                return;
            }
            List<CloudEvent> events =
                    DatabaseManager.getInstance().getCloudEventDAO().queryOldestCount(BATCH_SIZE);
            processEvents(events);
        };
        cloudClient = CloudClient.getInstance();
    }

    // Static method to get the singleton instance
    public static SubjectUploader getInstance() {
        return SubjectUploader.InstanceHolder.get();
    }


    public void init(Context context) {
        this.context = context;
        subjectManager = new SubjectManagerInternal();
    }

    // Method to start data upload tasks
    public void start() {
        running = true;
        scheduleNext(0);
    }

    /**
     * Clearing pending posts first means calling start twice still leaves a single queued run.
     */
    private void scheduleNext(long delay) {
        stopTasks();
        handler.postDelayed(uploadTask, delay);
    }

    public void stop() {
        running = false;
        stopTasks();
    }

    // Method to stop all tasks
    public void stopTasks() {
        // Passing null removes every pending callback and message on this handler, including
        // retries posted by upload callbacks.
        handler.removeCallbacksAndMessages(null);
    }

    private void processEvents(List<CloudEvent> events) {
        // The next run is posted first, so this path needs no retry of its own whether the token
        // request succeeds or fails.
        if (events.isEmpty()) {
            handler.postDelayed(uploadTask, RETRY_DELAY_MS);
            Set<String> pendingUploadKeys = ConnectEventStore.getPendingUploadKeys();
            if (pendingUploadKeys != null && pendingUploadKeys.size() > 0) {
                // 上传连接事件
                String projectId = (String) VitalClient.getInstance().getBuilder().getExtra("projectId");
                if (projectId == null) {
                    return;
                }
                RtsUploader.getInstance().getToken(new Callback() {
                    @Override
                    public void onComplete(Map<String, Object> map) {
                        String token = (String) map.get("token");
                        uploadConnectEvents(token, projectId);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // the next run is already scheduled above
                    }
                }, false);
            }
            return;
        }
        String projectId = (String) VitalClient.getInstance().getBuilder().getExtra("projectId");
        // The connect-event upload above is likewise skipped when projectId is null.
        if (projectId == null) {
            // 项目ID为空
            handler.postDelayed(uploadTask, RETRY_DELAY_MS);
            return;
        }

        // Each list is filled from the same query, so together they hold at most BATCH_SIZE
        // events.
        List<CloudEvent> userEvents = new ArrayList<>();
        List<CloudEvent> sensorEvents = new ArrayList<>();
        List<CloudEvent> otherEvents = new ArrayList<>();

        // Events of any other type are not uploaded. They are deleted so that they do not come
        // back in later queries.
        for (CloudEvent event : events) {
            if ("userEvent".equals(event.getType())) {
                userEvents.add(event);
            } else if ("sensorEvent".equals(event.getType())) {
                sensorEvents.add(event);
            } else {
                otherEvents.add(event);
            }
        }
        // These events are deleted before the token request, so they are gone even if the upload
        // later fails.
        if (!otherEvents.isEmpty()) {
            DatabaseManager.getInstance().getCloudEventDAO().delete(otherEvents.toArray(new CloudEvent[0]));
        }

        // Connect events are sent on their own, and their callbacks never post a run; the next run
        // comes only from the user and sensor event chain.
        RtsUploader.getInstance().getToken(new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                String token = (String) map.get("token");
                // 上传连接事件
                uploadConnectEvents(token, projectId);
                // 上传用户事件和传感器事件
                uploadUserEvents(token, projectId, userEvents, sensorEvents);
            }

            @Override
            public void onError(int code, String message) {
                handler.postDelayed(uploadTask, RETRY_DELAY_MS);
            }
        }, false);
    }

    private void uploadUserEvents(String token, String projectId, List<CloudEvent> userEvents, List<CloudEvent> sensorEvents) {
        // User events go first. If they fail, the sensor upload is skipped for this run, and both
        // groups stay stored for the next one.
        if (userEvents.size() > 0) {
            subjectManager.realUserEvent(token, projectId, userEvents, new Callback() {
                @Override
                public void onComplete(Map<String, Object> map) {
                    CloudEvent[] deleteData = new CloudEvent[userEvents.size()];
                    userEvents.toArray(deleteData);
                    DatabaseManager.getInstance().getCloudEventDAO().delete(deleteData);
                    uploadSensorEvents(token, projectId, sensorEvents);
                }

                @Override
                public void onError(int code, String message) {
                    handler.postDelayed(uploadTask, RETRY_DELAY_MS);
                }
            });
        } else {
            uploadSensorEvents(token, projectId, sensorEvents);
        }
    }

    private void uploadSensorEvents(String token, String projectId, List<CloudEvent> sensorEvents) {
        // An empty sensor list still posts the next run, so the chain always continues.
        if (sensorEvents.size() > 0) {
            subjectManager.realSensorEvent(token, projectId, sensorEvents, new Callback() {
                @Override
                public void onComplete(Map<String, Object> map) {
                    CloudEvent[] deleteData = new CloudEvent[sensorEvents.size()];
                    sensorEvents.toArray(deleteData);
                    DatabaseManager.getInstance().getCloudEventDAO().delete(deleteData);
                    // 所有数据上传完成，等待30秒再进行下一轮上传
                    handler.postDelayed(uploadTask, RETRY_DELAY_MS);
                }

                @Override
                public void onError(int code, String message) {
                    handler.postDelayed(uploadTask, RETRY_DELAY_MS);
                }
            });
        } else {
            handler.postDelayed(uploadTask, RETRY_DELAY_MS);
        }
    }

    /**
     * Each pending key is loaded and sent as its own request. A success removes that entry by
     * projectId and device id. A failure, or a key with no stored event, leaves it pending for a
     * later run.
     */
    private void uploadConnectEvents(String token, String projectId) {
        // 上传连接事件
        Set<String> pendingUploadKeys = ConnectEventStore.getPendingUploadKeys();
        if (pendingUploadKeys == null || pendingUploadKeys.size() == 0) {
            return;
        }
        for (String key : pendingUploadKeys) {
            ConnectEvent connectEvent = ConnectEventStore.loadConnectEvent(key);
            if (connectEvent != null) {
                subjectManager.realConnectEvent(token, projectId, connectEvent, new Callback() {
                    @Override
                    public void onComplete(Map<String, Object> map) {
                        ConnectEventStore.removePendingUpload(projectId, connectEvent.getDeviceId());
                    }

                    @Override
                    public void onError(int code, String message) {

                    }
                });
            }
        }
    }

    /**
     * The JVM creates INSTANCE once, on first use, which also builds the Handler and uploadTask.
     */
    private static class InstanceHolder {
        private static final SubjectUploader INSTANCE = new SubjectUploader();

        public static SubjectUploader get() {
            return INSTANCE;
        }
    }

    private static class TokenHolder {
        private String token;
    }

}
