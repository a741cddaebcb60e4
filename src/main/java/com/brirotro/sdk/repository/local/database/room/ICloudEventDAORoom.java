/*
 * Room DAO for the cloud_event table, for which Room generates the SQL behind each method.
 * CloudEventDAORoom wraps it and converts its rows to CloudEvent.
 */
package com.brirotro.sdk.repository.local.database.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ICloudEventDAORoom {

    /**
     * With REPLACE, an event whose id already exists overwrites that row, while an id of 0 counts
     * as unset and gets a newly generated id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CloudEventRoom... events);

    /**
     * Delete and update match rows by the primary key id alone.
     */
    @Delete
    void delete(CloudEventRoom... events);

    @Update
    void update(CloudEventRoom... events);

    @Query("DELETE FROM cloud_event")
    void deleteAll();

    @Query("SELECT COUNT(*) FROM cloud_event")
    long getCount();

    @Query("SELECT COUNT(*) FROM cloud_event where sensorId = :deviceId")
    long getCount(String deviceId);

    @Query("SELECT * FROM cloud_event WHERE sensorId = :deviceId")
    List<CloudEventRoom> query(String deviceId);

    @Query("SELECT * FROM cloud_event")
    List<CloudEventRoom> queryAll();

    @Query("SELECT * FROM cloud_event ORDER BY id ASC")
    List<CloudEventRoom> queryAllAscById();

    /**
     * Newest and oldest are judged by id, which AUTOINCREMENT makes grow with each insert, and
     * LIMIT caps how many rows come back.
     */
    @Query("SELECT * FROM cloud_event ORDER BY id DESC LIMIT :count")
    List<CloudEventRoom> queryLatestCount(int count);

    @Query("SELECT * FROM cloud_event ORDER BY id ASC LIMIT :count")
    List<CloudEventRoom> queryOldestCount(int count);

}
