package com.brirotro.sdk.repository.local.database.room;

import com.brirotro.sdk.model.cloud.CloudEvent;

import java.util.List;

/**
 * The stored cloud events (subject, sensor and connect events), oldest first for the uploader.
 */
public interface ICloudEventDAO {
    void insert(CloudEvent... data);

    void delete(CloudEvent... data);

    void update(CloudEvent... data);

    void deleteAll();

    List<CloudEvent> query(String deviceId);

    List<CloudEvent> queryAll();

    List<CloudEvent> queryOldestCount(int count);

    long getCount();

    long getCount(String deviceId);
}
