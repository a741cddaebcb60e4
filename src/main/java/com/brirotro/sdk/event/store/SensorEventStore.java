/*
 * Persists one cloud event per device as UTF-8 JSON bytes in the default key-value store. Loading
 * decodes the bytes into a map and copies it into a fresh CloudEvent. The update methods load,
 * change one field and save back, so the other stored fields are kept.
 */
package com.brirotro.sdk.event.store;

import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.open.VivaLINKMMKV;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class SensorEventStore {

  public static final String SENSOR_EVENT_KEY = "sensorEvent";

  public static Type mapType = new TypeToken<Map<String, Object>>() {
  }.getType();

  public static void saveEvent(String deviceId, CloudEvent sensorEventRecord) {
    String json = sensorEventRecord.toJson();
    // The key is sensorEvent_ plus the device id, for example sensorEvent_d9, and any earlier
    // bytes for that device are overwritten.
    VivaLINKMMKV.defaultMMKV().putBytes(getKey(deviceId), json.getBytes(StandardCharsets.UTF_8));
  }

  public static CloudEvent loadEvent(String deviceId) {
    String key = getKey(deviceId);
    byte[] bytes = VivaLINKMMKV.defaultMMKV().getBytes(key, null);
    // No stored bytes means no event, returned as null rather than as an empty event.
    if (bytes == null) {
      return null;
    } else {
      Map<String, Object> map = CloudEvent.fromJson(new String(bytes, StandardCharsets.UTF_8));
      CloudEvent sensorEvent = new CloudEvent();
      sensorEvent.putAll(map);
      return sensorEvent;
    }
  }

  public static void updateSubjectId(String deviceId, String subjectId) {
    CloudEvent sensorEventRecord = loadEvent(deviceId);
    // With nothing stored, a new empty event is created so the subject id can still be saved.
    if (sensorEventRecord == null) {
      sensorEventRecord = new CloudEvent();
    }
    sensorEventRecord.setSubjectId(subjectId);
    saveEvent(deviceId, sensorEventRecord);
  }

  public static void updateProjectId(String deviceId, String projectId) {
    CloudEvent cloudEvent = loadEvent(deviceId);
    if (cloudEvent == null) {
      cloudEvent = new CloudEvent();
    }
    cloudEvent.setProjectId(projectId);
    saveEvent(deviceId, cloudEvent);
  }

  private static String getKey(String deviceId) {
    return SENSOR_EVENT_KEY + "_" + deviceId;
  }
}
