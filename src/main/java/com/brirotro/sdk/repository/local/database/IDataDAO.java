package com.brirotro.sdk.repository.local.database;

import java.util.List;

/**
 * The stored vital-data records, oldest first for the uploader.
 */
public interface IDataDAO {
    void insert(VitalData data);

    void insert(VitalData... data);

    void delete(VitalData... data);

    long getCount();

    long getCount(String deviceId);

    /** The count oldest records of all devices. */
    List<VitalData> queryOldestAll(int count);
}
