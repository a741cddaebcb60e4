/*
 * A Room DAO for the log_event table, with newest-first and oldest-first reads and counts.
 */
package com.brirotro.sdk.repository.local.database.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * The log_event table, oldest first for the uploader.
 */
@Dao
public interface ILogEventDAORoom {

    /**
     * The key is (timestamp, eventType), so two events of the same type with the same timestamp
     * keep only the one inserted last.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LogEvent... data);

    @Delete
    void delete(LogEvent... data);

    @Update
    void update(LogEvent... data);

    @Query("DELETE FROM log_event")
    void deleteAll();

    /**
     * No ORDER BY here, so the order of the rows is not fixed.
     */
    @Query("SELECT * FROM log_event")
    List<LogEvent> queryAll();

    @Query("SELECT * FROM log_event ORDER BY timestamp ASC")
    List<LogEvent> queryAllAscByTime();

    /**
     * Newest first, at most count rows.
     */
    @Query("SELECT * FROM log_event ORDER BY timestamp DESC LIMIT :count")
    List<LogEvent> queryLatestCount(int count);

    @Query("SELECT * FROM log_event ORDER BY timestamp ASC LIMIT :count")
    List<LogEvent> queryOldestCount(int count);

    /**
     * This query filters on deviceName, whereas the per-device count below filters on deviceID.
     */
    @Query("SELECT * FROM log_event WHERE deviceName = :deviceName ORDER BY timestamp ASC LIMIT :count")
    List<LogEvent> queryOldestCount(String deviceName, int count);

    @Query("SELECT COUNT(*) FROM log_event")
    long getCount();

    @Query("SELECT COUNT(*) FROM log_event WHERE deviceID = :deviceId")
    long getCount(String deviceId);
}
