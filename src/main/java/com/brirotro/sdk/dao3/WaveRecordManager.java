/*
 * Persists per-user WaveRecord rows with greenDAO in the same shape as the summary manager.
 * Inserts do not look the key up first, so key queries return lists through findList. Whole-day
 * find and delete are built from TimeUtil, and every Date window is routed through findByDate or
 * deleteByDate. All queries begin with the userId match and sort newest Date first, and batch
 * writes stamp each record with the user before running in one transaction.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.entity.WaveRecord;
import com.brirotro.sdk.entity.WaveRecordDao;
import com.brirotro.sdk.entity.WaveRecordDao.Properties;
import com.brirotro.sdk.dao2.RangeDao;
import com.brirotro.sdk.store.BaseStore;
import com.brirotro.sdk.timeout.TimeUtil;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class WaveRecordManager extends BaseStore implements RangeDao<WaveRecord> {

    /**
     * Lazily created shared manager.
     */
    public static WaveRecordManager instance;

    public synchronized static WaveRecordManager getInstance() {
        if (instance == null) {
            instance = new WaveRecordManager();
        }
        return instance;
    }

    /**
     * DAO taken from BaseStore's session on each call.
     */
    public final WaveRecordDao getDao() {
        return getDaoSession().getWaveRecordDao();
    }

    @Override
    public List<WaveRecord> findRange(long userId, int type, int range) {
        QueryBuilder<WaveRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range)
        ));
        // Most recent waves first.
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public void deleteRange(long userId, int type, int range, int index) {
        QueryBuilder<WaveRecord> qb = getDao().queryBuilder();
        // Deletes by key in SQL and leaves loaded entities attached to the session cache.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range),
                Properties.Index.eq(index)
        )).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public List<WaveRecord> findList(long userId, int type, int range, int index) {
        QueryBuilder<WaveRecord> qb = getDao().queryBuilder();
        // Several rows may share a key because insert does not merge, so all of them are returned.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range),
                Properties.Index.eq(index)
        ));
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public List<WaveRecord> queryWhere(long userId, WhereCondition whereCondition, WhereCondition... moreWhereCondition) {
        QueryBuilder<WaveRecord> qb = getDao().queryBuilder();
        // Caller conditions are ANDed with the user match.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                whereCondition,
                moreWhereCondition
        ));
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public List<WaveRecord> findPage(long userId, int type) {
        QueryBuilder<WaveRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type)
        ));
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public List<WaveRecord> findBetween(long userId, int start, int end) {
        // BaseStore converts the int bounds, then the same inclusive, newest-first query as
        // findByDate runs.
        return findByDate(userId, getStartDate(start, end), getEndDate(start, end));
    }

    @Override
    public void deleteByTime(long userId, int year, int month, int day, int hour, int minute, int second) {
        // hour, minute and second are not passed to TimeUtil, so the whole calendar day is
        // deleted.
        deleteByDate(userId, TimeUtil.getStartOfDay(year, month, day), TimeUtil.getEndOfDay(year,month,day));
    }

    @Override
    public List<WaveRecord> findByTime(long userId, int year, int month, int day, int hour, int minute, int second) {
        // Returns all waves from the start to the end of the given day.
        return findByDate(userId, TimeUtil.getStartOfDay(year,month,day), TimeUtil.getEndOfDay(year,month,day));
    }

    @Override
    public void deleteByDate(long userId, Date startDate, Date endDate) {
        QueryBuilder<WaveRecord> qb = getDao().queryBuilder();
        // Inclusive at both ends of the window.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Date.ge(startDate),
                Properties.Date.le(endDate)
                )
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public void insertAll(long userId, List<WaveRecord> list) {
        // Nothing is written for null or empty input.
        if (list == null || list.size() <=0) return;
        for (WaveRecord r : list) {
            // Every record gets this userId before the transactional batch insert.
            r.setUserId(userId);
        }
        getDao().insertInTx(list);
    }

    @Override
    public void updateAll(long userId, List<WaveRecord> list) {
        if (list == null || list.size() <=0) return;
        for (WaveRecord r : list) {
            // Each item is given this userId, and the list then goes to updateInTx with no id
            // check in this method.
            r.setUserId(userId);
        }
        // The batch is updated in one transaction.
        getDao().updateInTx(list);
    }

    @Override
    public List<WaveRecord> findByDate(long userId, Date start, Date end) {
        QueryBuilder<WaveRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Date.ge(start),
                Properties.Date.le(end)
                )
        );
        // Newest first.
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public void insert(long userId, WaveRecord record) {
        // A null record is ignored; any other record always becomes a new row.
        if (record == null) return;
        record.setUserId(userId);
        getDao().insert(record);
    }

    @Override
    public void update(long userId, WaveRecord record) {
        // Only a null record is skipped here; the record's userId is replaced with the given one
        // before the update.
        if (record == null) return;
        record.setUserId(userId);
        getDao().update(record);
    }
}
