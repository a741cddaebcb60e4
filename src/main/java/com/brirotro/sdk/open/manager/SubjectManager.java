/*
 * Validates subject and project identifiers, fetches an access token from RtsUploader, then sends
 * registrations, connect events and event batches through CloudClient, reporting the outcome
 * through the caller's Callback. The callback-taking entry points fetch the token first and pass
 * it to the token-taking methods. Each of those subscribes on the io scheduler, parses code,
 * message and data from the reply, and on a 401 calls itself again with retry false. The projectId
 * and subjectId extras on VitalClient are shared state written by registration and binding.
 * DeviceSetup flags are set from the settings that a successful registration returns.
 */
package com.brirotro.sdk.open.manager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.cloud.CloudClient;
import com.brirotro.sdk.cloud2.RtsUploader;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.vv330.config.DeviceSetup;
import com.brirotro.sdk.event.store.SensorEventStore;
import com.brirotro.sdk.logging2.LogEventHelper;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import com.brirotro.sdk.schedulers.Schedulers;
import com.brirotro.sdk.utils.GSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Cloud-side subject registration and event upload. Every network result is delivered on the main
 * thread, and each server reply is judged by its JSON "code": 200 succeeds, 401 fetches a new
 * token and repeats the same call once, and anything else fails.
 */
public class SubjectManager implements ISubjectManager {
    /**
     * The pattern is anchored at both ends, so the whole subject ID must fall in the class. The
     * star also matches an empty string, which register rejects separately with its blank check.
     */
    public String subjectIdPattern = "^[0-9a-zA-Z-_]*$";
    /**
     * Shared CloudClient instance through which every request in this class is sent; it is public
     * and can be replaced.
     */
    public CloudClient subjectApi = CloudClient.getInstance();

    /**
     * Stores the binding locally without any network call. It trims projectId, rejects subject IDs
     * longer than 100 characters by logging only, and does not use sensorId or time.
     */
    @Override
    public void bindDevice(String sensorId, String projectId, String subjectId, long time) {
        projectId = projectId.trim();
        // A 101-character ID logs an error and returns before either extra is written, so the
        // earlier extras remain in place.
        if (subjectId.length() > 100) {
            LogUtils.e("Please input Subject ID less than 100 characters");
            return;
        }
        VitalClient.getInstance().putExtra("projectId", projectId);
        VitalClient.getInstance().putExtra("subjectId", subjectId);
    }

    /**
     * Persists the events through DatabaseManager without fetching a token or sending anything;
     * projectId is not used here.
     */
    @Override
    public void eventUpload(String projectId, CloudEvent... events) {
        DatabaseManager.postCloudEventSave(events);
    }

    /**
     * Builds one manual "Connect" CloudEvent from the arguments and sends it through the
     * sensor-event path with a fresh token. Unlike register, this path does no length or format
     * check on subjectId.
     */
    @Override
    public void bindDevice(String sensorId, String projectId, String subjectId, long time, final Callback callback) {
        RtsUploader.getInstance().getToken(new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                String token = (String) data.get("token");

                List<CloudEvent> events = new ArrayList<>();
                CloudEvent cloudEvent = new CloudEvent();
                cloudEvent.setSensorId(sensorId);
                cloudEvent.setSubjectId(subjectId);
                cloudEvent.setSubtype("Connect");
                cloudEvent.setManual(1);
                cloudEvent.setRecordTime(time);
                events.add(cloudEvent);

                // The wrapping callback forwards all four events to the caller's callback; it
                // exists so the extras can be written after a success.
                uploadSensorEvents(token, projectId, events, new Callback() {
                    @Override
                    public void onStart() {
                        callback.onStart();
                    }

                    @Override
                    public void onComplete(Map<String, Object> data) {
                        callback.onComplete(data);
                        // These are written after callback.onComplete returns, so code run inside
                        // the caller's onComplete still sees the previous projectId and subjectId
                        // extras.
                        VitalClient.getInstance().putExtra("projectId", projectId);
                        VitalClient.getInstance().putExtra("subjectId", subjectId);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        callback.onError(errorCode, msg);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
            }

            // A token failure is forwarded with the token service's own code and message, and no
            // request is sent.
            @Override
            public void onError(int errorCode, String msg) {
                callback.onError(errorCode, msg);
            }
        }, false);
    }

    /**
     * Fetches a token and uploads the caller's list as one batch, with no validation of the events
     * or of the project ID.
     */
    @Override
    public void eventUpload(String projectId, final List<CloudEvent> cloudEvent, final Callback callback) {
        RtsUploader.getInstance().getToken(new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                String token = (String) data.get("token");

                uploadUserEvents(token, projectId, cloudEvent, callback);
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onError(errorCode, msg);
            }
        }, false);
    }

    /**
     * Static entry used by the 401 retry in registerSubject to register again with a new token,
     * once: a second 401 fails.
     */
    public static void registerWithToken(SubjectManager manager, String token, String projectId, String subjectId, Callback callback) {
        manager.registerSubject(token, projectId, subjectId, callback, false);
    }

    /**
     * Rejects bad input synchronously with code 4201 before any token request: a blank ID, one
     * longer than 100 characters, or one outside the pattern. Example: "patient_07" passes all
     * three checks, while "patient 07" fails the pattern because of the space.
     */
    @Override
    public void register(String projectId, String subjectId, Callback callback) {
        // Only projectId is trimmed, so a subject ID with a trailing space fails the pattern
        // check.
        projectId = projectId.trim();
        if (StringUtils.isBlank(subjectId)) {
            callback.onError(4201, "subject id should not be empty");
            return;
        }
        if (subjectId.length() > 100) {
            callback.onError(4201, "Please input Subject ID less than 100 characters");
            return;
        }
        if (!Pattern.compile(subjectIdPattern).matcher(subjectId).matches()) {
            callback.onError(4201, "wrong subject id format, characters should be in range [0-9a-zA-Z-_]");
            return;
        }
        // The extras are written before the token fetch and the request, so they hold the new IDs
        // even if registration later fails.
        VitalClient.getInstance().putExtra("projectId", projectId.trim());
        VitalClient.getInstance().putExtra("subjectId", subjectId);
        // An effectively final copy is needed because projectId was reassigned above and the
        // anonymous callback captures it.
        String finalProjectId = projectId;
        RtsUploader.getInstance().getToken(new Callback() {
            @Override
            public void onComplete(final Map<String, Object> data) {
                String token = (String) data.get("token");
                registerSubject(token, finalProjectId, subjectId, callback);
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onError(errorCode, msg);
            }
        }, false);
    }

    /**
     * Public token-taking entry with retry enabled, so a 401 reply triggers one token refresh.
     */
    public final void registerSubject(String token, String projectId, String subjectId, Callback callback) {
        registerSubject(token, projectId, subjectId, callback, true);
    }

    /**
     * Unlike the upload methods, onSubscribe does nothing here, so register never calls
     * callback.onStart.
     */
    private void registerSubject(String token, String projectId, String subjectId, Callback callback, boolean retry) {
        subjectApi.uploadSubject(token, projectId, subjectId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(@NotNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NotNull JsonObject jsonObject) {
                        try {
                            // A reply missing "code" or "message" throws here and is reported
                            // through the catch as 4201.
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("message").getAsString();

                            // With retry false, as in the repeat call made through
                            // registerWithToken, a second 401 falls to the next check. It reaches
                            // the caller as error code 401 with the server message.
                            if (code == 401 && retry) {
                                // token expired: fetch a fresh one and retry once
                                RtsUploader.getInstance().getToken(new Callback() {
                                    @Override
                                    public void onComplete(Map<String, Object> data) {
                                        String retryToken = (String) data.get("token");
                                        registerWithToken(SubjectManager.this, retryToken, projectId, subjectId, callback);
                                    }

                                    @Override
                                    public void onError(int errorCode, String msg) {
                                        callback.onError(errorCode, msg);
                                    }
                                }, true);
                                return;
                            }

                            // Other non-200 codes are passed through unchanged, whereas the upload
                            // methods replace them with their own codes.
                            if (code != 200) {
                                callback.onError(code, message);
                                return;
                            }

                            // A "data" member that is not a JSON object throws here and ends in
                            // the 4201 parse error instead of onComplete.
                            JsonObject data = jsonObject.has("data") ? jsonObject.get("data").getAsJsonObject() : null;
                            LogEventHelper.postEventWithExtras(null, "registerSubject", GSON.toJson(jsonObject));

                            VitalClient.getInstance().putExtra("projectId", projectId.trim());
                            VitalClient.getInstance().putExtra("subjectId", subjectId);
                            // DeviceSetup is changed only when data contains "settings"; otherwise
                            // both flags keep their earlier values.
                            if (data != null) {
                                if (data.has("settings")) {
                                    JsonObject settings = data.get("settings").getAsJsonObject();
                                    JsonElement eteElement = settings.get(DataType.DataKey.EEAlgo);
                                    // An absent key gives false, and a present key must hold an
                                    // int of which only 1 enables. Example: a value of 1 gives
                                    // true, while 0 or no key gives false.
                                    boolean eteEnable = eteElement != null && eteElement.getAsInt() == 1;
                                    DeviceSetup.getInstance().setEteResultEnable(null, eteEnable);

                                    JsonElement spo2Settings = settings.get("spo2");
                                    // Pulse wave turns on only when "spo2" is an object whose key
                                    // holds 1. Example: a spo2 object with that key set to 1 gives
                                    // true, while a missing or non-object spo2 gives false.
                                    boolean setWaveEnable = spo2Settings != null && spo2Settings.isJsonObject() && spo2Settings.getAsJsonObject().has(DataType.DataKey.pulsewaveEnable) &&
                                            spo2Settings.getAsJsonObject().get(DataType.DataKey.pulsewaveEnable).getAsInt() == 1;
                                    DeviceSetup.getInstance().setPulsewaveEnable(setWaveEnable);
                                }
                            }
                            // The caller receives the data object as a map, or null when the reply
                            // had no data.
                            callback.onComplete(data != null ? GSON.toMap(data) : null);
                        } catch (Exception e) {
                            LogUtils.e("register error: " + e.getMessage());
                            callback.onError(4201, "register response parse exception: " + e.getMessage());
                        }
                    }

                    // Transport or request failure: no server code exists here, so 4201 is
                    // reported.
                    @Override
                    public void onError(@NotNull Throwable e) {
                        LogUtils.e("register error: " + e.getMessage());
                        callback.onError(4201, "register onError: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Public token-taking batch upload with one retry on a 401 reply.
     */
    public void uploadUserEvents(String token, String projectId, List<CloudEvent> events, Callback callback) {
        uploadUserEvents(token, projectId, events, callback, true);
    }

    private void uploadUserEvents(String token, String projectId, List<CloudEvent> events, Callback callback, boolean retry) {
        subjectApi.uploadCloudEventBatch(token, projectId, events)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(@NotNull Disposable d) {
                        // Called on every subscription, so a 401 retry makes the caller receive
                        // onStart twice.
                        callback.onStart();
                    }

                    @Override
                    public void onNext(@NotNull JsonObject jsonObject) {
                        try {
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("message").getAsString();
                            // data is parsed and the reply logged before the code branch, so even
                            // a 200 reply fails with 4204 if "data" is not a JSON object.
                            JsonObject data = jsonObject.has("data") ? jsonObject.get("data").getAsJsonObject() : null;
                            LogEventHelper.postEventWithExtras(null, "subjectEvent", GSON.toJson(jsonObject));
                            if (code == 200) {
                                callback.onComplete(data != null ? GSON.toMap(data) : null);
                            } else if (code == 401 && retry) {
                                // token expired: fetch a fresh one and retry once
                                RtsUploader.getInstance().getToken(new Callback() {
                                    @Override
                                    public void onComplete(Map<String, Object> data) {
                                        String retryToken = (String) data.get("token");
                                        uploadUserEvents(retryToken, projectId, events, callback, false);
                                    }

                                    @Override
                                    public void onError(int errorCode, String msg) {
                                        callback.onError(errorCode, msg);
                                    }
                                }, true);
                            } else {
                                // Any non-200 code other than a retried 401 is reported as 4204
                                // and the server code is dropped; a second 401 after the retry
                                // also ends here.
                                callback.onError(4204, message);
                                LogUtils.e("eventUpload error: " + message);
                            }
                        } catch (Exception e) {
                            LogUtils.e("eventUpload error: " + e.getMessage());
                            callback.onError(4204, "eventUpload exception: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(@NotNull Throwable e) {
                        LogUtils.e("eventUpload error: " + e.getMessage());
                        callback.onError(4204, "eventUpload error: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void uploadSensorEvents(String token, String projectId, List<CloudEvent> events, Callback callback) {
        uploadSensorEvents(token, projectId, events, callback, true);
    }

    /**
     * Sorts in place, so the caller's list is reordered oldest first, and both the server request
     * and the local saves use this order.
     */
    private void uploadSensorEvents(String token, String projectId, List<CloudEvent> events, Callback callback, boolean retry) {
        // sort by time.
        Collections.sort(events, (o1, o2) -> {
            // Each event's sort key is "time" if set, else "recordTime", else the current clock
            // read during this comparison. Example: events with time 500 and recordTime 300 sort
            // as 300 then 500. Both values must be Long; another numeric type throws
            // ClassCastException out of this method.
            long time1 = System.currentTimeMillis();
            if (o1.getValue("time") == null) {
                if (o1.getValue("recordTime") != null) {
                    time1 = (Long) o1.getValue("recordTime");
                }
            } else {
                time1 = (Long) o1.getValue("time");
            }
            long time2 = System.currentTimeMillis();
            if (o2.getValue("time") == null) {
                if (o2.getValue("recordTime") != null) {
                    time2 = (Long) o2.getValue("recordTime");
                }
            } else {
                time2 = (Long) o2.getValue("time");
            }
            return Long.compare(time1, time2);
        });

        // The list must be non-empty: an empty list throws IndexOutOfBoundsException here, before
        // any request is sent.
        CloudEvent cloudEvent = events.get(events.size() - 1);
        subjectApi.uploadCloudEvents(token, projectId, events)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(@NotNull Disposable d) {
                        callback.onStart();
                    }

                    @Override
                    public void onNext(@NotNull JsonObject jsonObject) {
                        try {
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("message").getAsString();
                            JsonObject data = jsonObject.has("data") ? jsonObject.get("data").getAsJsonObject() : null;
                            LogEventHelper.postEventWithExtras(null, "bindSubject", GSON.toJson(jsonObject));
                            if (code == 200) {
                                // Events are saved locally only after a 200 reply, each keyed by
                                // its own sensor ID and in sorted order.
                                for (CloudEvent event : events) {
                                    SensorEventStore.saveEvent(event.getSensorId(), event);
                                }
                                callback.onComplete(data != null ? GSON.toMap(data) : null);
                            } else if (code == 401 && retry) {
                                // token expired: fetch a fresh one and retry once
                                RtsUploader.getInstance().getToken(new Callback() {
                                    @Override
                                    public void onComplete(Map<String, Object> data) {
                                        String retryToken = (String) data.get("token");
                                        uploadSensorEvents(retryToken, projectId, events, callback, false);
                                    }

                                    @Override
                                    public void onError(int errorCode, String msg) {
                                        callback.onError(errorCode, msg);
                                    }
                                }, true);
                            } else {
                                // Server-side failures become 4201 and transport failures 4202, so
                                // the caller can tell the two apart.
                                callback.onError(4201, message);
                                LogUtils.e("bind error: " + message);
                            }
                        } catch (Exception e) {
                            LogUtils.e("bind error       : " + e.getMessage());
                            callback.onError(4201, "register response parse exception: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("bind error: " + e.getMessage());
                        callback.onError(4202, "bind error: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Public token-taking connect upload with one retry on a 401 reply.
     */
    public void bindConnectEvent(String token, String projectId, ConnectEvent event, Callback callback) {
        bindConnectEvent(token, projectId, event, callback, true);
    }

    /**
     * Same reply handling as the sensor path, but with no local save and no LogEventHelper record
     * of the reply.
     */
    private void bindConnectEvent(String token, String projectId, ConnectEvent event, Callback callback, boolean retry) {
        subjectApi.uploadConnect(token, projectId, event)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        callback.onStart();
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        try {
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("message").getAsString();
                            JsonObject data = jsonObject.has("data") ? jsonObject.get("data").getAsJsonObject() : null;
                            if (code == 200) {
                                callback.onComplete(data != null ? GSON.toMap(data) : null);
                            } else if (code == 401 && retry) {
                                RtsUploader.getInstance().getToken(new Callback() {
                                    @Override
                                    public void onComplete(Map<String, Object> data) {
                                        String retryToken = (String) data.get("token");
                                        // The retry reuses the same event object with retry false,
                                        // so a second 401 is reported as 4201.
                                        bindConnectEvent(retryToken, projectId, event, callback, false);

                                    }

                                    @Override
                                    public void onError(int errorCode, String msg) {
                                        callback.onError(errorCode, msg);
                                    }
                                }, true);
                            } else {
                                callback.onError(4201, message);
                                LogUtils.e("bind error: " + message);
                            }
                        } catch (Exception e) {
                            LogUtils.e("bind error       : " + e.getMessage());
                            callback.onError(4201, "register response parse exception: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("bind error: " + e.getMessage());
                        callback.onError(4202, "bind error: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
