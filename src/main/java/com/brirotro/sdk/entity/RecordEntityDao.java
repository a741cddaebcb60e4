/*
 * Maps RecordEntity subclasses to SQLite rows through greenDAO. createTable lays out six columns,
 * bindValues writes an entity into statement slots 1 to 6 in that order, and readEntity reads
 * cursor columns back in the same order. Each subclass adds only its table name and newEntity, so
 * the column order in the CREATE statement, the bind indexes and the cursor offsets must stay
 * aligned.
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

import java.util.Date;

/**
 * Maps the columns of the RecordEntity tables; each subclass names its table and entity.
 */
public abstract class RecordEntityDao<E extends RecordEntity> extends AbstractDao<E, Long> {

    protected RecordEntityDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Supplies entities to the generic readers, since E cannot be constructed here.
     */
    protected abstract E newEntity();

    /** Creates the table under the given name. */
    protected static void createTable(Database db, boolean ifNotExists, String table) {
        // RANGE and INDEX are SQL keywords, so the column names must stay quoted. DATE is the only
        // column besides _id that may be NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + table + "\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"USER_ID\" INTEGER NOT NULL ," +
                "\"TYPE\" INTEGER NOT NULL ," +
                "\"RANGE\" INTEGER NOT NULL ," +
                "\"INDEX\" INTEGER NOT NULL ," +
                "\"DATE\" INTEGER);");
    }

    /** Drops the table of the given name. */
    protected static void dropTable(Database db, boolean ifExists, String table) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + table + "\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, E entity) {
        // Clearing first keeps a value bound for an earlier entity from remaining in a slot this
        // entity leaves unbound.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so the insert gives _id NULL and SQLite allocates the
            // next AUTOINCREMENT id.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getType());
        stmt.bindLong(4, entity.getRange());
        stmt.bindLong(5, entity.getIndex());
        Date date = entity.getDate();
        if (date != null) {
            // The date is kept as epoch milliseconds; for example, 2.5 seconds after the epoch is
            // stored as 2500.
            stmt.bindLong(6, date.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, E entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public E readEntity(Cursor cursor, int offset) {
        E entity = newEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, E entity, int offset) {
        // Reads from offset so the entity can sit after other columns in a row: at offset 0, _id
        // is column 0 and DATE is column 5.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getLong(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setRange(cursor.getInt(offset + 3));
        entity.setIndex(cursor.getInt(offset + 4));
        entity.setDate(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
    }

    @Override
    protected final Long updateKeyAfterInsert(E entity, long rowId) {
        // Copies the new row id into the entity, so a later update or delete of it targets that
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(E entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(E entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
