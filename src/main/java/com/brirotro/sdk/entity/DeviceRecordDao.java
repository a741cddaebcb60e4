/*
 * Binds the DEVICE_RECORD table to DeviceRecord through the inherited SimpleEntityDao. This class
 * supplies the table name and an empty DeviceRecord from newEntity.
 */
package com.brirotro.sdk.entity;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the DEVICE_RECORD table of {@link DeviceRecord}.
 */
public class DeviceRecordDao extends SimpleEntityDao<DeviceRecord> {

    public static final String TABLENAME = "DEVICE_RECORD";

    /** The columns of the table. */
    public static class Properties {
        /**
         * The primary key is the only property declared for queries, and its column is _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }

    public DeviceRecordDao(DaoConfig config) {
        super(config, null);
    }

    public DeviceRecordDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // The inherited helper builds the statement; this class fixes only the table name.
        createTable(db, ifNotExists, TABLENAME);
    }

    public static void dropTable(Database db, boolean ifExists) {
        dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected DeviceRecord newEntity() {
        return new DeviceRecord();
    }
}
