/*
 * Stores and queries IntervalRecord rows through greenDAO, filtering each read and delete by a
 * card id and returning lists newest first by Time. One lazily created instance serves all
 * callers, and each call gets the DAO from the session through getDao. Date-range work goes
 * through two methods. findBetween and findByTime turn their arguments into Date bounds and call
 * findByDate, while deleteByTime turns its arguments into bounds and calls deleteByDate, so both
 * ends of every range are inclusive. Single and batch writes set the card id on each record before
 * passing it to greenDAO.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.store.BaseStore;
import com.brirotro.sdk.entity.IntervalRecord;
import com.brirotro.sdk.entity.IntervalRecordDao;
import com.brirotro.sdk.dao2.RangeDao;
import com.brirotro.sdk.timeout.TimeUtil;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Stores IntervalRecord rows scoped to a card id. insert always inserts, so several rows may share
 * the same data type, packet size and byte index; findList returns all of them.
 */
public class IntervalDao extends BaseStore implements RangeDao<IntervalRecord> {

    /**
     * Null until the first getInstance call, then shared by every caller.
     */
    public static IntervalDao instance;

    /**
     * Synchronized, so simultaneous first calls cannot create two instances.
     */
    public static synchronized IntervalDao getInstance() {
        if (instance == null) {
            instance = new IntervalDao();
        }
        return instance;
    }

    public final IntervalRecordDao getDao() {
        return getDaoSession().getIntervalRecordDao();
    }

    @Override
    public List<IntervalRecord> findRange(long cardId, int dataType, int packetSize) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(IntervalRecordDao.Properties.CardId.eq(cardId),
                IntervalRecordDao.Properties.DataType.eq(dataType),
                IntervalRecordDao.Properties.PacketSize.eq(packetSize)));
        qb.orderDesc(IntervalRecordDao.Properties.Time);
        return (List<IntervalRecord>) qb.list();
    }

    /**
     * syncCount is matched against ByteIndex. Every row with that card, data type, packet size and
     * byte index is removed, which can be several because insert does not merge rows. Loaded
     * entities are not detached from the identity scope.
     */
    @Override
    public void deleteRange(long cardId, int dataType, int packetSize, int syncCount) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(IntervalRecordDao.Properties.CardId.eq(cardId),
                IntervalRecordDao.Properties.DataType.eq(dataType),
                IntervalRecordDao.Properties.PacketSize.eq(packetSize),
                IntervalRecordDao.Properties.ByteIndex.eq(syncCount)))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Can return more than one row per key. A caller that needs one row has to pick it from the
     * list, and the first element is the one with the latest Time.
     */
    @Override
    public List<IntervalRecord> findList(long cardId, int dataType, int packetSize, int byteIndex) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(IntervalRecordDao.Properties.CardId.eq(cardId),
                IntervalRecordDao.Properties.DataType.eq(dataType),
                IntervalRecordDao.Properties.PacketSize.eq(packetSize),
                IntervalRecordDao.Properties.ByteIndex.eq(byteIndex)));
        qb.orderDesc(IntervalRecordDao.Properties.Time);
        return (List<IntervalRecord>) qb.list();
    }

    /**
     * cond is required because greenDAO's and needs at least two conditions, one of which is the
     * card filter. condMore may be empty.
     */
    @Override
    public List<IntervalRecord> queryWhere(long cardId, WhereCondition cond, WhereCondition... condMore) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(IntervalRecordDao.Properties.CardId.eq(cardId), cond, condMore));
        qb.orderDesc(IntervalRecordDao.Properties.Time);
        return (List<IntervalRecord>) qb.list();
    }

    /**
     * Returns every match for the card and data type, with no limit or offset.
     */
    @Override
    public List<IntervalRecord> findPage(long cardId, int dataType) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(
                IntervalRecordDao.Properties.CardId.eq(cardId),
                IntervalRecordDao.Properties.DataType.eq(dataType)));
        qb.orderDesc(IntervalRecordDao.Properties.Time);
        return (List<IntervalRecord>) qb.list();
    }

    /**
     * Uses the BaseStore month helpers for the bounds, then applies the same inclusive filter and
     * ordering as findByTime.
     */
    @Override
    public List<IntervalRecord> findBetween(long cardId, int year, int month) {
        Date start = getStartDate(year, month);
        Date end = getEndDate(year, month);
        return findByDate(cardId, start, end);
    }

    @Override
    public void deleteByTime(long cardId, int startYear, int startMonth, int startDate, int endYear, int endMonth, int endDate) {
        // Bounds run from the start of the start day to the end of the end day
        Date start = TimeUtil.getStartOfDay(startYear, startMonth, startDate);
        // deleteByDate compares with le, so a record whose Time equals this end bound is deleted
        // as well.
        Date end = TimeUtil.getEndOfDay(endYear, endMonth, endDate);
        deleteByDate(cardId, start, end);
    }

    @Override
    public List<IntervalRecord> findByTime(long cardId, int startYear, int startMonth, int startDate, int endYear, int endMonth, int endDate) {
        // Bounds run from the start of the start day to the end of the end day
        Date start = TimeUtil.getStartOfDay(startYear, startMonth, startDate);
        Date end = TimeUtil.getEndOfDay(endYear, endMonth, endDate);
        return findByDate(cardId, start, end);
    }

    /**
     * Removes every row of the card whose Time lies between start and end, both ends included, in
     * one delete statement. Entities already loaded stay in the identity scope.
     */
    @Override
    public void deleteByDate(long cardId, Date start, Date end) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(IntervalRecordDao.Properties.CardId.eq(cardId),
                IntervalRecordDao.Properties.Time.ge(start),
                        IntervalRecordDao.Properties.Time.le(end)
                )
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * A null or empty list does nothing. Otherwise every item gets the card id first, then
     * insertInTx writes the whole list in one transaction, so if it fails partway, none of the
     * rows are kept.
     */
    @Override
    public void insertAll(long cardId, List<IntervalRecord> list) {
        if (null == list || list.size() <= 0) {
            return;
        }
        for (IntervalRecord item : list) {
            item.setCardId(cardId);
        }
        getDao().insertInTx(list);
    }

    /**
     * Sets the card id on every item the same way insertAll does, then updates all rows by primary
     * key in a single transaction.
     */
    @Override
    public void updateAll(long cardId, List<IntervalRecord> list) {
        if (null == list || list.size() <= 0) {
            return;
        }
        for (IntervalRecord item : list) {
            item.setCardId(cardId);
        }
        getDao().updateInTx(list);
    }

    /**
     * Shared by findBetween and findByTime. Because of ge and le, records at exactly start or end
     * are included.
     */
    @Override
    public List<IntervalRecord> findByDate(long cardId, Date start, Date end) {
        QueryBuilder<?> qb = getDao().queryBuilder();

        qb.where(qb.and(IntervalRecordDao.Properties.CardId.eq(cardId),
                IntervalRecordDao.Properties.Time.ge(start),
                IntervalRecordDao.Properties.Time.le(end)
                )
        );
        qb.orderDesc(IntervalRecordDao.Properties.Time);
        return (List<IntervalRecord>) qb.list();
    }


    /**
     * Adds a new row on every call without looking for an existing one. Calling it twice with
     * records that have the same key gives two rows. Null data is ignored.
     */
    @Override
    public void insert(long cardId, IntervalRecord data) {
        if (null == data) {
            return;
        }
        data.setCardId(cardId);
        getDao().insert(data);
    }

    /**
     * Only a null record is filtered out here. greenDAO finds the row to rewrite by the primary
     * key on data.
     */
    @Override
    public void update(long cardId, IntervalRecord data) {
        if (null == data) {
            return;
        }
        data.setCardId(cardId);
        getDao().update(data);
    }


}
