/*
 * Implements IDataDAO on the data table. On the way in, each VitalData is turned into a new
 * VitalDataRoom. On reads, each row is wrapped as a VitalData again.
 */
package com.brirotro.sdk.repository.local.database.room;

import com.brirotro.sdk.repository.local.database.IDataDAO;
import com.brirotro.sdk.repository.local.database.VitalData;

import java.util.ArrayList;
import java.util.List;

/**
 * The vital-data records over the data table: each record is stored as its Room row and read
 * back as a record.
 */
public class VitalDataDAORoom implements IDataDAO {

    /**
     * The Room DAO taken from the database. Every call below goes through it.
     */
    public IDataDAORoom dao;

    public VitalDataDAORoom(VitalDatabase database) {
        this.dao = database.getVitalDataDAO();
    }

    /**
     * Builds one row per record, in the same order. An empty input gives an empty array.
     */
    private static VitalDataRoom[] toRoom(VitalData... data) {
        VitalDataRoom[] rows = new VitalDataRoom[data.length];
        for (int i = 0; i < data.length; i++) {
            rows[i] = new VitalDataRoom(data[i]);
        }
        return rows;
    }

    /**
     * The single-record insert uses the same varargs path as the batch insert.
     */
    @Override
    public void insert(VitalData data) {
        dao.insert(toRoom(data));
    }

    @Override
    public void insert(VitalData... data) {
        dao.insert(toRoom(data));
    }

    /**
     * The records are converted first, so deletion matches on the converted rows' keys.
     */
    @Override
    public void delete(VitalData... data) {
        dao.delete(toRoom(data));
    }

    @Override
    public long getCount() {
        return dao.getCount();
    }

    @Override
    public long getCount(String deviceId) {
        return dao.getCount(deviceId);
    }

    /**
     * Builds a new list, wrapping each row through VitalData's IVitalData constructor. A count of
     * 0 gives an empty list.
     */
    @Override
    public List<VitalData> queryOldestAll(int count) {
        List<VitalData> list = new ArrayList<>();
        for (VitalDataRoom row : dao.queryOldestAll(count)) {
            list.add(new VitalData(row));
        }
        return list;
    }
}
