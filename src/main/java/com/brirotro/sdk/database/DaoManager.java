/*
 * Central synchronized facade over the app's greenDAO SQLite database. getInstance lazily builds
 * one DaoManager and opens the database through DatabaseHelper. After that, each query, insert,
 * update and delete method forwards to a singleton store for its record type. Before forwarding,
 * each of those methods resolves a bind id and passes it as the store's first argument. In local
 * mode the bind id comes from the current device's config; otherwise it is derived from the
 * device's MAC address. The same operations repeat for each record type (condition queries, paged
 * reads, timestamp lookups, ranges, windowed get and delete, and single and list writes), and
 * DatabaseHelper holds the table-creation steps that upgradeTables applies between schema
 * versions.
 */
package com.brirotro.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.entity.ConfigRecord;
import com.brirotro.sdk.dao.DaoMaster;
import com.brirotro.sdk.dao.DaoSession;
import com.brirotro.sdk.entity.DeviceRecord;
import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.entity.EventRecord;
import com.brirotro.sdk.entity.EventRecordDao;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.entity.IntervalRecord;
import com.brirotro.sdk.entity.MarkerRecord;
import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.entity.SleepItem;
import com.brirotro.sdk.entity.SportItem;
import com.brirotro.sdk.entity.WaveRecord;
import com.brirotro.sdk.entity.WaveRecordDao;
import com.brirotro.sdk.dao3.AlarmRecordManager;
import com.brirotro.sdk.dao3.EventRecordManager;
import com.brirotro.sdk.dao3.EventStore;
import com.brirotro.sdk.dao3.IntervalDao;
import com.brirotro.sdk.dao3.MarkerDao;
import com.brirotro.sdk.dao3.ActivityDataStore;
import com.brirotro.sdk.dao3.HeartRateDataStore;
import com.brirotro.sdk.dao3.SampleRecordManager;
import com.brirotro.sdk.dao3.SampleStore;
import com.brirotro.sdk.dao3.SegmentDao;
import com.brirotro.sdk.dao3.SummaryRecordManager;
import com.brirotro.sdk.dao3.SummaryStore;
import com.brirotro.sdk.dao3.WaveRecordManager;
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.entity.DeviceEntity;
import com.brirotro.sdk.entity.LogEntity;
import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.mode.RunMode;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Instance methods that touch data are synchronized on this object, so calls from different
 * threads run one at a time and each sees a bind id resolved at the moment it runs.
 */
public class DaoManager {
    /**
     * Null until initDatabase runs, and replaced by a new session on each later initDatabase call;
     * resetTables checks it for null before using it.
     */
    public DaoSession daoSession;
    /**
     * Only initDatabase reads this name. getInstance calls initDatabase right after construction,
     * so a new value here takes effect only if initDatabase is called again.
     */
    public String databaseName = "idoLib.db";
    /**
     * Lazily created singleton. It is assigned before initDatabase finishes, so read it through
     * getInstance, which holds the class lock until the database is open.
     */
    public static DaoManager instance = null;

    /**
     * single instance / 单实例
     */
    public static synchronized DaoManager getInstance() {
        // This static method locks on the class, not on the instance monitor the data methods use,
        // so it does not contend with them.
        if (instance == null) {
            instance = new DaoManager();
            // If initDatabase throws, instance stays assigned with a null daoSession, and later
            // getInstance calls return it without retrying, because the null check no longer
            // passes.
            instance.initDatabase();
        }
        return instance;
    }

    // derives a numeric id from the digits of the current device's MAC address
    public final long getBindId() {
        // Runs outside the try block. If the current device or its config is null, the resulting
        // exception reaches the caller instead of producing -1.
        String macAddress = DeviceManager.getCurrentDevice().getConfig().macAddress;
        if (!TextUtils.isEmpty(macAddress)) {
            try {
                // The regex removes every letter and colon, leaving the decimal digits in order.
                // For example, A4:C1:38:0B:2F:99 becomes "41380299", which parses to 41380299.
                // Leading zeros vanish in the parse, and addresses that differ only in their
                // letter digits give the same number.
                return Long.parseLong(macAddress.replaceAll("[a-zA-Z:]", ""));
            } catch (Exception e) {
                // This is reached when the stripped text is empty, for example an address made
                // only of letters, or when it still holds other characters such as '-'. The
                // message is logged and control falls through to the -1 return.
                LogTool.logError("DataBaseManager", e.getMessage());
            }
        } else {
            LogTool.logError("DataBaseManager", "getBindId:macAddress is null.");
        }
        // The -1 result is shared by the empty-address and parse-failure cases. getActiveBindId
        // passes it on unchanged, so every store call then receives -1 as its bind id.
        return -1;
    }

    /**
     * Chooses the bind id that every data method passes to its store. Each data call invokes it
     * again, so switching the current device or the run mode changes the scope of the next call.
     */
    public final long getActiveBindId() {
        // In local mode, the bindId stored in the device config is used as is, with no MAC
        // parsing.
        if (RunMode.isLocalMode()) {
            return DeviceManager.getCurrentDevice().getConfig().bindId;
        } else {
            return getBindId();
        }
    }


    /**
     * init database object  / 初始化数据库对象
     */
    public final void initDatabase() {
        //Create SQLiteDatabase / 创建SQLiteDatabase对象
        DatabaseHelper helper = new DatabaseHelper(AppExecutor.getContext(), databaseName, null);
        // Opening the writable database is the point where the Android open helper runs its create
        // or upgrade callbacks, synchronously on the calling thread, so the first getInstance call
        // can be slow.
        SQLiteDatabase db = helper.getWritableDatabase();
        //Create DaoMaster / 创建DaoMaster对象
        DaoMaster mDaoMaster = new DaoMaster(db);
        //Create DaoSession / 创建DaoSession对象
        daoSession = mDaoMaster.newSession();
    }

    /**
     * Returns null if initDatabase has not run. Callers using the session directly bypass the bind
     * id that the methods here add.
     */
    public DaoSession getDaoSession() {
        return this.daoSession;
    }

    //Query methods / 查询

    /**
     * query by conditions / 条件查询
     */
    public synchronized List<ActivityData> queryActivityDataWhere(WhereCondition cond, WhereCondition... condMore) {
        // Condition queries take one required greenDAO condition plus optional extra ones. The
        // store receives them together with the bind id resolved under this object's lock, and
        // this pattern repeats for each record type below.
        return ActivityDataStore.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<HeartRateData> queryHeartRateDataWhere(WhereCondition cond, WhereCondition... condMore) {
        return HeartRateDataStore.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<SleepItem> querySleepItemWhere(WhereCondition cond, WhereCondition... condMore) {
        return SegmentDao.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<Event2> queryEventWhere(WhereCondition cond, WhereCondition... condMore) {
        return EventStore.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    //Query methods / 查询
    public synchronized List<MarkerRecord> queryMarkerRecordWhere(WhereCondition cond, WhereCondition... condMore) {
        return MarkerDao.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<IntervalRecord> queryIntervalRecordWhere(WhereCondition cond, WhereCondition... condMore) {
        return IntervalDao.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<SampleRecord> querySampleRecordWhere(WhereCondition cond, WhereCondition... condMore) {
        return SampleRecordManager.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<WaveRecord> queryWaveRecordWhere(WhereCondition cond, WhereCondition... condMore) {
        return WaveRecordManager.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<EventRecord> queryEventRecordWhere(WhereCondition cond, WhereCondition... condMore) {
        return EventRecordManager.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<SportItem> querySportItemWhere(WhereCondition cond, WhereCondition... condMore) {
        return SummaryRecordManager.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<AlarmRecord> queryAlarmRecordWhere(WhereCondition cond, WhereCondition... condMore) {
        return AlarmRecordManager.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<BloodPressureItem> queryBloodPressureItemWhere(WhereCondition cond, WhereCondition... condMore) {
        // Blood pressure items are served by SampleStore, and blood pressure data by SummaryStore,
        // as the next method shows.
        return SampleStore.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<BloodPressureData> queryBloodPressureDataWhere(WhereCondition cond, WhereCondition... condMore) {
        return SummaryStore.getInstance().queryWhere(getActiveBindId(), cond, condMore);
    }

    public synchronized List<ActivityData> queryActivityDataPage(int cacheSize, int page) {
        // Paged reads pass cacheSize before page. ActivityData goes through queryBetween here,
        // while the other types below call findBetween with the same argument order.
        return ActivityDataStore.getInstance().queryBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<HeartRateData> queryHeartRateDataPage(int cacheSize, int page) {
        return HeartRateDataStore.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<Event2> queryEventPage(int cacheSize, int page) {
        return EventStore.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<SleepItem> querySleepItemPage(int cacheSize, int page) {
        return SegmentDao.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<MarkerRecord> queryMarkerRecordPage(int cacheSize, int page) {
        return MarkerDao.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<IntervalRecord> queryIntervalRecordPage(int cacheSize, int page) {
        return IntervalDao.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<SampleRecord> querySampleRecordPage(int cacheSize, int page) {
        return SampleRecordManager.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<WaveRecord> queryWaveRecordPage(int cacheSize, int page) {
        return WaveRecordManager.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<EventRecord> queryEventRecordPage(int cacheSize, int page) {
        return EventRecordManager.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<SportItem> querySportItemPage(int cacheSize, int page) {
        return SummaryRecordManager.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<AlarmRecord> queryAlarmRecordPage(int cacheSize, int page) {
        return AlarmRecordManager.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<BloodPressureItem> queryBloodPressureItemPage(int cacheSize, int page) {
        return SampleStore.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized List<BloodPressureData> queryBloodPressureDataPage(int cacheSize, int page) {
        return SummaryStore.getInstance().findBetween(getActiveBindId(), cacheSize, page);
    }

    public synchronized ActivityData queryActivityDataByFields(int year, int month, int day, int interval, int page, int cacheSize) {
        // Returns one ActivityData rather than a list. Its six parameters are identical, in order,
        // to those of deleteActivityDataByFields, so a read and a delete of the same slot use the
        // same arguments.
        return ActivityDataStore.getInstance().loadSummary(getActiveBindId(), year, month, day, interval, page, cacheSize);
    }

    /**
     * Deletes the rows matching the same field combination that queryActivityDataByFields reads.
     */
    public synchronized void deleteActivityDataByFields(int year, int month, int day, int interval, int page, int cacheSize) {
        // The store is called with the bind id first, followed by the caller's six values in their
        // original order.
        ActivityDataStore.getInstance().replaceSummary(getActiveBindId(), year, month, day, interval, page, cacheSize);
    }

    public synchronized List<WaveRecord> queryWaveRecordById(int timeStamp) {
        // Despite the method name, the argument is an int timestamp, which is passed with the bind
        // id to the store's findPage.
        return WaveRecordManager.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized void deleteSleepItemByFields(int year, int month, int day, int interval, int page, int cacheSize) {
        // Sleep and sport items expose a field-based delete with the same six-parameter list as
        // the ActivityData variant.
        SegmentDao.getInstance().deleteByTime(getActiveBindId(), year, month, day, interval, page, cacheSize);
    }

    public synchronized List<SportItem> querySportItemById(int timeStamp) {
        return SummaryRecordManager.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized void deleteSportItemByFields(int year, int month, int day, int interval, int page, int cacheSize) {
        SummaryRecordManager.getInstance().deleteByTime(getActiveBindId(), year, month, day, interval, page, cacheSize);
    }

    // list

    public synchronized List<Event2> queryEventById(int timeStamp) {
        return EventStore.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized List<ActivityData> queryActivityDataById(int timeStamp) {
        // ActivityData uses queryRecent for the timestamp lookup, while the other types use
        // findPage.
        return ActivityDataStore.getInstance().queryRecent(getActiveBindId(), timeStamp);
    }

    public synchronized List<HeartRateData> queryHeartRateDataById(int timeStamp) {
        return HeartRateDataStore.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized List<SleepItem> querySleepItemById(int timeStamp) {
        return SegmentDao.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized List<MarkerRecord> queryMarkerRecordById(int timeStamp) {
        return MarkerDao.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized List<IntervalRecord> queryIntervalRecordById(int timeStamp) {
        return IntervalDao.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized List<SampleRecord> querySampleRecordById(int timeStamp) {
        return SampleRecordManager.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized List<EventRecord> queryEventRecordById(int timeStamp) {
        return EventRecordManager.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized List<AlarmRecord> queryAlarmRecordById(int timeStamp) {
        return AlarmRecordManager.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized List<BloodPressureItem> queryBloodPressureItemById(int timeStamp) {
        return SampleStore.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    public synchronized List<BloodPressureData> queryBloodPressureDataById(int timeStamp) {
        return SummaryStore.getInstance().findPage(getActiveBindId(), timeStamp);
    }

    // range
    public synchronized List<Event2> queryEventRange(int startTime, int endTime) {
        // Range lookups take int start and end times in that order. How the bounds are applied is
        // left to each store.
        return EventStore.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<ActivityData> queryActivityDataRange(int startTime, int endTime) {
        return ActivityDataStore.getInstance().loadRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<HeartRateData> queryHeartRateDataRange(int startTime, int endTime) {
        return HeartRateDataStore.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<SleepItem> querySleepItemRange(int startTime, int endTime) {
        return SegmentDao.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<MarkerRecord> queryMarkerRecordRange(int startTime, int endTime) {
        return MarkerDao.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<IntervalRecord> queryIntervalRecordRange(int startTime, int endTime) {
        return IntervalDao.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<SampleRecord> querySampleRecordRange(int startTime, int endTime) {
        return SampleRecordManager.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<WaveRecord> queryWaveRecordRange(int startTime, int endTime) {
        return WaveRecordManager.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<EventRecord> queryEventRecordRange(int startTime, int endTime) {
        return EventRecordManager.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<SportItem> querySportItemRange(int startTime, int endTime) {
        return SummaryRecordManager.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<AlarmRecord> queryAlarmRecordRange(int startTime, int endTime) {
        return AlarmRecordManager.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<BloodPressureItem> queryBloodPressureItemRange(int startTime, int endTime) {
        return SampleStore.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<BloodPressureData> queryBloodPressureDataRange(int startTime, int endTime) {
        return SummaryStore.getInstance().findRange(getActiveBindId(), startTime, endTime);
    }


    /**
     * count, offset and size are passed through unchanged; deleteActivityData takes the same triple to
     * remove that window.
     */
    public synchronized List<ActivityData> getActivityData(int count, int offset, int size) {
        // The bind id is inserted ahead of the three window values.
        return ActivityDataStore.getInstance().queryPage(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateActivityData(ActivityData activityData) {
        // Both write methods for ActivityData take the bind id first, then the entity passed by
        // the caller.
        ActivityDataStore.getInstance().saveEntity(getActiveBindId(), activityData);
    }

    public synchronized void insertActivityData(ActivityData activityData) {
        ActivityDataStore.getInstance().updateEntity(getActiveBindId(), activityData);
    }

    public synchronized void deleteActivityData(int count, int offset, int size) {
        ActivityDataStore.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    public synchronized List<Event2> queryEvent(int count) {
        // Equivalent to queryEventPage(count, 0): the count fills the cacheSize slot, and the page
        // is fixed at 0.
        return EventStore.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized List<Event2> getEvent(int count, int offset, int size) {
        // Unlike the heart-rate, marker, sample, event-record, alarm and blood-pressure-data
        // getters, which return one record through findOne, this getter returns a list through
        // findList.
        return EventStore.getInstance().findList(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateEvent(Event2 event2) {
        EventStore.getInstance().update(getActiveBindId(), event2);
    }

    public synchronized void insertEvent(Event2 event2) {
        EventStore.getInstance().insert(getActiveBindId(), event2);
    }

    public synchronized void deleteEvent(int count, int offset, int size) {
        // Takes the same count, offset and size triple as getEvent, so a window can be read and
        // then removed with identical arguments.
        EventStore.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as queryHeartRateDataPage(count, 0).
     */
    public synchronized List<HeartRateData> queryHeartRateData(int count) {
        return HeartRateDataStore.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized HeartRateData getHeartRateData(int count, int offset, int size) {
        // Returns one record through findOne. The list-returning getters for other types take the
        // same three arguments.
        return HeartRateDataStore.getInstance().findOne(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateHeartRateData(HeartRateData heartRateData) {
        HeartRateDataStore.getInstance().update(getActiveBindId(), heartRateData);
    }

    public synchronized void insertHeartRateData(HeartRateData heartRateData) {
        HeartRateDataStore.getInstance().insert(getActiveBindId(), heartRateData);
    }

    public synchronized void deleteHeartRateData(int count, int offset, int size) {
        HeartRateDataStore.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as querySleepItemPage(count, 0).
     */
    public synchronized List<SleepItem> querySleepItem(int count) {
        return SegmentDao.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized List<SleepItem> getSleepItem(int count, int offset, int size) {
        // Sleep items follow the list-returning getter form, like events, interval records, wave
        // records, sport items and blood pressure items.
        return SegmentDao.getInstance().findList(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateSleepItem(SleepItem sleepItem) {
        SegmentDao.getInstance().update(getActiveBindId(), sleepItem);
    }

    public synchronized void insertSleepItem(SleepItem sleepItem) {
        SegmentDao.getInstance().insert(getActiveBindId(), sleepItem);
    }

    public synchronized void deleteSleepItem(int count, int offset, int size) {
        SegmentDao.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as queryMarkerRecordPage(count, 0).
     */
    public synchronized List<MarkerRecord> queryMarkerRecord(int count) {
        return MarkerDao.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized MarkerRecord getMarkerRecord(int count, int offset, int size) {
        return MarkerDao.getInstance().findOne(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateMarkerRecord(MarkerRecord markerRecord) {
        MarkerDao.getInstance().update(getActiveBindId(), markerRecord);
    }

    public synchronized void insertMarkerRecord(MarkerRecord markerRecord) {
        MarkerDao.getInstance().insert(getActiveBindId(), markerRecord);
    }

    public synchronized void deleteMarkerRecord(int count, int offset, int size) {
        MarkerDao.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as queryIntervalRecordPage(count, 0).
     */
    public synchronized List<IntervalRecord> queryIntervalRecord(int count) {
        return IntervalDao.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized List<IntervalRecord> getIntervalRecord(int count, int offset, int size) {
        return IntervalDao.getInstance().findList(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateIntervalRecord(IntervalRecord intervalRecord) {
        IntervalDao.getInstance().update(getActiveBindId(), intervalRecord);
    }

    public synchronized void insertIntervalRecord(IntervalRecord intervalRecord) {
        IntervalDao.getInstance().insert(getActiveBindId(), intervalRecord);
    }

    public synchronized void deleteIntervalRecord(int count, int offset, int size) {
        IntervalDao.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as querySampleRecordPage(count, 0).
     */
    public synchronized List<SampleRecord> querySampleRecord(int count) {
        return SampleRecordManager.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized SampleRecord getSampleRecord(int count, int offset, int size) {
        // Sample records use the single-record getter form.
        return SampleRecordManager.getInstance().findOne(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateSampleRecord(SampleRecord sampleRecord) {
        SampleRecordManager.getInstance().update(getActiveBindId(), sampleRecord);
    }

    public synchronized void insertSampleRecord(SampleRecord sampleRecord) {
        SampleRecordManager.getInstance().insert(getActiveBindId(), sampleRecord);
    }

    public synchronized void deleteSampleRecord(int count, int offset, int size) {
        SampleRecordManager.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as queryWaveRecordPage(count, 0).
     */
    public synchronized List<WaveRecord> queryWaveRecord(int count) {
        return WaveRecordManager.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized List<WaveRecord> getWaveRecord(int count, int offset, int size) {
        return WaveRecordManager.getInstance().findList(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateWaveRecord(WaveRecord waveRecord) {
        WaveRecordManager.getInstance().update(getActiveBindId(), waveRecord);
    }

    public synchronized void insertWaveRecord(WaveRecord waveRecord) {
        WaveRecordManager.getInstance().insert(getActiveBindId(), waveRecord);
    }

    public synchronized void deleteWaveRecord(int count, int offset, int size) {
        WaveRecordManager.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as queryEventRecordPage(count, 0).
     */
    public synchronized List<EventRecord> queryEventRecord(int count) {
        return EventRecordManager.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized EventRecord getEventRecord(int count, int offset, int size) {
        return EventRecordManager.getInstance().findOne(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateEventRecord(EventRecord eventRecord) {
        EventRecordManager.getInstance().update(getActiveBindId(), eventRecord);
    }

    public synchronized void insertEventRecord(EventRecord eventRecord) {
        EventRecordManager.getInstance().insert(getActiveBindId(), eventRecord);
    }

    public synchronized void deleteEventRecord(int count, int offset, int size) {
        EventRecordManager.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as querySportItemPage(count, 0).
     */
    public synchronized List<SportItem> querySportItem(int count) {
        return SummaryRecordManager.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized List<SportItem> getSportItem(int count, int offset, int size) {
        // Sport items are stored through SummaryRecordManager. Their paged, range, date and
        // field-based methods all go to that same store.
        return SummaryRecordManager.getInstance().findList(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateSportItem(SportItem sportItem) {
        SummaryRecordManager.getInstance().update(getActiveBindId(), sportItem);
    }

    public synchronized void insertSportItem(SportItem sportItem) {
        SummaryRecordManager.getInstance().insert(getActiveBindId(), sportItem);
    }

    public synchronized void deleteSportItem(int count, int offset, int size) {
        SummaryRecordManager.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as queryAlarmRecordPage(count, 0).
     */
    public synchronized List<AlarmRecord> queryAlarmRecord(int count) {
        return AlarmRecordManager.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized AlarmRecord getAlarmRecord(int count, int offset, int size) {
        return AlarmRecordManager.getInstance().findOne(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateAlarmRecord(AlarmRecord alarmRecord) {
        AlarmRecordManager.getInstance().update(getActiveBindId(), alarmRecord);
    }

    public synchronized void insertAlarmRecord(AlarmRecord alarmRecord) {
        AlarmRecordManager.getInstance().insert(getActiveBindId(), alarmRecord);
    }

    public synchronized void deleteAlarmRecord(int count, int offset, int size) {
        AlarmRecordManager.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    /**
     * Same as queryBloodPressureItemPage(count, 0).
     */
    public synchronized List<BloodPressureItem> queryBloodPressureItem(int count) {
        return SampleStore.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized List<BloodPressureItem> getBloodPressureItem(int count, int offset, int size) {
        return SampleStore.getInstance().findList(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateBloodPressureItem(BloodPressureItem bloodPressureItem) {
        SampleStore.getInstance().update(getActiveBindId(), bloodPressureItem);
    }

    public synchronized void insertBloodPressureItem(BloodPressureItem bloodPressureItem) {
        SampleStore.getInstance().insert(getActiveBindId(), bloodPressureItem);
    }

    public synchronized void deleteBloodPressureItem(int count, int offset, int size) {
        SampleStore.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }

    // drops and recreates all tables
    public synchronized void resetTables() {
        DaoSession daoSession = this.daoSession;
        if (daoSession != null) {
            // Passing true drops only tables that exist and then creates tables only where
            // missing. This removes rows for every bind id, not just the current device's. It does
            // nothing if initDatabase has not run.
            DaoMaster.dropAllTables(daoSession.getDatabase(), true);
            DaoMaster.createAllTables(this.daoSession.getDatabase(), true);
        }
    }

    /**
     * Same as queryBloodPressureDataPage(count, 0).
     */
    public synchronized List<BloodPressureData> queryBloodPressureData(int count) {
        return SummaryStore.getInstance().findBetween(getActiveBindId(), count, 0);
    }

    public synchronized BloodPressureData getBloodPressureData(int count, int offset, int size) {
        return SummaryStore.getInstance().findOne(getActiveBindId(), count, offset, size);
    }

    public synchronized void updateBloodPressureData(BloodPressureData bloodPressureData) {
        SummaryStore.getInstance().update(getActiveBindId(), bloodPressureData);
    }

    public synchronized void insertBloodPressureData(BloodPressureData bloodPressureData) {
        SummaryStore.getInstance().insert(getActiveBindId(), bloodPressureData);
    }

    public synchronized void deleteBloodPressureData(int count, int offset, int size) {
        SummaryStore.getInstance().deleteRange(getActiveBindId(), count, offset, size);
    }


    public synchronized List<SportItem> querySportItemBetween(Date startTime, Date endTime) {
        // These date-based variants take java.util.Date bounds, not the int times used by the
        // range methods above. Only sport and sleep items offer them.
        return SummaryRecordManager.getInstance().findByDate(getActiveBindId(), startTime, endTime);
    }

    public synchronized void deleteSportItemBetween(Date startTime, Date endTime) {
        // Deletes by the same Date pair that querySportItemBetween reads, so a caller can preview
        // the rows before removing them.
        SummaryRecordManager.getInstance().deleteByDate(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<SleepItem> querySleepItemBetween(Date startTime, Date endTime) {
        return SegmentDao.getInstance().findByDate(getActiveBindId(), startTime, endTime);
    }

    public synchronized void deleteSleepItemBetween(Date startTime, Date endTime) {
        SegmentDao.getInstance().deleteByDate(getActiveBindId(), startTime, endTime);
    }

    public synchronized List<SportItem> querySportItemByFields(int year, int month, int day, int interval, int page, int cacheSize) {
        // Field-based sport and sleep queries return lists. The ActivityData equivalent returns a
        // single record.
        return SummaryRecordManager.getInstance().findByTime(getActiveBindId(), year, month, day, interval, page, cacheSize);
    }

    public synchronized List<SleepItem> querySleepItemByFields(int year, int month, int day, int interval, int page, int cacheSize) {
        return SegmentDao.getInstance().findByTime(getActiveBindId(), year, month, day, interval, page, cacheSize);
    }

    public synchronized void insertBloodPressureItemList(List<BloodPressureItem> items) {
        // The whole list goes to the store in one call with a single bind id, so every item in it
        // is written under the same device scope.
        SampleStore.getInstance().insertAll(getActiveBindId(), items);
    }

    public synchronized void updateBloodPressureItemList(List<BloodPressureItem> items) {
        SampleStore.getInstance().updateAll(getActiveBindId(), items);
    }

    public synchronized void insertEventList(List<Event2> items) {
        EventStore.getInstance().insertAll(getActiveBindId(), items);
    }

    public synchronized void updateEventList(List<Event2> items) {
        EventStore.getInstance().updateAll(getActiveBindId(), items);
    }

    public synchronized void insertIntervalRecordList(List<IntervalRecord> items) {
        IntervalDao.getInstance().insertAll(getActiveBindId(), items);
    }

    public synchronized void updateIntervalRecordList(List<IntervalRecord> items) {
        IntervalDao.getInstance().updateAll(getActiveBindId(), items);
    }

    public synchronized void insertSleepItemList(List<SleepItem> items) {
        SegmentDao.getInstance().insertAll(getActiveBindId(), items);
    }

    public synchronized void updateSleepItemList(List<SleepItem> items) {
        SegmentDao.getInstance().updateAll(getActiveBindId(), items);
    }


    /**
     * Wave records and sport items also have list writes. Activity, heart-rate, marker, sample,
     * event-record and alarm records have only single-entity writes here.
     */
    public synchronized void insertWaveRecordList(List<WaveRecord> items) {
        WaveRecordManager.getInstance().insertAll(getActiveBindId(), items);
    }

    public synchronized void updateWaveRecordList(List<WaveRecord> items) {
        WaveRecordManager.getInstance().updateAll(getActiveBindId(), items);
    }

    public synchronized void insertSportItemList(List<SportItem> items) {
        SummaryRecordManager.getInstance().insertAll(getActiveBindId(), items);
    }

    public synchronized void updateSportItemList(List<SportItem> items) {
        SummaryRecordManager.getInstance().updateAll(getActiveBindId(), items);
    }

    /**
     * Open helper passed to initDatabase. It forwards the database name and cursor factory to the
     * greenDAO-generated base class; initDatabase passes a null factory.
     */
    public static class DatabaseHelper extends DaoMaster.OpenHelper {

        /**
         * The context comes from AppExecutor in initDatabase, so that context must be available
         * before the first getInstance call.
         */
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void createTables(Database db) {
            super.createTables(db);
        }

        /**
         * Creates the DeviceEntity and LogEntity tables. Per upgradeTables, these tables are added
         * when moving from version 1.
         */
        public final void createBaseTables(Database db) {

            // A new SchemaCreator is built for each call, so no creation state is shared between
            // the base and extra steps.
            SchemaCreator creator = new SchemaCreator();
            // create tables
            creator.createTable(db, DeviceEntity.class);
            creator.createTable(db, LogEntity.class);
        }

        /**
         * Creates the four tables that upgradeTables adds when moving to version 3, using a fresh
         * SchemaCreator.
         */
        public final void createExtraTables(Database db) {
            SchemaCreator creator = new SchemaCreator();
            // create tables
            creator.createTable(db, EventRecordDao.class);
            creator.createTable(db, WaveRecordDao.class);
            creator.createTable(db, DeviceRecord.class);
            creator.createTable(db, ConfigRecord.class);
        }

        // creates the tables added between the old and the new schema version
        public void upgradeTables(Database db, int oldVersion, int newVersion) {
            // Traces by version pair: 1→2 creates the base tables; 1→3 creates the base tables and
            // then the extra tables; 2→3 creates only the extra tables. Any other pair, such as
            // 1→4 or 3→4, creates nothing.
            switch (oldVersion) {
                case 1:
                    if (newVersion == 2) {
                        createBaseTables(db);
                    } else if (newVersion == 3) {
                        // Base tables are created before extra tables, matching the order in which
                        // the versions introduce them.
                        createBaseTables(db);
                        createExtraTables(db);
                    }

                    break;
                case 2:
                    if (newVersion == 3) {
                        createExtraTables(db);
                    }
                // Case 2 has no break, so control falls into default, which only breaks. The
                // fall-through therefore changes nothing.
                default:
                    break;
            }
        }
    }

}
