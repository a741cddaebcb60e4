package com.brirotro.sdk.cloud2;

import com.google.gson.JsonObject;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.repository.model.EventData;
import com.brirotro.sdk.repository.remote.bean.TokenRequest;

import java.io.IOException;
import java.util.List;

import io.reactivex.Observable;

/**
 * Stand-in for the patch vendor's cloud API client (token, subjects, device binding, event
 * upload), a sign-in and upload service that is not rebuilt here: every call fails with an
 * IOException, so the SDK's callers take their error paths and keep their data.
 */
public class CloudClient {
    public final VitalClient.Environment environment;

    public CloudClient(VitalClient.Environment environment) {
        this.environment = environment;
    }

    private Observable<JsonObject> unavailable(String call) {
        return Observable.error(new IOException("vendor cloud (" + environment + ") not available: " + call));
    }

    public Observable<JsonObject> requestToken(TokenRequest request) {
        return unavailable("requestToken");
    }

    public Observable<JsonObject> uploadDataEvents(String authorization, String projectId, List<EventData> data) {
        return unavailable("uploadDataEvents");
    }

    public Observable<JsonObject> uploadSystemEvents(String authorization, String projectId, List<EventData> data) {
        return unavailable("uploadSystemEvents");
    }

    public Observable<JsonObject> uploadSensorEvents(String authorization, String projectId, List<CloudEvent> events) {
        return unavailable("uploadSensorEvents");
    }

    public Observable<JsonObject> uploadUserEvents(String authorization, String projectId, List<CloudEvent> events) {
        return unavailable("uploadUserEvents");
    }

    public Observable<JsonObject> registerSubject(String authorization, String projectId, String subjectId) {
        return unavailable("registerSubject");
    }

    public Observable<JsonObject> connectDevice(String authorization, String projectId, ConnectEvent event) {
        return unavailable("connectDevice");
    }

    public Observable<JsonObject> getProviders(String authorization) {
        return unavailable("getProviders");
    }
}
