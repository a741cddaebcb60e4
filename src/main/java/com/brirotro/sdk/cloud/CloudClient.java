/*
 * Gives the SDK one entry point for cloud calls: each method forwards its arguments unchanged to a
 * wrapped cloud2 client and returns that client's Observable of JsonObject responses. A shared
 * instance is reachable through getInstance. setEnvironment swaps the wrapped client so that later
 * calls target another environment. requestToken is the one method with its own logic: it can
 * answer from the token RtsUploader has stored instead of asking the server.
 */
package com.brirotro.sdk.cloud;

import com.google.gson.JsonObject;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.cloud2.RtsUploader;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.repository.model.EventData;
import com.brirotro.sdk.repository.remote.bean.TokenRequest;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CloudClient {

    /**
     * setEnvironment replaces this field outright, so a reference read from it earlier still
     * points at the previous client.
     */
    public com.brirotro.sdk.cloud2.CloudClient apiClient;


    public CloudClient() {
        // Starts in the Formal environment until setEnvironment is called.
        apiClient = new com.brirotro.sdk.cloud2.CloudClient(VitalClient.Environment.Formal);
    }

    public static CloudClient getInstance() {
        return CloudClientHolder.getInstance();
    }

    public static class CloudClientHolder {
        /**
         * Created when the holder class is first initialized, following the JVM's
         * class-initialization rules.
         */
        public final static CloudClient instance = new CloudClient();

        public static CloudClient getInstance() {
            return instance;
        }
    }


    public void setEnvironment(VitalClient.Environment environment) {
        apiClient = new com.brirotro.sdk.cloud2.CloudClient(environment);
    }

    public Observable<JsonObject> uploadEvents(String authorization, String projectId,
                                                List<EventData> data) {
        return apiClient.uploadDataEvents(authorization, projectId, data);
    }

    public Observable<JsonObject> uploadSubject(String authorization, String projectId,
                                                 String subjectId) {
        return apiClient.registerSubject(authorization, projectId, subjectId);
    }

    public Observable<JsonObject> uploadConnect(String authorization, String projectId,
                                                 ConnectEvent event) {
        return apiClient.connectDevice(authorization, projectId, event);
    }

    public Observable<JsonObject> fetchProjectList(String authorization) {
        return apiClient.getProviders(authorization);
    }

    /**
     * With refresh false and a stored token such as abc, subscribers receive {"token":"abc"} and
     * no request is made. Refresh true, or an empty stored token, always goes to the server.
     */
    public Observable<JsonObject> requestToken(TokenRequest data, boolean refresh) {
        if (refresh) {
            return apiClient.requestToken(data);
        }
        String token = RtsUploader.getStoredToken();
        if (token.isEmpty()) {
            return apiClient.requestToken(data);
        }
        // Reuse the stored token instead of requesting a new one.
        return Observable.create(new ObservableOnSubscribe<JsonObject>() {
            @Override
            public void subscribe(@NotNull ObservableEmitter<JsonObject> emitter) throws Exception {
                JsonObject object = new JsonObject();
                object.addProperty("token", token);
                emitter.onNext(object);
                emitter.onComplete();
            }
        });
    }

    public Observable<JsonObject> uploadCloudEvents(String authorization, String projectId, List<CloudEvent> events) {
        return apiClient.uploadSensorEvents(authorization, projectId, events);
    }

    public Observable<JsonObject> uploadEventRecords(String authorization, String projectId,
                                                      List<EventData> data) {
        return apiClient.uploadSystemEvents(authorization, projectId, data);
    }

    public Observable<JsonObject> uploadCloudEventBatch(String authorization, String projectId, List<CloudEvent> events) {
        return apiClient.uploadUserEvents(authorization, projectId, events);
    }
}
