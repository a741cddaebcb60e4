/*
 * Forwards each ISubjectManager call unchanged to one SubjectManager it creates. It also adds
 * three methods that take a ready token and call the token-taking methods directly, skipping the
 * token fetch.
 */
package com.brirotro.sdk.open.manager;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;

import java.util.List;

public class SubjectManagerInternal implements ISubjectManager {
    /**
     * Public and replaceable: each call goes to whatever instance this field holds when the call
     * runs.
     */
    public SubjectManager manager = new SubjectManager();

    @Override
    public void bindDevice(String sensorId, String projectId, String subjectId, long time) {
        manager.bindDevice(sensorId, projectId, subjectId, time);
    }

    @Override
    public void bindDevice(String sensorId, String projectId, String subjectId, long time, Callback callback) {
        manager.bindDevice(sensorId, projectId, subjectId, time, callback);
    }

    @Override
    public void register(String projectId, String subjectId, Callback callback) {
        manager.register(projectId, subjectId, callback);
    }

    @Override
    public void eventUpload(String projectId, CloudEvent... cloudEvent) {
        manager.eventUpload(projectId, cloudEvent);
    }

    @Override
    public void eventUpload(String projectId, List<CloudEvent> cloudEvent, Callback callback) {
        manager.eventUpload(projectId, cloudEvent, callback);
    }

    /**
     * The caller supplies the token, but a 401 reply still triggers one token refresh and retry
     * inside SubjectManager.
     */
    public void realConnectEvent(String token, String projectId, ConnectEvent event, Callback callback) {
        manager.bindConnectEvent(token, projectId, event, callback);
    }

    public void realSensorEvent(String token, String projectId, List<CloudEvent> events, Callback callback) {
        manager.uploadSensorEvents(token, projectId, events, callback);
    }

    /**
     * Server failures come back here as 4204, against 4201 for realSensorEvent and
     * realConnectEvent.
     */
    public void realUserEvent(String token, String projectId, List<CloudEvent> events, Callback callback) {
        manager.uploadUserEvents(token, projectId, events, callback);
    }
}
