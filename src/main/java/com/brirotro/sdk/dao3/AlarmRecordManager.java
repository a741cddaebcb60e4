/*
 * Stores and reads alarm records per user through greenDAO, with every query narrowed to one
 * userId first. A record is keyed by type, range and index. insert looks that key up with findOne,
 * then either inserts a new row or copies the stored row's id onto the given record and hands it
 * to update, so inserting the same key again overwrites instead of duplicating. List queries
 * return the newest Date first, and the DAO is fetched from BaseStore's session on each call.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.dao.AlarmRecordAccess;
import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.entity.AlarmRecordDao;
import com.brirotro.sdk.entity.AlarmRecordDao.Properties;
import com.brirotro.sdk.store.BaseStore;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class AlarmRecordManager extends BaseStore implements AlarmRecordAccess {

    /**
     * Filled lazily by getInstance and then shared by every caller.
     */
    public static AlarmRecordManager instance;

    /**
     * Synchronized so that two threads making the first call do not each construct a manager.
     */
    public synchronized static AlarmRecordManager getInstance() {
        if (instance == null) {
            instance = new AlarmRecordManager();
        }
        return instance;
    }

    /**
     * Fetched from getDaoSession on every call; nothing is cached in this class.
     */
    public final AlarmRecordDao getDao() {
        return getDaoSession().getAlarmRecordDao();
    }

    @Override
    public List<AlarmRecord> findRange(long userId, int type, int range) {
        QueryBuilder<AlarmRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range)
        ));
        // Descending Date puts the most recent alarm first.
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public void deleteRange(long userId, int type, int range, int index) {
        QueryBuilder<AlarmRecord> qb = getDao().queryBuilder();
        // Removes matching rows with one SQL DELETE; entities already loaded into the session's
        // identity scope stay attached.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range),
                Properties.Index.eq(index)
        )).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public AlarmRecord findOne(long userId, int type, int range, int index) {
        QueryBuilder<AlarmRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type),
                Properties.Range.eq(range),
                Properties.Index.eq(index)
        ));
        // unique yields null when no row matches, which insert relies on, and greenDAO throws if
        // more than one row shares the key.
        return qb.unique();
    }

    @Override
    public List<AlarmRecord> queryWhere(long userId, WhereCondition whereCondition, WhereCondition... moreWhereCondition) {
        QueryBuilder<AlarmRecord> qb = getDao().queryBuilder();
        // The user match always comes first and caller conditions are ANDed after it, so results
        // never include another user's rows.
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                whereCondition,
                moreWhereCondition
        ));
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public List<AlarmRecord> findPage(long userId, int type) {
        QueryBuilder<AlarmRecord> qb = getDao().queryBuilder();
        qb.where(qb.and(
                Properties.UserId.eq(userId),
                Properties.Type.eq(type)
        ));
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public List<AlarmRecord> findBetween(long userId, int start, int end) {
        // BaseStore turns the two ints into Date bounds; ge and le make both inclusive, so a
        // record dated exactly at endDate is returned.
        Date startDate = getStartDate(start, end);
        Date endDate = getEndDate(start, end);
        QueryBuilder<AlarmRecord> qb = getDao().queryBuilder();
        qb.where(
                qb.and(Properties.UserId.eq(userId),
                        Properties.Date.ge(startDate), Properties.Date.le(endDate))
        );
        qb.orderDesc(Properties.Date);
        return qb.list();
    }

    @Override
    public void insert(long userId, AlarmRecord record) {
        if (record == null) return;
        // Upsert by key: if a record with type 1, range 2 and index 3 is already stored as id 7,
        // the incoming one takes id 7 and is updated; otherwise it becomes a new row.
        AlarmRecord exist = findOne(userId, record.getType(), record.getRange(), record.getIndex());
        if (exist == null) {
            record.setUserId(userId);
            getDao().insert(record);
        } else {
            record.setId(exist.getId());
            update(userId,record);
        }
    }

    @Override
    public void update(long userId, AlarmRecord record) {
        // greenDAO needs the id to pick the row to update, so a record without one is skipped.
        if (record == null || record.getId() == null) return;
        record.setUserId(userId);
        getDao().update(record);
    }
}
