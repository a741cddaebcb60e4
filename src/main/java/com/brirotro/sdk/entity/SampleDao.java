/*
 * Maps BloodPressureItem rows of the BLOOD_PRESSURE_ITEM table for greenDAO on top of
 * MonthEntityDao, supplying the table name, the column list and a factory for empty entities.
 */
package com.brirotro.sdk.entity;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the BLOOD_PRESSURE_ITEM table of {@link BloodPressureItem}.
 */
public class SampleDao extends MonthEntityDao<BloodPressureItem> {

    public static final String TABLENAME = "BLOOD_PRESSURE_ITEM";

    /** The columns of the table. */
    public static class Properties {
        /**
         * Id is the primary key (true flag) in column _id and is a boxed Long, so it can hold
         * null, unlike the primitive columns; ordinals run 0 to 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, long.class, "userId", false, "USER_ID");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property Year = new Property(3, int.class, "year", false, "YEAR");
        public final static Property Month = new Property(4, int.class, "month", false, "MONTH");
        public final static Property Time = new Property(5, java.util.Date.class, "time", false, "TIME");
    }

    public SampleDao(DaoConfig config) {
        // No DaoSession is given here.
        super(config, null);
    }

    public SampleDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Passes TABLENAME to the inherited overload that takes the table name.
        createTable(db, ifNotExists, TABLENAME);
    }

    public static void dropTable(Database db, boolean ifExists) {
        dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected BloodPressureItem newEntity() {
        // Each call returns a new, empty instance.
        return new BloodPressureItem();
    }
}
