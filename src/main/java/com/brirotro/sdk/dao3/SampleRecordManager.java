/*
 * Keeps per-user sample records in greenDAO. Lookups and deletes match on user, type, range and
 * index, and insert uses findOne on that key to choose between a fresh insert and an update of the
 * existing row through its id. No query here sets an order, so lists come back in whatever order
 * the database yields. The userId condition is added ahead of any caller-supplied conditions.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.dao.SampleRecordAccess;
import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.entity.SampleRecordDao;
import com.brirotro.sdk.entity.SampleRecordDao.Properties;
import com.brirotro.sdk.store.BaseStore;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class SampleRecordManager extends BaseStore implements SampleRecordAccess {

    /**
     * Singleton holder, filled once by the synchronized getInstance.
     */
    public static SampleRecordManager instance;

    public synchronized static SampleRecordManager getInstance() {
        if (instance == null) {
            instance = new SampleRecordManager();
        }
        return instance;
    }

    public final SampleRecordDao getDao() {
        return getDaoSession().getSampleRecordDao();
    }

    @Override
    public List<SampleRecord> queryWhere(long userId, WhereCondition cond, WhereCondition... condMore) {
        QueryBuilder<SampleRecord> qb = getDao().queryBuilder();
        // Caller conditions are ANDed with the user match; this query adds no ordering.
        qb.where(qb.and(Properties.UserId.eq(userId), cond, condMore));
        return qb.list();
    }

    @Override
    public List<SampleRecord> findRange(long userId, int type, int range) {
        QueryBuilder<SampleRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range)
        ));
        // Unsorted list of every sample for this user, type and range.
        return qb.list();
    }

    @Override
    public void deleteRange(long userId, int type, int range, int index) {
        QueryBuilder<SampleRecord> qb = getDao().queryBuilder();
        // Bulk SQL delete by key; SampleRecord objects that are already loaded stay in the session
        // identity scope.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range),
                Properties.Index.eq(index)
        )).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public List<SampleRecord> findPage(long userId, int type) {
        QueryBuilder<SampleRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type)
        ));
        return qb.list();
    }

    @Override
    public List<SampleRecord> findBetween(long userId, int start, int end) {
        // Inclusive Date window built by BaseStore from the two ints.
        Date startDate = getStartDate(start, end);
        Date endDate = getEndDate(start, end);
        QueryBuilder<SampleRecord> qb = getDao().queryBuilder();
        qb.where(
                qb.and(Properties.UserId.eq(userId),
                        Properties.Date.ge(startDate), Properties.Date.le(endDate))
        );
        return qb.list();
    }

    @Override
    public SampleRecord findOne(long userId, int type, int range, int index) {
        QueryBuilder<SampleRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range),
                Properties.Index.eq(index)
        ));
        // Returns null when nothing matches; more than one match makes greenDAO throw.
        return qb.unique();
    }

    @Override
    public void insert(long userId, SampleRecord record) {
        if (record == null) return;
        // If the key exists, the record adopts the stored id and goes through update; otherwise
        // its userId is set and a new row is inserted.
        SampleRecord exist = findOne(userId, record.getType(), record.getRange(), record.getIndex());
        if (exist == null) {
            record.setUserId(userId);
            getDao().insert(record);
        } else {
            record.setId(exist.getId());
            update(userId,record);
        }
    }

    @Override
    public void update(long userId, SampleRecord record) {
        // Skipped when there is no id, since update finds the row by id.
        if (record == null || record.getId() == null) return;
        record.setUserId(userId);
        getDao().update(record);
    }

}
