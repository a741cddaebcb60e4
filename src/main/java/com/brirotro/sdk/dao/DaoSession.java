/*
 * Builds, for one session, a DAO per table of the local record database from the config map that
 * DaoMaster filled. For each table the constructor clones that table's template config, gives the
 * clone the requested identity scope, constructs the DAO on the clone and registers it under its
 * entity class. That registration lets the base session route entity-based calls such as insert or
 * delete of an object to the right DAO. Cloning keeps one session's identity cache apart from
 * every other session's and from the master's templates. Eighteen of the twenty DAOs are also kept
 * in fields with getters; the last two are reachable only through their registration.
 */
package com.brirotro.sdk.dao;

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
import com.brirotro.sdk.records.RecordInfo;
import com.brirotro.sdk.records.RecordInfoDao;
import com.brirotro.sdk.records.RecordItem;
import com.brirotro.sdk.records.RecordItemDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * One session on the local record database: holds a DAO per table, as greenDAO's generated session
 * does.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Each field is assigned once in the constructor and never replaced, so its getter returns the
     * DAO bound to this session's cloned config for the life of the session.
     */
    private final ActivityDataDao activityDataDao;
    private final AlarmRecordDao alarmRecordDao;
    private final EventRecordDao eventRecordDao;
    private final SampleRecordDao sampleRecordDao;
    private final SummaryRecordDao summaryRecordDao;
    private final WaveRecordDao waveRecordDao;
    private final SleepItemDao sleepItemDao;
    private final IntervalRecordDao intervalRecordDao;
    private final MarkerRecordDao markerRecordDao;
    private final HeartRateDataDao heartRateDataDao;
    private final EventDao eventDao;
    private final SampleDao sampleDao;
    private final SummaryDao summaryDao;
    private final DeviceEntityDao deviceEntityDao;
    private final LogEntityDao logEntityDao;
    private final DeviceRecordDao deviceRecordDao;
    private final ConfigRecordDao configRecordDao;
    private final FailLogInfoDao failLogInfoDao;

    /**
     * daoConfigMap must hold an entry for every DAO class read below; a missing entry makes get
     * return null and the clone call throw a NullPointerException before the session is usable.
     */
    public DaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        // The base session keeps the database and the entity-class to DAO table that registerDao
        // fills.
        super(db);

        // clone gives this session its own config, so the identity scope set next touches neither
        // the master's template nor any other session.
        DaoConfig activityDataDaoConfig = daoConfigMap.get(ActivityDataDao.class).clone();
        // With Session scope the config gets an identity cache keyed by row id; with None it gets
        // no cache.
        activityDataDaoConfig.initIdentityScope(type);
        activityDataDao = new ActivityDataDao(activityDataDaoConfig, this);
        // Registration is by entity class: an entity-based call on the session with an
        // ActivityData object looks up this DAO here.
        registerDao(ActivityData.class, activityDataDao);

        // The twenty entity classes registered in this constructor are all distinct, so each maps
        // to exactly one DAO.
        DaoConfig alarmRecordDaoConfig = daoConfigMap.get(AlarmRecordDao.class).clone();
        alarmRecordDaoConfig.initIdentityScope(type);
        alarmRecordDao = new AlarmRecordDao(alarmRecordDaoConfig, this);
        registerDao(AlarmRecord.class, alarmRecordDao);

        DaoConfig eventRecordDaoConfig = daoConfigMap.get(EventRecordDao.class).clone();
        eventRecordDaoConfig.initIdentityScope(type);
        eventRecordDao = new EventRecordDao(eventRecordDaoConfig, this);
        registerDao(EventRecord.class, eventRecordDao);

        DaoConfig sampleRecordDaoConfig = daoConfigMap.get(SampleRecordDao.class).clone();
        sampleRecordDaoConfig.initIdentityScope(type);
        sampleRecordDao = new SampleRecordDao(sampleRecordDaoConfig, this);
        registerDao(SampleRecord.class, sampleRecordDao);

        DaoConfig summaryRecordDaoConfig = daoConfigMap.get(SummaryRecordDao.class).clone();
        summaryRecordDaoConfig.initIdentityScope(type);
        summaryRecordDao = new SummaryRecordDao(summaryRecordDaoConfig, this);
        // SummaryRecordDao is registered under SportItem, so entity-based session calls on a
        // SportItem object go to this DAO.
        registerDao(SportItem.class, summaryRecordDao);

        DaoConfig waveRecordDaoConfig = daoConfigMap.get(WaveRecordDao.class).clone();
        waveRecordDaoConfig.initIdentityScope(type);
        waveRecordDao = new WaveRecordDao(waveRecordDaoConfig, this);
        registerDao(WaveRecord.class, waveRecordDao);

        DaoConfig sleepItemDaoConfig = daoConfigMap.get(SleepItemDao.class).clone();
        sleepItemDaoConfig.initIdentityScope(type);
        sleepItemDao = new SleepItemDao(sleepItemDaoConfig, this);
        registerDao(SleepItem.class, sleepItemDao);

        DaoConfig intervalRecordDaoConfig = daoConfigMap.get(IntervalRecordDao.class).clone();
        intervalRecordDaoConfig.initIdentityScope(type);
        intervalRecordDao = new IntervalRecordDao(intervalRecordDaoConfig, this);
        registerDao(IntervalRecord.class, intervalRecordDao);

        DaoConfig markerRecordDaoConfig = daoConfigMap.get(MarkerRecordDao.class).clone();
        markerRecordDaoConfig.initIdentityScope(type);
        markerRecordDao = new MarkerRecordDao(markerRecordDaoConfig, this);
        registerDao(MarkerRecord.class, markerRecordDao);

        DaoConfig heartRateDataDaoConfig = daoConfigMap.get(HeartRateDataDao.class).clone();
        heartRateDataDaoConfig.initIdentityScope(type);
        heartRateDataDao = new HeartRateDataDao(heartRateDataDaoConfig, this);
        registerDao(HeartRateData.class, heartRateDataDao);

        DaoConfig eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);
        eventDao = new EventDao(eventDaoConfig, this);
        // EventDao serves Event2 objects, while EventRecordDao above serves EventRecord.
        registerDao(Event2.class, eventDao);

        DaoConfig sampleDaoConfig = daoConfigMap.get(SampleDao.class).clone();
        sampleDaoConfig.initIdentityScope(type);
        sampleDao = new SampleDao(sampleDaoConfig, this);
        // SampleDao is registered for BloodPressureItem objects, separate from SampleRecordDao for
        // SampleRecord.
        registerDao(BloodPressureItem.class, sampleDao);

        DaoConfig summaryDaoConfig = daoConfigMap.get(SummaryDao.class).clone();
        summaryDaoConfig.initIdentityScope(type);
        summaryDao = new SummaryDao(summaryDaoConfig, this);
        // SummaryDao handles BloodPressureData objects, separate from SummaryRecordDao for
        // SportItem.
        registerDao(BloodPressureData.class, summaryDao);

        DaoConfig deviceEntityDaoConfig = daoConfigMap.get(DeviceEntityDao.class).clone();
        deviceEntityDaoConfig.initIdentityScope(type);
        deviceEntityDao = new DeviceEntityDao(deviceEntityDaoConfig, this);
        registerDao(DeviceEntity.class, deviceEntityDao);

        DaoConfig logEntityDaoConfig = daoConfigMap.get(LogEntityDao.class).clone();
        logEntityDaoConfig.initIdentityScope(type);
        logEntityDao = new LogEntityDao(logEntityDaoConfig, this);
        registerDao(LogEntity.class, logEntityDao);

        DaoConfig deviceRecordDaoConfig = daoConfigMap.get(DeviceRecordDao.class).clone();
        deviceRecordDaoConfig.initIdentityScope(type);
        deviceRecordDao = new DeviceRecordDao(deviceRecordDaoConfig, this);
        registerDao(DeviceRecord.class, deviceRecordDao);

        DaoConfig configRecordDaoConfig = daoConfigMap.get(ConfigRecordDao.class).clone();
        configRecordDaoConfig.initIdentityScope(type);
        configRecordDao = new ConfigRecordDao(configRecordDaoConfig, this);
        registerDao(ConfigRecord.class, configRecordDao);

        DaoConfig failLogInfoDaoConfig = daoConfigMap.get(FailLogInfoDao.class).clone();
        failLogInfoDaoConfig.initIdentityScope(type);
        failLogInfoDao = new FailLogInfoDao(failLogInfoDaoConfig, this);
        // FailLogInfo lives in the faillog package but is set up the same way as the
        // entity-package tables.
        registerDao(FailLogInfo.class, failLogInfoDao);

        DaoConfig recordInfoDaoConfig = daoConfigMap.get(RecordInfoDao.class).clone();
        recordInfoDaoConfig.initIdentityScope(type);
        // RecordInfoDao is built and registered but kept in no field, so callers reach it through
        // the base session's lookup by the RecordInfo class.
        registerDao(RecordInfo.class, new RecordInfoDao(recordInfoDaoConfig, this));

        DaoConfig recordItemDaoConfig = daoConfigMap.get(RecordItemDao.class).clone();
        recordItemDaoConfig.initIdentityScope(type);
        // RecordItemDao likewise: its only reference is the registration under RecordItem.
        registerDao(RecordItem.class, new RecordItemDao(recordItemDaoConfig, this));
    }

    /**
     * Returns the same instance on every call; the stores fetch it afresh through the session each
     * time instead of keeping it.
     */
    public ActivityDataDao getActivityDataDao() {
        return activityDataDao;
    }

    public AlarmRecordDao getAlarmRecordDao() {
        return alarmRecordDao;
    }

    public EventRecordDao getEventRecordDao() {
        return eventRecordDao;
    }

    public SampleRecordDao getSampleRecordDao() {
        return sampleRecordDao;
    }

    /**
     * Returns the DAO registered for SportItem objects.
     */
    public SummaryRecordDao getSummaryRecordDao() {
        return summaryRecordDao;
    }

    public WaveRecordDao getWaveRecordDao() {
        return waveRecordDao;
    }

    public SleepItemDao getSleepItemDao() {
        return sleepItemDao;
    }

    public IntervalRecordDao getIntervalRecordDao() {
        return intervalRecordDao;
    }

    public MarkerRecordDao getMarkerRecordDao() {
        return markerRecordDao;
    }

    /**
     * HeartRateDataStore.getDao calls this on every query.
     */
    public HeartRateDataDao getHeartRateDataDao() {
        return heartRateDataDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    /**
     * Returns the DAO registered for BloodPressureItem objects.
     */
    public SampleDao getSampleDao() {
        return sampleDao;
    }

    /**
     * Returns the DAO registered for BloodPressureData objects.
     */
    public SummaryDao getSummaryDao() {
        return summaryDao;
    }

    public DeviceEntityDao getDeviceEntityDao() {
        return deviceEntityDao;
    }

    public LogEntityDao getLogEntityDao() {
        return logEntityDao;
    }

    public DeviceRecordDao getDeviceRecordDao() {
        return deviceRecordDao;
    }

    public ConfigRecordDao getConfigRecordDao() {
        return configRecordDao;
    }

    public FailLogInfoDao getFailLogInfoDao() {
        return failLogInfoDao;
    }
}
