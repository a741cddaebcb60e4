/*
 * Maps RecordItem entities to the RECORD_ITEM table. It has the same six columns as RECORD_INFO
 * and hands construction, table creation and dropping to RecordEntityDao with this table's name.
 */
package com.brirotro.sdk.records;

import com.brirotro.sdk.entity.RecordEntityDao;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the RECORD_ITEM table of {@link RecordItem}.
 */
public class RecordItemDao extends RecordEntityDao<RecordItem> {

    public static final String TABLENAME = "RECORD_ITEM";

    /** The columns of the table. */
    public static class Properties {
        /**
         * Position matters here: RecordRepository filters on column 1 (userId, the active bind id)
         * and sorts on column 5 (date). Keep this order when adding columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, long.class, "userId", false, "USER_ID");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property Range = new Property(3, int.class, "range", false, "RANGE");
        public final static Property Index = new Property(4, int.class, "index", false, "INDEX");
        public final static Property Date = new Property(5, java.util.Date.class, "date", false, "DATE");
    }

    public RecordItemDao(DaoConfig config) {
        super(config, null);
    }

    public RecordItemDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * ifNotExists is passed through with the table name, so creating a table that already exists
     * is only tolerated when it is true.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        createTable(db, ifNotExists, TABLENAME);
    }

    public static void dropTable(Database db, boolean ifExists) {
        dropTable(db, ifExists, TABLENAME);
    }

    /**
     * Supplies a new, empty RecordItem.
     */
    @Override
    protected RecordItem newEntity() {
        return new RecordItem();
    }
}
