/*
 * Owns the single Room database named vital_db and the migrations that carry older schema versions
 * forward. getInstance returns one lazily created manager. init must run before getDatabase or any
 * DAO getter, because those read mDatabase, which stays null until then. Migrations 1→2 and 2→3
 * rebuild the data and device tables to change their keys and indexes, and 3→4 and 4→5 add the
 * subject and log_event tables. Migration 5→6 turns subject rows into cloud_event rows and then
 * drops subject.
 */
package com.brirotro.sdk.repository.local.database.room;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.event.store.SensorEventStore;
import com.brirotro.sdk.utils.GSON;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseManager_Room implements Handler.Callback {
    public static final String TAG = "DatabaseManager";
    private static final int time = 3600;
    /**
     * Captures the generic type Map<String, Object> so that Gson can parse each subject row's
     * extras JSON into a map in migration 5→6.
     */
    private static final Type sMapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    /**
     * Set by init to the application context, which lives as long as the process rather than as
     * long as one caller.
     */
    private Context mContext;

    /**
     * Null until init builds it, and the getters below dereference it without a check.
     */
    private VitalDatabase mDatabase;

    /**
     * Holder idiom: INSTANCE is created when this class is first loaded, on the first getInstance
     * call, and JVM class initialization ensures that happens only once across threads.
     */
    public static class SingletonHolder {
        private static final DatabaseManager_Room INSTANCE = new DatabaseManager_Room();

        private SingletonHolder() {
        }
    }

    private DatabaseManager_Room() {
    }

    public static DatabaseManager_Room getInstance() {
        return DatabaseManager_Room.SingletonHolder.INSTANCE;
    }

    public VitalDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Each DAO getter asks the built database for its DAO on every call, so calling one before
     * init throws NullPointerException.
     */
    public ILogEventDAORoom getLogEventDAO() {
        return mDatabase.getLogEventDAO();
    }

    public IDataDAORoom getVitalDataDAO() {
        return mDatabase.getVitalDataDAO();
    }

    public IDeviceDAORoom getVitalDeviceDAO() {
        return mDatabase.getVitalDeviceDAO();
    }

    /**
     * Calling init again builds a new database and replaces mDatabase with it.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        // SQLite cannot change a table's primary key in place. Each table is therefore created
        // under a temporary name, its rows are copied, the old table is dropped and the new one is
        // renamed. Here data gets the key (d_id, model, time) and device gets (d_id, d_model).
        Migration migration1To2 = new Migration(1, 2) {
            @Override
            public void migrate(@NonNull SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `data_new` (" +
                        "`id` INTEGER NOT NULL, " +
                        "`d_id` TEXT NOT NULL, " +
                        "`d_sn` TEXT, " +
                        "`d_name` TEXT, " +
                        "`model` INTEGER NOT NULL, " +
                        "`time` INTEGER NOT NULL, " +
                        "`extras` TEXT, " +
                        "PRIMARY KEY(`d_id`, `model`, `time`))");
                // The copy succeeds only if the old rows are unique on the new composite key,
                // since SQLite rejects a second row with the same key.
                database.execSQL("INSERT INTO 'data_new' (id, d_id, d_sn, d_name, model, time, extras) " +
                        "SELECT id, d_id, d_sn, d_name, model, time, extras FROM 'data'");
                database.execSQL("DROP TABLE 'data'");
                database.execSQL("ALTER TABLE 'data_new' RENAME TO 'data'");
                database.execSQL("CREATE TABLE IF NOT EXISTS `device_new` (" +
                        "`id` INTEGER NOT NULL, " +
                        "`d_id` TEXT NOT NULL, " +
                        "`d_sn` TEXT, " +
                        "`d_name` TEXT, " +
                        "`d_model` INTEGER NOT NULL, " +
                        "`hw_v` TEXT, " +
                        "`fw_v` TEXT, " +
                        "`info` TEXT, " +
                        "PRIMARY KEY(`d_id`, `d_model`))");
                database.execSQL("INSERT INTO 'device_new' (id, d_id, d_sn, d_name, d_model, hw_v, fw_v, info)" +
                        " SELECT id, d_id, d_sn, d_name, d_model, hw_v, fw_v, info FROM 'device'");
                database.execSQL("DROP TABLE 'device'");
                database.execSQL("ALTER TABLE 'device_new' RENAME TO 'device'");
                database.execSQL("CREATE UNIQUE INDEX index_data_d_id_model_time ON data (d_id, model, time)");
                database.execSQL("CREATE UNIQUE INDEX index_device_d_id_d_model ON device (d_id, d_model)");
            }
        };
        // Rebuilds data again with the same key, then adds a unique index on (d_id, time) and a
        // plain index on time.
        Migration migration2To3 = new Migration(2, 3) {
            @Override
            public void migrate(@NonNull SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `data_new` (" +
                        "`id` INTEGER NOT NULL, " +
                        "`d_id` TEXT NOT NULL, " +
                        "`d_sn` TEXT, " +
                        "`d_name` TEXT, " +
                        "`model` INTEGER NOT NULL, " +
                        "`time` INTEGER NOT NULL, " +
                        "`extras` TEXT, " +
                        "PRIMARY KEY(`d_id`, `model`, `time`))");
                database.execSQL("INSERT INTO 'data_new' (id, d_id, d_sn, d_name, model, time, extras) " +
                        "SELECT id, d_id, d_sn, d_name, model, time, extras FROM 'data'");
                database.execSQL("DROP TABLE 'data'");
                database.execSQL("ALTER TABLE 'data_new' RENAME TO 'data'");
                // Creating index_data_d_id_model_time again does not clash, because dropping the
                // old data table also dropped its indexes.
                database.execSQL("CREATE UNIQUE INDEX index_data_d_id_model_time ON data (d_id, model, time)");
                database.execSQL("CREATE UNIQUE INDEX index_data_d_id_time ON data (d_id, time)");
                database.execSQL("CREATE INDEX index_data_time ON data (time)");
            }
        };
        // Adds the subject table keyed by (d_id, projectId, subjectId, time). Its rows are later
        // folded into cloud_event by migration 5→6.
        Migration migration3To4 = new Migration(3, 4) {
            @Override
            public void migrate(@NonNull SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `subject` (" +
                        "`d_id` TEXT NOT NULL, " +
                        "`projectId` TEXT NOT NULL, " +
                        "`subjectId` TEXT NOT NULL, " +
                        "`time` INTEGER NOT NULL, " +
                        "`extras` TEXT, " +
                        "`uploaded` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`d_id`, `projectId`, `subjectId`, `time`))");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_subject_d_id_projectId_subjectId_time` ON `subject` (`d_id`, `projectId`, `subjectId`, `time`)");
            }
        };
        Migration migration4To5 = new Migration(4, 5) {
            @Override
            public void migrate(@NonNull SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `log_event` (" +
                        "`timestamp` INTEGER NOT NULL, " +
                        "`deviceID` TEXT, " +
                        "`eventType` TEXT NOT NULL, " +
                        "`deviceName` TEXT, " +
                        "`commandType` TEXT, " +
                        "`cmdError` TEXT, " +
                        "`cmdMsg` TEXT, " +
                        "`leadStatus` INTEGER NOT NULL, " +
                        "`extras` TEXT, " +
                        "PRIMARY KEY(`timestamp`, `eventType`))");
                database.execSQL("CREATE UNIQUE INDEX `index_log_event_timestamp_eventType` ON `log_event` (`timestamp`, `eventType`)");
            }
        };
        // Creates cloud_event with the same columns CloudEventRoom declares, then works in two
        // passes. The first pass reads every subject row into memory and stores each event through
        // SensorEventStore. The second pass writes all of them in one transaction, after which
        // subject is dropped.
        Migration migration5To6 = new Migration(5, 6) {
            @Override
            public void migrate(@NonNull SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `cloud_event` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`sensorId` TEXT, " +
                        "`type` TEXT, " +
                        "`event` TEXT)");
                List<CloudEvent> eventList = new ArrayList<>();
                // A null cursor skips the read pass and leaves eventList empty, so no insert runs,
                // but subject is still dropped.
                Cursor cursor = database.query("SELECT * FROM subject");
                if (cursor != null) {
                    try {
                        // A row that throws is logged and skipped; the other rows are still
                        // written. Extras that fail to parse are logged and left out.
                        if (cursor.getColumnCount() > 0) {
                            // Column positions are looked up once before the loop and reused for
                            // every row.
                            int id_did = cursor.getColumnIndex("d_id");
                            int id_projectId = cursor.getColumnIndex("projectId");
                            int id_subjectId = cursor.getColumnIndex("subjectId");
                            int id_time = cursor.getColumnIndex("time");
                            int id_extras = cursor.getColumnIndex("extras");
                            int id_uploaded = cursor.getColumnIndex("uploaded");
                            while (cursor.moveToNext()) {
                                try {
                                String d_id = cursor.getString(id_did);
                                String projectId = cursor.getString(id_projectId);
                                String subjectId = cursor.getString(id_subjectId);
                                long time = cursor.getLong(id_time);
                                String extras = cursor.getString(id_extras);
                                cursor.getInt(id_uploaded);
                                // Example: a row with d_id "A", time 1000, projectId "P" and
                                // subjectId "S" becomes CloudEvent.sensorEvent("A", 1000) with
                                // project id "P" and subject id "S". Keys from its extras map are
                                // then added.
                                CloudEvent event = CloudEvent.sensorEvent(d_id, time).setProjectId(projectId).setSubjectId(subjectId);
                                Map<String, Object> ext = null;
                                try {
                                    ext = (Map<String, Object>) GSON.fromJson(extras, sMapType);
                                } catch (Exception e) {
                                    LogUtils.e(e);
                                }
                                if (ext != null) {
                                    event.putAll(ext);
                                }
                                eventList.add(event);
                                // Each event reaches SensorEventStore, keyed by its d_id, before
                                // any cloud_event row is written.
                                SensorEventStore.saveEvent(d_id, event);
                                } catch (Exception e) {
                                    LogUtils.e(e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(e);
                    } finally {
                        cursor.close();
                    }
                }
                // Skipped when no rows were read, so an empty subject table opens no transaction.
                if (eventList.size() > 0) {
                    database.beginTransaction();
                    // Passing NULL for id lets AUTOINCREMENT assign ascending ids in eventList
                    // order. One compiled statement is rebound and executed again for each event.
                    SupportSQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO 'cloud_event' (id, sensorId, type, event) VALUES(NULL, ?, ?, ?)");
                    try {
                        for (CloudEvent event : eventList) {
                            // sensorId is read back from the event's own values, the type is
                            // always "sensorEvent" and the event column holds the whole event as
                            // JSON.
                            statement.bindString(1, (String) event.getValue("sensorId"));
                            statement.bindString(2, "sensorEvent");
                            statement.bindString(3, GSON.toJson(event));
                            statement.executeInsert();
                        }
                    } finally {
                        // Closing the statement is guarded so that a close failure cannot skip
                        // marking and ending the transaction.
                        try {
                            statement.close();
                        } catch (Exception e) {
                            LogUtils.e(e);
                        }
                        database.setTransactionSuccessful();
                        database.endTransaction();
                    }
                }
                // Runs whether or not any rows were moved, so subject no longer exists at version
                // 6.
                database.execSQL("DROP TABLE 'subject'");
            }
        };
        // allowMainThreadQueries lets DAO calls run on the main thread, which Room otherwise
        // rejects. Room chains the listed migrations one version at a time, for example 3→4, then
        // 4→5, then 5→6.
        mDatabase = Room.databaseBuilder(context, VitalDatabase.class, "vital_db")
                .allowMainThreadQueries()
                .addMigrations(migration1To2, migration2To3, migration3To4, migration4To5, migration5To6)
                .build();
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
