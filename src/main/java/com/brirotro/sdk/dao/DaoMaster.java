/*
 * Sets up the local record database with greenDAO: static helpers create or drop twenty tables,
 * the constructor registers one DAO class per table into the inherited config map, and newSession
 * hands that map to a fresh DaoSession. The nested OpenHelper passes SCHEMA_VERSION to the
 * platform, which compares it with the version stored in the file and calls onCreate for a new
 * file or onUpgrade for an older one. DaoSession clones a config from the map for each of its
 * DAOs, so every DAO class it reads must be registered here first. Adding a table means touching
 * create, drop, registration and DaoSession together.
 */
package com.brirotro.sdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.entity.ActivityDataDao;
import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.entity.AlarmRecordDao;
import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.entity.ConfigRecord;
import com.brirotro.sdk.entity.ConfigRecordDao;
import com.brirotro.sdk.entity.DeviceEntity;
import com.brirotro.sdk.entity.DeviceEntityDao;
import com.brirotro.sdk.entity.DeviceRecord;
import com.brirotro.sdk.entity.DeviceRecordDao;
import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.entity.EventDao;
import com.brirotro.sdk.entity.EventRecord;
import com.brirotro.sdk.entity.EventRecordDao;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.entity.HeartRateDataDao;
import com.brirotro.sdk.entity.IntervalRecord;
import com.brirotro.sdk.entity.IntervalRecordDao;
import com.brirotro.sdk.entity.LogEntity;
import com.brirotro.sdk.entity.LogEntityDao;
import com.brirotro.sdk.entity.MarkerRecord;
import com.brirotro.sdk.entity.MarkerRecordDao;
import com.brirotro.sdk.entity.SampleDao;
import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.entity.SampleRecordDao;
import com.brirotro.sdk.entity.SleepItem;
import com.brirotro.sdk.entity.SleepItemDao;
import com.brirotro.sdk.entity.SportItem;
import com.brirotro.sdk.entity.SummaryDao;
import com.brirotro.sdk.entity.SummaryRecordDao;
import com.brirotro.sdk.entity.WaveRecord;
import com.brirotro.sdk.entity.WaveRecordDao;
import com.brirotro.sdk.faillog.FailLogInfo;
import com.brirotro.sdk.faillog.FailLogInfoDao;
import com.brirotro.sdk.records.RecordInfoDao;
import com.brirotro.sdk.records.RecordItemDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the local record database (schema version 3): creates and drops its tables and opens
 * sessions on it, as greenDAO's generated master does.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Handed both to the base master and to the open helper. Raising it is what sends an existing
     * file at a lower version through onUpgrade; for example a file stored at version 2 gets
     * onUpgrade(db, 2, 3).
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates all tables. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Each DAO issues its own CREATE TABLE; with ifNotExists true an existing table is left as
        // it is, with false the clause is omitted and an existing table makes the statement fail.
        ActivityDataDao.createTable(db, ifNotExists);
        AlarmRecordDao.createTable(db, ifNotExists);
        EventRecordDao.createTable(db, ifNotExists);
        SampleRecordDao.createTable(db, ifNotExists);
        SummaryRecordDao.createTable(db, ifNotExists);
        WaveRecordDao.createTable(db, ifNotExists);
        SleepItemDao.createTable(db, ifNotExists);
        IntervalRecordDao.createTable(db, ifNotExists);
        MarkerRecordDao.createTable(db, ifNotExists);
        HeartRateDataDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
        SampleDao.createTable(db, ifNotExists);
        SummaryDao.createTable(db, ifNotExists);
        DeviceEntityDao.createTable(db, ifNotExists);
        LogEntityDao.createTable(db, ifNotExists);
        DeviceRecordDao.createTable(db, ifNotExists);
        ConfigRecordDao.createTable(db, ifNotExists);
        FailLogInfoDao.createTable(db, ifNotExists);
        RecordInfoDao.createTable(db, ifNotExists);
        RecordItemDao.createTable(db, ifNotExists);
    }

    /** Drops all tables. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // The drops run one after another, so with ifExists false a missing table throws and the
        // tables listed after it are not dropped.
        ActivityDataDao.dropTable(db, ifExists);
        AlarmRecordDao.dropTable(db, ifExists);
        EventRecordDao.dropTable(db, ifExists);
        SampleRecordDao.dropTable(db, ifExists);
        SummaryRecordDao.dropTable(db, ifExists);
        WaveRecordDao.dropTable(db, ifExists);
        SleepItemDao.dropTable(db, ifExists);
        IntervalRecordDao.dropTable(db, ifExists);
        MarkerRecordDao.dropTable(db, ifExists);
        HeartRateDataDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
        SampleDao.dropTable(db, ifExists);
        SummaryDao.dropTable(db, ifExists);
        DeviceEntityDao.dropTable(db, ifExists);
        LogEntityDao.dropTable(db, ifExists);
        DeviceRecordDao.dropTable(db, ifExists);
        ConfigRecordDao.dropTable(db, ifExists);
        FailLogInfoDao.dropTable(db, ifExists);
        RecordInfoDao.dropTable(db, ifExists);
        RecordItemDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the raw Android database in greenDAO's StandardDatabase adapter so both
        // constructors end in the same registration.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // The base master keeps the database and the version; each registerDaoClass below builds a
        // DaoConfig from that DAO's table and property metadata and stores it in daoConfigMap
        // keyed by the DAO class.
        super(db, SCHEMA_VERSION);
        registerDaoClass(ActivityDataDao.class);
        registerDaoClass(AlarmRecordDao.class);
        registerDaoClass(EventRecordDao.class);
        registerDaoClass(SampleRecordDao.class);
        registerDaoClass(SummaryRecordDao.class);
        registerDaoClass(WaveRecordDao.class);
        registerDaoClass(SleepItemDao.class);
        registerDaoClass(IntervalRecordDao.class);
        registerDaoClass(MarkerRecordDao.class);
        registerDaoClass(HeartRateDataDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(SampleDao.class);
        registerDaoClass(SummaryDao.class);
        registerDaoClass(DeviceEntityDao.class);
        registerDaoClass(LogEntityDao.class);
        registerDaoClass(DeviceRecordDao.class);
        registerDaoClass(ConfigRecordDao.class);
        registerDaoClass(FailLogInfoDao.class);
        registerDaoClass(RecordInfoDao.class);
        registerDaoClass(RecordItemDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The default per-session identity scope means loading the same key twice within one
        // session yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // IdentityScopeType.None turns that cache off; since DaoSession clones every config,
        // caches are never shared between sessions either way.
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Opens the database file: a new file gets every table through {@link #createTables}, an older
     * schema gets the tables added since through {@link #upgradeTables}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // SCHEMA_VERSION here is the number the platform compares with the file's stored
            // version to choose between onCreate and onUpgrade.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Runs only for a file with no schema yet, which is why createTables can use plain
            // CREATE TABLE.
            createTables(db);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Only delegates; what changes between versions is left to the subclass.
            upgradeTables(db, oldVersion, newVersion);
        }

        public void createTables(Database db) {
            // false leaves out IF NOT EXISTS, so calling this on a database that already holds any
            // of these tables throws.
            createAllTables(db, false);
        }

        /**
         * Subclasses must supply this; it receives the stored and the target version, for example
         * 2 and 3.
         */
        public abstract void upgradeTables(Database db, int oldVersion, int newVersion);
    }
}
