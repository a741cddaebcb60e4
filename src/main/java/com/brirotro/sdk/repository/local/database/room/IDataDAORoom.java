/*
 * A Room DAO for the data table. VitalDataDAORoom converts records to and from these rows.
 */
package com.brirotro.sdk.repository.local.database.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * The data table.
 */
@Dao
public interface IDataDAORoom {

    /**
     * REPLACE means a row whose key already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VitalDataRoom... data);

    /**
     * Deletes the rows that match the given rows' primary keys.
     */
    @Delete
    void delete(VitalDataRoom... data);

    @Query("SELECT COUNT(*) FROM data")
    long getCount();

    @Query("SELECT COUNT(*) FROM data WHERE d_id = :deviceId")
    long getCount(String deviceId);

    /**
     * Rows in ascending time order, at most count of them.
     */
    @Query("SELECT * FROM data ORDER BY time ASC LIMIT :count")
    List<VitalDataRoom> queryOldestAll(int count);
}
