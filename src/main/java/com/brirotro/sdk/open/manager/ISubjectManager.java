package com.brirotro.sdk.open.manager;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.model.cloud.CloudEvent;

import java.util.List;

/**
 * Cloud side of a monitored subject: registering it, binding its sensors and uploading its events.
 */
public interface ISubjectManager {
    void bindDevice(String sensorId, String projectId, String subjectId, long time);

    void bindDevice(String sensorId, String projectId, String subjectId, long time, Callback callback);

    void register(String projectId, String subjectId, Callback callback);

    void eventUpload(String projectId, CloudEvent... events);

    void eventUpload(String projectId, List<CloudEvent> events, Callback callback);
}
