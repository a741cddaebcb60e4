/*
 * Maps SimpleEntity subclasses, whose rows hold only an _id, through greenDAO. createTable makes
 * the one-column table, bindValues and readEntity move just the id, and updateKeyAfterInsert
 * stores the assigned id back. Subclasses supply only a table name and newEntity.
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

/**
 * Maps the columns of the SimpleEntity tables; each subclass names its table and entity.
 */
public abstract class SimpleEntityDao<E extends SimpleEntity> extends AbstractDao<E, Long> {

    protected SimpleEntityDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    protected abstract E newEntity();

    /** Creates the table under the given name. */
    protected static void createTable(Database db, boolean ifNotExists, String table) {
        // The table has only an AUTOINCREMENT key, so each inserted row gets a fresh id and
        // carries no other data.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + table + "\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT);");
    }

    /** Drops the table of the given name. */
    protected static void dropTable(Database db, boolean ifExists, String table) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + table + "\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, E entity) {
        // Clears earlier bindings so an id left over from the previous entity is not reused.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // With no id, nothing is bound, so the insert stores NULL in _id and SQLite assigns
            // the next id.
            stmt.bindLong(1, id);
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
        // Reads only the key at offset; a NULL key leaves the id null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
    }

    @Override
    protected final Long updateKeyAfterInsert(E entity, long rowId) {
        // Writes the assigned row id into the entity, so later updates or deletes of it find its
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
