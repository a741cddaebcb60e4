/*
 * Ties LogEntity rows to the LOG_ENTITY table. The static helpers give the table name to
 * SimpleEntityDao's create and drop SQL, and newEntity supplies the object its readers fill.
 */
package com.brirotro.sdk.entity;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the LOG_ENTITY table of {@link LogEntity}.
 */
public class LogEntityDao extends SimpleEntityDao<LogEntity> {

    public static final String TABLENAME = "LOG_ENTITY";

    /** The columns of the table. */
    public static class Properties {
        /**
         * The id is the only column, matching the single _id column SimpleEntityDao creates.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }

    public LogEntityDao(DaoConfig config) {
        super(config, null);
    }

    public LogEntityDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        createTable(db, ifNotExists, TABLENAME);
    }

    public static void dropTable(Database db, boolean ifExists) {
        dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected LogEntity newEntity() {
        // Needed because the generic base cannot construct its type parameter.
        return new LogEntity();
    }
}
