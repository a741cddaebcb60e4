/*
 * Maps ActivityData to and from the ACTIVITY_DATA table through greenDAO's AbstractDao with a Long
 * key. createTable and dropTable build the schema, bindValues turns an entity into statement
 * parameters 1 to 9, readEntity reads the same nine columns back from a cursor at a given offset,
 * and the key methods tie the generated row id to the entity's id. Four things share the column
 * order: the Properties ordinals, the CREATE statement, the bind indexes (ordinal plus one) and
 * the cursor offsets. A column added or moved must change all four together.
 */
package com.brirotro.sdk.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.Property;

import java.util.Date;

/**
 * DAO for the ACTIVITY_DATA table of {@link ActivityData}.
 */
public class ActivityDataDao extends AbstractDao<ActivityData, Long> {

    public static final String TABLENAME = "ACTIVITY_DATA";

    /** The columns of the table. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OwnerId = new Property(1, long.class, "ownerId", false, "OWNER_ID");
        public final static Property Category = new Property(2, int.class, "category", false, "CATEGORY");
        public final static Property Subtype = new Property(3, int.class, "subtype", false, "SUBTYPE");
        public final static Property Code = new Property(4, int.class, "code", false, "CODE");
        public final static Property Flags = new Property(5, int.class, "flags", false, "FLAGS");
        public final static Property Level = new Property(6, int.class, "level", false, "LEVEL");
        public final static Property Index = new Property(7, int.class, "index", false, "INDEX");
        /**
         * Declared as a Date but stored as INTEGER milliseconds, as bindValues and readEntity
         * convert it.
         */
        public final static Property Timestamp = new Property(8, java.util.Date.class, "timestamp", false, "TIMESTAMP");
    }

    public ActivityDataDao(DaoConfig config) {
        super(config);
    }

    public ActivityDataDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String table = TABLENAME;
        // Only TIMESTAMP lacks NOT NULL, matching the entity's one nullable value besides the key.
        // Every column name is quoted, which INDEX needs because it is an SQL keyword.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + table + "\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"OWNER_ID\" INTEGER NOT NULL ," +
                "\"CATEGORY\" INTEGER NOT NULL ," +
                "\"SUBTYPE\" INTEGER NOT NULL ," +
                "\"CODE\" INTEGER NOT NULL ," +
                "\"FLAGS\" INTEGER NOT NULL ," +
                "\"LEVEL\" INTEGER NOT NULL ," +
                "\"INDEX\" INTEGER NOT NULL ," +
                "\"TIMESTAMP\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        String table = TABLENAME;
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + table + "\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ActivityData entity) {
        // The statement is reused across entities. Clearing it first keeps a previous entity's id
        // or timestamp from staying bound when this one's is null.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays unbound and is inserted as NULL, which lets AUTOINCREMENT choose the
        // key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getOwnerId());
        stmt.bindLong(3, entity.getCategory());
        stmt.bindLong(4, entity.getSubtype());
        stmt.bindLong(5, entity.getCode());
        stmt.bindLong(6, entity.getFlags());
        stmt.bindLong(7, entity.getLevel());
        stmt.bindLong(8, entity.getIndex());
        Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // Stored as epoch milliseconds. For example, a Date of 1000 ms is written as 1000, and
            // readEntity restores it as new Date(1000).
            stmt.bindLong(9, timestamp.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ActivityData entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public ActivityData readEntity(Cursor cursor, int offset) {
        ActivityData entity = new ActivityData();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ActivityData entity, int offset) {
        // Offsets follow the column order of createTable; with offset 0, TIMESTAMP is read from
        // cursor column 8.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOwnerId(cursor.getLong(offset + 1));
        entity.setCategory(cursor.getInt(offset + 2));
        entity.setSubtype(cursor.getInt(offset + 3));
        entity.setCode(cursor.getInt(offset + 4));
        entity.setFlags(cursor.getInt(offset + 5));
        entity.setLevel(cursor.getInt(offset + 6));
        entity.setIndex(cursor.getInt(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
    }

    @Override
    protected final Long updateKeyAfterInsert(ActivityData entity, long rowId) {
        // Copies the row id that SQLite assigned into the entity, so getKey and hasKey see the new
        // key from then on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ActivityData entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ActivityData entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
