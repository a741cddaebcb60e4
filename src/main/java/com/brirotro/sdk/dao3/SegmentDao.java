/*
 * Stores and queries SleepItem rows through greenDAO, filtering each read and delete by a card id
 * and sorting results newest first by Time. A lazily created shared instance gets the DAO from the
 * session on each call. The month, day-range and Date-range lookups all end in findByDate, and the
 * day-range delete ends in deleteByDate, so each range keeps both bounds inclusive. Single and
 * batch writes set the card id before passing records to greenDAO, and batches run in one
 * transaction.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.store.BaseStore;
import com.brirotro.sdk.entity.SleepItem;
import com.brirotro.sdk.entity.SleepItemDao;
import com.brirotro.sdk.dao.SleepItemAccess;
import com.brirotro.sdk.timeout.TimeUtil;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Stores SleepItem rows scoped to a card id. insert always inserts, so several rows may share the
 * same data type, packet size and byte index; findList returns all of them.
 */
public class SegmentDao extends BaseStore implements SleepItemAccess {

    /**
     * Null until the first getInstance call, then shared by all callers.
     */
    public static SegmentDao instance;

    /**
     * Synchronized, so simultaneous first calls cannot create two instances.
     */
    public static synchronized SegmentDao getInstance() {
        if (instance == null) {
            instance = new SegmentDao();
        }
        return instance;
    }

    public final SleepItemDao getDao() {
        return getDaoSession().getSleepItemDao();
    }

    @Override
    public List<SleepItem> findRange(long cardId, int dataType, int packetSize) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(SleepItemDao.Properties.CardId.eq(cardId),
                SleepItemDao.Properties.DataType.eq(dataType),
                SleepItemDao.Properties.PacketSize.eq(packetSize)));
        qb.orderDesc(SleepItemDao.Properties.Time);
        return (List<SleepItem>) qb.list();
    }

    /**
     * syncCount is matched against ByteIndex. All rows with that key are removed, which can be
     * more than one because insert never merges. Loaded entities are not detached.
     */
    @Override
    public void deleteRange(long cardId, int dataType, int packetSize, int syncCount) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(SleepItemDao.Properties.CardId.eq(cardId),
                SleepItemDao.Properties.DataType.eq(dataType),
                SleepItemDao.Properties.PacketSize.eq(packetSize),
                SleepItemDao.Properties.ByteIndex.eq(syncCount)))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Can return several rows for one key. The first element has the latest Time.
     */
    @Override
    public List<SleepItem> findList(long cardId, int dataType, int packetSize, int byteIndex) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(SleepItemDao.Properties.CardId.eq(cardId),
                SleepItemDao.Properties.DataType.eq(dataType),
                SleepItemDao.Properties.PacketSize.eq(packetSize),
                SleepItemDao.Properties.ByteIndex.eq(byteIndex)));
        qb.orderDesc(SleepItemDao.Properties.Time);
        return (List<SleepItem>) qb.list();
    }

    /**
     * cond is required because greenDAO's and takes two or more conditions, one being the card
     * filter. condMore may be empty.
     */
    @Override
    public List<SleepItem> queryWhere(long cardId, WhereCondition cond, WhereCondition... condMore) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(SleepItemDao.Properties.CardId.eq(cardId), cond, condMore));
        qb.orderDesc(SleepItemDao.Properties.Time);
        return (List<SleepItem>) qb.list();
    }

    /**
     * Returns every match for the card and data type, with no limit or offset.
     */
    @Override
    public List<SleepItem> findPage(long cardId, int dataType) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(
                SleepItemDao.Properties.CardId.eq(cardId),
                SleepItemDao.Properties.DataType.eq(dataType)));
        qb.orderDesc(SleepItemDao.Properties.Time);
        return (List<SleepItem>) qb.list();
    }

    /**
     * The month bounds come from the BaseStore helpers and are then used as an inclusive range in
     * findByDate.
     */
    @Override
    public List<SleepItem> findBetween(long cardId, int year, int month) {
        return findByDate(cardId, getStartDate(year, month), getEndDate(year, month));
    }

    /**
     * The three-part dates are turned into Dates by TimeUtil and passed to deleteByDate, which
     * removes records lying on either bound as well.
     */
    @Override
    public void deleteByTime(long cardId, int startYear, int startMonth, int startDate, int endYear, int endMonth, int endDate) {
        // Bounds run from the start of the start day to the end of the end day
        deleteByDate(cardId, TimeUtil.getStartOfDay(startYear, startMonth, startDate),
                TimeUtil.getEndOfDay(endYear, endMonth, endDate));
    }

    /**
     * Passes the TimeUtil bounds to findByDate, so the results use the same inclusive filter and
     * newest-first order as findBetween.
     */
    @Override
    public List<SleepItem> findByTime(long cardId, int startYear, int startMonth, int startDate, int endYear, int endMonth, int endDate) {
        // Bounds run from the start of the start day to the end of the end day
        return findByDate(cardId, TimeUtil.getStartOfDay(startYear, startMonth, startDate),
                TimeUtil.getEndOfDay(endYear, endMonth, endDate));
    }

    /**
     * Removes every row of the card whose Time is between start and end, both included, in one
     * statement. Entities in the identity scope stay attached.
     */
    @Override
    public void deleteByDate(long cardId, Date start, Date end) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(SleepItemDao.Properties.CardId.eq(cardId),
                SleepItemDao.Properties.Time.ge(start),
                        SleepItemDao.Properties.Time.le(end)))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * A null or empty list does nothing. Otherwise every item gets the card id, then insertInTx
     * adds all of them in one transaction, so a failure keeps none.
     */
    @Override
    public void insertAll(long cardId, List<SleepItem> list) {
        if (null == list || list.size() <= 0) {
            return;
        }
        for (SleepItem item : list) {
            item.setCardId(cardId);
        }
        getDao().insertInTx(list);
    }

    /**
     * Sets the card id on every item the same way as insertAll, then updates all of them by
     * primary key in a single transaction.
     */
    @Override
    public void updateAll(long cardId, List<SleepItem> list) {
        if (null == list || list.size() <= 0) {
            return;
        }
        for (SleepItem item : list) {
            item.setCardId(cardId);
        }
        getDao().updateInTx(list);
    }

    /**
     * With ge and le, records stamped exactly at start or end are returned.
     */
    @Override
    public List<SleepItem> findByDate(long cardId, Date start, Date end) {
        QueryBuilder<?> qb = getDao().queryBuilder();

        qb.where(qb.and(SleepItemDao.Properties.CardId.eq(cardId),
                SleepItemDao.Properties.Time.ge(start),
                        SleepItemDao.Properties.Time.le(end)));
        qb.orderDesc(SleepItemDao.Properties.Time);
        return (List<SleepItem>) qb.list();
    }

    /**
     * Adds a new row on every call with no lookup, so the same key can appear more than once. Null
     * data is ignored.
     */
    @Override
    public void insert(long cardId, SleepItem data) {
        if (null == data) {
            return;
        }
        data.setCardId(cardId);
        getDao().insert(data);
    }

    /**
     * Only a null record is rejected. greenDAO finds the row to rewrite by the id that data
     * carries.
     */
    @Override
    public void update(long cardId, SleepItem data) {
        if (null == data) {
            return;
        }
        data.setCardId(cardId);
        getDao().update(data);
    }

}
