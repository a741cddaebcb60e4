/*
 * Keeps MarkerRecord rows in greenDAO with one row per card, data type, packet size and byte
 * index, filtering each query and delete by the card id. A lazily created shared instance gets the
 * DAO from the session on each call. Writes go through insert, which uses findOne to decide
 * between adding a row and overwriting the existing one through update. List queries sort newest
 * first by Time.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.store.BaseStore;
import com.brirotro.sdk.entity.MarkerRecord;
import com.brirotro.sdk.entity.MarkerRecordDao;
import com.brirotro.sdk.dao2.DataDao;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class MarkerDao extends BaseStore implements DataDao<MarkerRecord> {

    /**
     * Null until getInstance first runs, then reused.
     */
    public static MarkerDao instance;

    /**
     * Synchronized so that only one instance is ever created, even when the first calls come from
     * several threads.
     */
    public static synchronized MarkerDao getInstance() {
        if (instance == null) {
            instance = new MarkerDao();
        }
        return instance;
    }

    public final MarkerRecordDao getDao() {
        return getDaoSession().getMarkerRecordDao();
    }



    /**
     * Returns all byte-index slots for the card, data type and packet size.
     */
    @Override
    public List<MarkerRecord> findRange(long cardId, int dataType, int packetSize) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(MarkerRecordDao.Properties.CardId.eq(cardId),
                MarkerRecordDao.Properties.DataType.eq(dataType),
                MarkerRecordDao.Properties.PacketSize.eq(packetSize)));
        qb.orderDesc(MarkerRecordDao.Properties.Time);
        return (List<MarkerRecord>)qb.list();
    }

    /**
     * Removes the single slot for this key, or nothing if it does not exist. The delete runs on
     * the table directly, so loaded entities are not detached.
     */
    @Override
    public void deleteRange(long cardId, int dataType, int packetSize, int byteIndex) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(MarkerRecordDao.Properties.CardId.eq(cardId),
                MarkerRecordDao.Properties.DataType.eq(dataType),
                        MarkerRecordDao.Properties.PacketSize.eq(packetSize),
                        MarkerRecordDao.Properties.ByteIndex.eq(byteIndex)))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * The card filter is ANDed with cond and condMore. cond is required because greenDAO's and
     * needs two or more conditions.
     */
    @Override
    public List<MarkerRecord> queryWhere(long cardId, WhereCondition cond, WhereCondition... condMore) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(MarkerRecordDao.Properties.CardId.eq(cardId), cond, condMore));
        qb.orderDesc(MarkerRecordDao.Properties.Time);
        return (List<MarkerRecord>)qb.list();
    }

    /**
     * Returns every match for the card and data type, with no limit or offset.
     */
    @Override
    public List<MarkerRecord> findPage(long cardId, int dataType) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(
                MarkerRecordDao.Properties.CardId.eq(cardId),
                        MarkerRecordDao.Properties.DataType.eq(dataType)));
        qb.orderDesc(MarkerRecordDao.Properties.Time);
        return (List<MarkerRecord>)qb.list();
    }

    /**
     * The bounds from the BaseStore month helpers are both inclusive.
     */
    @Override
    public List<MarkerRecord> findBetween(long cardId, int year, int month) {
        Date start = getStartDate(year, month);
        Date end = getEndDate(year, month);
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(MarkerRecordDao.Properties.CardId.eq(cardId),
                MarkerRecordDao.Properties.Time.ge(start),
                        MarkerRecordDao.Properties.Time.le(end)
                )
        );
        qb.orderDesc(MarkerRecordDao.Properties.Time);
        return (List<MarkerRecord>)qb.list();
    }

    /**
     * unique returns null when nothing matches and throws if more than one row matches. insert
     * depends on that to keep the key unique.
     */
    @Override
    public MarkerRecord findOne(long cardId, int dataType, int packetSize, int byteIndex) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(
                MarkerRecordDao.Properties.CardId.eq(cardId),
                MarkerRecordDao.Properties.DataType.eq(dataType),
                MarkerRecordDao.Properties.PacketSize.eq(packetSize),
                MarkerRecordDao.Properties.ByteIndex.eq(byteIndex)));
        qb.orderDesc(MarkerRecordDao.Properties.Time);
        return (MarkerRecord)qb.unique();
    }

    /**
     * Works as an upsert. A second insert with the same data type, packet size and byte index
     * takes the stored row's id and overwrites that row instead of adding a new one. Null data is
     * ignored.
     */
    @Override
    public void insert(long cardId, MarkerRecord data) {
        if (null == data) {
            return;
        }
        MarkerRecord exist = findOne(cardId, data.getDataType(), data.getPacketSize(), data.getByteIndex());
        if (null == exist) {
            data.setCardId(cardId);
            getDao().insert(data);
        } else {
            data.setId(exist.getId());
            update(cardId, data);
        }
    }

    /**
     * A record without an id is skipped without an error because greenDAO updates by primary key.
     * The card id is set again before the write.
     */
    @Override
    public void update(long cardId, MarkerRecord data) {
        if (null == data || null == data.getId()) {
            return;
        }
        data.setCardId(cardId);
        getDao().update(data);
    }
}
