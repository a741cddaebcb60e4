/*
 * Persists event records per user with greenDAO. Every query starts with a userId match, and lists
 * come back newest Date first. insert works as an upsert keyed by type, range and index: it calls
 * findOne to see whether that key exists and, if so, reuses the stored id and routes through
 * update, which refuses records without an id. Deletes by key go straight to SQL.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.entity.EventRecord;
import com.brirotro.sdk.entity.EventRecordDao;
import com.brirotro.sdk.entity.EventRecordDao.Properties;
import com.brirotro.sdk.dao2.DataDao;
import com.brirotro.sdk.store.BaseStore;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class EventRecordManager extends BaseStore implements DataDao<EventRecord> {

    /**
     * Shared instance, created on the first getInstance call.
     */
    public static EventRecordManager instance;

    public synchronized static EventRecordManager getInstance() {
        if (instance == null) {
            instance = new EventRecordManager();
        }
        return instance;
    }

    /**
     * Resolved through the BaseStore session on each access.
     */
    public final EventRecordDao getDao() {
        return getDaoSession().getEventRecordDao();
    }

    @Override
    public List<EventRecord> findRange(long userId, int type, int range) {
        QueryBuilder<EventRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range)
        ));
        // Newest events first.
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public void deleteRange(long userId, int type, int range, int index) {
        QueryBuilder<EventRecord> qb = getDao().queryBuilder();
        // Deletes every row with this user, type, range and index; loaded EventRecord objects are
        // not detached from the session cache.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range),
                Properties.Index.eq(index)
        )).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public List<EventRecord> queryWhere(long userId, WhereCondition cond, WhereCondition... condMore) {
        QueryBuilder<EventRecord> qb = getDao().queryBuilder();
        // cond and every element of condMore are ANDed with the user match, so all of them must
        // hold.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                cond,
                condMore
        ));
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public List<EventRecord> findPage(long userId, int type) {
        QueryBuilder<EventRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type)
        ));
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public List<EventRecord> findBetween(long userId, int start, int end) {
        // Both Date bounds come from BaseStore and are applied inclusively through ge and le.
        Date startDate = getStartDate(start, end);
        Date endDate = getEndDate(start, end);
        QueryBuilder<EventRecord> qb = getDao().queryBuilder();
        qb.where(
                qb.and(Properties.UserId.eq(userId),
                        Properties.Date.ge(startDate), Properties.Date.le(endDate))
        );
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public EventRecord findOne(long userId, int type, int range, int index) {
        QueryBuilder<EventRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range),
                Properties.Index.eq(index)
        ));
        qb.orderDesc(Properties.Date);
        // Returns null when the key is absent; greenDAO's unique throws when more than one row
        // shares it.
        return qb.unique();
    }

    @Override
    public void insert(long userId, EventRecord record) {
        if (record == null) return;
        // The same user, type, range and index mean the same record, so the incoming object takes
        // the stored id and update overwrites that row.
        EventRecord exist = findOne(userId, record.getType(), record.getRange(), record.getIndex());
        if (exist == null) {
            record.setUserId(userId);
            getDao().insert(record);
        } else {
            record.setId(exist.getId());
            update(userId,record);
        }
    }

    @Override
    public void update(long userId, EventRecord record) {
        // update targets a row by id, so a null id makes this a no-op.
        if (record == null || record.getId() == null) return;
        record.setUserId(userId);
        getDao().update(record);
    }
}
