/*
 * Maps FailLogInfo entities to rows of a three-column SQLite table through greenDAO. createTable
 * and dropTable manage the schema. bindValues writes an entity's fields into a statement, and
 * readEntity fills an entity from a cursor starting at a column offset. The _id column is the key,
 * and updateKeyAfterInsert copies the generated row id back onto the entity after an insert.
 */
package com.brirotro.sdk.faillog;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the FAIL_LOG_INFO table of {@link FailLogInfo}.
 */
public class FailLogInfoDao extends AbstractDao<FailLogInfo, Long> {

    public static final String TABLENAME = "FAIL_LOG_INFO";

    /** The columns of the table. */
    public static class Properties {
        /**
         * Ordinals 0 to 2 line up with bind positions 1 to 3 and cursor offsets offset to offset +
         * 2, so changing the column order means changing all three places together.
         */
        public final static Property LogId = new Property(0, Long.class, "logId", true, "_id");
        public final static Property Detail = new Property(1, String.class, "detail", false, "DETAIL");
        public final static Property Time = new Property(2, String.class, "time", false, "TIME");
    }

    public FailLogInfoDao(DaoConfig config) {
        super(config);
    }

    public FailLogInfoDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Passing ifNotExists as true makes repeated calls harmless when the table already exists.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + TABLENAME + "\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"DETAIL\" TEXT ,\"TIME\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FailLogInfo entity) {
        // Clearing first keeps an earlier entity's values from staying bound, so a null field is
        // written as SQL NULL. With a null logId, AUTOINCREMENT chooses the key.
        stmt.clearBindings();
        if (entity.getLogId() != null) {
            stmt.bindLong(1, entity.getLogId());
        }
        if (entity.getDetail() != null) {
            stmt.bindString(2, entity.getDetail());
        }
        if (entity.getTime() != null) {
            stmt.bindString(3, entity.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FailLogInfo entity) {
        // Wraps the Android statement so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public FailLogInfo readEntity(Cursor cursor, int offset) {
        FailLogInfo entity = new FailLogInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FailLogInfo entity, int offset) {
        entity.setLogId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setDetail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(FailLogInfo entity, long rowId) {
        // For example, an insert that returns row id 42 sets logId to 42, so later updates and
        // deletes target that row.
        entity.setLogId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FailLogInfo entity) {
        return entity != null ? entity.getLogId() : null;
    }

    @Override
    public boolean hasKey(FailLogInfo entity) {
        return entity.getLogId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
