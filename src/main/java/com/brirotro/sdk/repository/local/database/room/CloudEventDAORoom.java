/*
 * Adapts the Room DAO for the cloud_event table to ICloudEventDAO. Events become CloudEventRoom
 * rows through CloudEvent.toRoom on the way in and come back through CloudEvent.fromRoom on the
 * way out. Each write converts its whole batch before making one DAO call, and it logs and
 * swallows any exception. Reads, counts and deleteAll let exceptions reach the caller.
 */
package com.brirotro.sdk.repository.local.database.room;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.cloud.CloudEvent;
import java.util.ArrayList;

import java.util.List;

public class CloudEventDAORoom implements ICloudEventDAO {

    public ICloudEventDAORoom dao;

    public CloudEventDAORoom(VitalDatabase database) {
        this.dao = database.getCloudEventDAO();
    }


    private CloudEvent convertFromRoom(CloudEventRoom event_room) {
        return CloudEvent.fromRoom(event_room);
    }

    /**
     * Keeps the DAO's row order, and an empty result gives an empty list.
     */
    private List<CloudEvent> convertFromRoomList(List<CloudEventRoom> eventRoomList) {
        List<CloudEvent> list = new ArrayList<>();
        for (CloudEventRoom cloudEventRoom : eventRoomList) {
            list.add(convertFromRoom(cloudEventRoom));
        }
        return list;
    }

    private CloudEventRoom convertToRoom(CloudEvent cloudEvent) {
        return CloudEvent.toRoom(cloudEvent);
    }

    @Override
    public void delete(CloudEvent... data) {
        // If any item fails to convert, the loop throws before dao.delete runs, so none of the
        // batch is deleted. A null array also throws here and is caught.
        try {
            CloudEventRoom[] items = new CloudEventRoom[data.length];
            for (int i = 0; i < data.length; i++) {
                items[i] = convertToRoom(data[i]);
            }
            dao.delete(items);
        } catch (Exception e) {
            LogUtils.d(e);
        }
    }

    @Override
    public void deleteAll() {
        dao.deleteAll();
    }

    @Override
    public void insert(CloudEvent... data) {
        // Same batch rule as delete: one failed conversion means nothing is inserted. Because the
        // DAO uses REPLACE, an item whose id matches an existing row overwrites that row.
        try {
            CloudEventRoom[] items = new CloudEventRoom[data.length];
            for (int i = 0; i < data.length; i++) {
                items[i] = convertToRoom(data[i]);
            }
            dao.insert(items);
        } catch (Exception e) {
            LogUtils.d(e);
        }
    }

    @Override
    public List<CloudEvent> query(String deviceID) {
        return convertFromRoomList(dao.query(deviceID));
    }

    @Override
    public List<CloudEvent> queryAll() {
        // Uses the id-ascending query, so events come back oldest first.
        return convertFromRoomList(dao.queryAllAscById());
    }

    @Override
    public List<CloudEvent> queryOldestCount(int count) {
        // Returns at most count events, lowest ids first.
        return convertFromRoomList(dao.queryOldestCount(count));
    }

    @Override
    public void update(CloudEvent... data) {
        try {
            CloudEventRoom[] items = new CloudEventRoom[data.length];
            for (int i = 0; i < data.length; i++) {
                items[i] = convertToRoom(data[i]);
            }
            dao.update(items);
        } catch (Exception e) {
            LogUtils.d(e);
        }
    }

    @Override
    public long getCount() {
        return dao.getCount();
    }

    @Override
    public long getCount(String deviceId) {
        return dao.getCount(deviceId);
    }

}
