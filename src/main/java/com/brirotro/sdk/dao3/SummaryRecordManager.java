/*
 * Stores per-user SportItem rows in the summary table via greenDAO, with day-based and batch
 * operations on top of the key lookups. insert here does not check for an existing key, so the
 * same type, range and index can be stored more than once, and key lookups return a list through
 * findList. Every Date window goes through findByDate or deleteByDate with inclusive bounds, and
 * results are sorted newest first.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.dao.SportItemAccess;
import com.brirotro.sdk.entity.SportItem;
import com.brirotro.sdk.entity.SummaryRecordDao;
import com.brirotro.sdk.entity.SummaryRecordDao.Properties;
import com.brirotro.sdk.store.BaseStore;
import com.brirotro.sdk.timeout.TimeUtil;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class SummaryRecordManager extends BaseStore implements SportItemAccess {

    /**
     * Shared instance, created lazily by getInstance.
     */
    public static SummaryRecordManager instance;

    public synchronized static SummaryRecordManager getInstance() {
        if (instance == null) {
            instance = new SummaryRecordManager();
        }
        return instance;
    }

    /**
     * Its query builders produce SportItem objects, the entity this manager reads and writes.
     */
    public final SummaryRecordDao getDao() {
        return getDaoSession().getSummaryRecordDao();
    }

    @Override
    public List<SportItem> findRange(long userId, int type, int range) {
        QueryBuilder<SportItem> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range)
        ));
        // Newest items first.
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public void deleteRange(long userId, int type, int range, int index) {
        QueryBuilder<SportItem> qb = getDao().queryBuilder();
        // One SQL DELETE for the key; matching entities already loaded stay in the session cache.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range),
                Properties.Index.eq(index)
        )).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public List<SportItem> findList(long userId, int type, int range, int index) {
        QueryBuilder<SportItem> qb = getDao().queryBuilder();
        // Key lookup that returns every match, because insert never merges rows with the same key.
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
    public List<SportItem> queryWhere(long userId, WhereCondition whereCondition, WhereCondition... moreWhereCondition) {
        QueryBuilder<SportItem> qb = getDao().queryBuilder();
        // The user match and all caller conditions are ANDed.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                whereCondition,
                moreWhereCondition
        ));
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public List<SportItem> findPage(long userId, int type) {
        QueryBuilder<SportItem> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type)
        ));
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public List<SportItem> findBetween(long userId, int start, int end) {
        // Delegates so that int-based and Date-based ranges share one query and one ordering.
        return findByDate(userId, getStartDate(start, end), getEndDate(start, end));
    }

    @Override
    public void deleteByTime(long userId, int year, int month, int day, int hour, int minute, int second) {
        // Only year, month and day reach TimeUtil, so the whole day from its start to its end is
        // removed, whatever hour, minute and second are given.
        deleteByDate(userId, TimeUtil.getStartOfDay(year, month, day), TimeUtil.getEndOfDay(year, month, day));
    }

    @Override
    public List<SportItem> findByTime(long userId, int year, int month, int day, int hour, int minute, int second) {
        // Same whole-day window as deleteByTime, read instead of deleted.
        return findByDate(userId, TimeUtil.getStartOfDay(year, month, day), TimeUtil.getEndOfDay(year, month, day));
    }

    @Override
    public void deleteByDate(long userId, Date startDate, Date endDate) {
        QueryBuilder<SportItem> qb = getDao().queryBuilder();
        // ge and le keep both endpoints, so items dated exactly at startDate or endDate are
        // removed too.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Date.ge(startDate),
                Properties.Date.le(endDate)
                )
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public void insertAll(long userId, List<SportItem> list) {
        // A null or empty list writes nothing.
        if (list == null || list.size() <= 0) return;
        for (SportItem r : list) {
            // Each item is stamped with the owner before the batch insert, so the whole list is
            // stored under this user.
            r.setUserId(userId);
        }
        // insertInTx writes the whole list in one transaction.
        getDao().insertInTx(list);
    }

    @Override
    public void updateAll(long userId, List<SportItem> list) {
        if (list == null || list.size() <= 0) return;
        for (SportItem r : list) {
            // One item without an id returns from the method, so nothing in the list is updated,
            // although items before it already had their userId changed in memory.
            if (r.getId() == null) return;
            r.setUserId(userId);
        }
        // The whole list is updated in a single transaction.
        getDao().updateInTx(list);
    }

    @Override
    public List<SportItem> findByDate(long userId, Date start, Date end) {
        QueryBuilder<SportItem> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Date.ge(start),
                Properties.Date.le(end)
                )
        );
        // Newest first for every date-window query.
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public void insert(long userId, SportItem record) {
        // Plain insert with no duplicate check by key.
        if (record == null) return;
        record.setUserId(userId);
        getDao().insert(record);
    }

    @Override
    public void update(long userId, SportItem record) {
        // An id is required to find the row to update.
        if (record == null || record.getId() == null) return;
        record.setUserId(userId);
        getDao().update(record);
    }
}
