package com.brirotro.sdk.database;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;

/**
 * Creates the table of an entity or DAO class, if it does not exist, through the DAO's own
 * {@code createTable(Database, boolean)}.
 */
public class SchemaCreator {

    public void createTable(Database db, Class<?> cls) {
        try {
            Class<?> daoClass = AbstractDao.class.isAssignableFrom(cls) ? cls : Class.forName(cls.getName() + "Dao");
            daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, db, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No DAO table for " + cls.getName(), e);
        }
    }
}
