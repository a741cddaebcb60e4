/*
 * Process-wide holder of the data, log, device and cloud-event DAOs, plus two routes for writing
 * rows. The static post methods check the client's save permission and pass data to overloads that
 * wrap each insert in a Runnable pushed onto a serialized subject. After init subscribes to that
 * subject, the Runnables run one at a time on the io scheduler in posting order. EventBus handlers
 * insert rows directly on a background thread when DataSaveEvent or LogDBEvent objects are posted.
 * init must run before any post, because the DAOs and the subscription are set up there.
 */
package com.brirotro.sdk.repository.local.database;

import android.content.Context;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.brirotro.sdk.VitalClient;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.LogUtils;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import com.brirotro.sdk.model.Subject;
import com.brirotro.sdk.model.cloud.CloudEvent;
import io.reactivex.Observer;
import com.brirotro.sdk.repository.local.database.room.CloudEventDAORoom;
import com.brirotro.sdk.repository.local.database.room.DatabaseManager_Room;
import com.brirotro.sdk.repository.local.database.room.ICloudEventDAO;
import com.brirotro.sdk.repository.local.database.room.ILogEventDAORoom;
import com.brirotro.sdk.repository.local.database.room.LogEvent;
import com.brirotro.sdk.repository.local.database.room.LogEventDAORoom;
import com.brirotro.sdk.repository.local.database.room.VitalDataDAORoom;
import com.brirotro.sdk.repository.local.database.room.VitalDatabase;
import com.brirotro.sdk.repository.local.database.room.VitalDeviceDAO_Room;
import com.brirotro.sdk.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import com.brirotro.sdk.upload.LogUploader;
import com.brirotro.sdk.upload.SubjectUploader;

public class DatabaseManager implements IDBManager {

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, relying on
     * class initialization for one-time setup.
     */
    public static class SingletonHolder {
        private static final DatabaseManager INSTANCE = new DatabaseManager();

        private SingletonHolder() {
        }
    }

    public static final String FLAG_USE_ROOM = "FLAG_USE_ROOM";

    public IDataDAO mIDataDAO;
    public ILogEventDAORoom mILogEventDAO;
    public IDeviceDAO mIDeviceDAO;
    public ICloudEventDAO mICloudEventDAO;
    /**
     * toSerialized lets onNext be called from several threads while delivering items to the
     * observer one at a time.
     */
    public io.reactivex.subjects.Subject<Runnable> subject = PublishSubject.<Runnable>create().toSerialized();
    public CompositeDisposable disposables = new CompositeDisposable();

    public void init(Context context, String dbType) {
        // Only the Room flag (case ignored) creates the DAOs; any other type leaves them as they
        // were, which is null unless the two-argument init was called.
        if (FLAG_USE_ROOM.equalsIgnoreCase(dbType)) {
            DatabaseManager_Room.getInstance().init(context);
            mIDeviceDAO = new VitalDeviceDAO_Room(DatabaseManager_Room.getInstance().getDatabase());
            mIDataDAO = new VitalDataDAORoom(DatabaseManager_Room.getInstance().getDatabase());
            mILogEventDAO = new LogEventDAORoom(DatabaseManager_Room.getInstance().getDatabase());
            mICloudEventDAO = new CloudEventDAORoom(DatabaseManager_Room.getInstance().getDatabase());
        }

        // queued database writes run one after another on a background scheduler
        subject.observeOn(Schedulers.io()).subscribe(new Observer<Runnable>() {
            @Override
            public void onNext(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                LogUtils.e(e);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // The subscription is added to disposables, so disposing that container stops the
                // queue.
                disposables.add(d);
            }
        });
        // Registration makes the @Subscribe handlers below receive posted events.
        EventBusHelper.register(this);
    }

    public void onDataSaveEvent(VitalData... data) {
        // The insert runs later on the io thread, not in the caller. With one row the single-item
        // overload is chosen; otherwise the array overload is used.
        subject.onNext(new Runnable() {
            @Override
            public void run() {

                if (data.length == 1) {
                    getDataDAO().insert(data[0]);
                } else {
                    getDataDAO().insert(data);
                }
            }
        });
    }

    public void onLogDBEvent(LogEvent... data) {
        subject.onNext(new Runnable() {
            @Override
            public void run() {
                if (data.length == 1) {
                    getLogEventDAO().insert(data[0]);
                } else {
                    getLogEventDAO().insert(data);
                }
            }
        });
    }

    /**
     * Swaps in the given device and data DAOs without touching the log or cloud-event DAOs or
     * setting up the queue.
     */
    public void init(IDeviceDAO deviceDAO, IDataDAO dataDAO) {
        this.mIDeviceDAO = deviceDAO;
        this.mIDataDAO = dataDAO;
    }

    public static DatabaseManager getInstance() {
        return DatabaseManager.SingletonHolder.INSTANCE;
    }

    private DatabaseManager() {
    }

    /**
     * EventBus runs this on a background thread outside the Runnable queue, so its writes are not
     * ordered relative to queued ones.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDataSaveEvent(DataSaveEvent event) {
        if (event.data.length == 1) {
            getDataDAO().insert(event.data[0]);
        } else {
            getDataDAO().insert(event.data);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLogDBEvent(LogDBEvent event) {
        if (event.data.length == 1) {
            getLogEventDAO().insert(event.data[0]);
        } else {
            getLogEventDAO().insert(event.data);
        }
    }

    public static void postDataSaveEvent(VitalData... data) {
        if (VitalClient.getInstance().getBuilder().isAllowSaveDataToDB()) {
            getInstance().onDataSaveEvent(data);
        }
    }

    public static void postCloudEventSave(CloudEvent... data) {
        if (VitalClient.getInstance().getBuilder().isAllowSaveDataToDB()) {
            // Unlike the other posts, this insert runs on the calling thread before
            // SubjectUploader is started.
            getInstance().getCloudEventDAO().insert(data);
            SubjectUploader.getInstance().start();
        }
    }

    public static void postLogDBEvent(LogEvent... data) {
        // Log rows are stored only after LogUploader has been initialized and the builder allows
        // database writes.
        if (LogUploader.initialized) {
            if (VitalClient.getInstance().getBuilder().isAllowSaveDataToDB()) {
                getInstance().onLogDBEvent(data);
            }
        }
    }

    public IDeviceDAO getDeviceDAO() {
        return this.mIDeviceDAO;
    }

    public IDataDAO getDataDAO() {
        return this.mIDataDAO;
    }

    public ILogEventDAORoom getLogEventDAO() {
        return this.mILogEventDAO;
    }

    public ICloudEventDAO getCloudEventDAO() {
        return mICloudEventDAO;
    }

    public VitalDatabase getDatabase() {
        return DatabaseManager_Room.getInstance().getDatabase();
    }

    @Override
    public void vacuum() {
        try {
            SupportSQLiteDatabase db = getDatabase().getOpenHelper().getWritableDatabase();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while one is open;
            // failures are logged, not thrown.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM;");
            }
        } catch (Exception e) {
            LogUtils.e(Log.getStackTraceString(e));
        }
    }

    public static class DataSaveEvent {
        public VitalData[] data;

        public DataSaveEvent(VitalData... data) {
            this.data = data;
        }
    }

    public static class SubjectSaveEvent {
        public Subject[] data;

        public SubjectSaveEvent(Subject... data) {
            this.data = data;
        }
    }

    public static class LogDBEvent {
        public LogEvent[] data;

        public LogDBEvent(LogEvent... data) {
            this.data = data;
        }
    }
}
