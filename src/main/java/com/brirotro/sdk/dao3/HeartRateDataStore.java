/*
 * Stores and queries HeartRateData rows through greenDAO, filtering each query and delete by a
 * card id and sorting most result lists newest first by Time. One shared instance is created
 * lazily by getInstance, and each method gets the generated DAO from the session through getDao.
 * Rows are matched by data type, packet size and byte index: insert looks for an existing row with
 * findOne and either adds a new row or overwrites the match through update, so inserting the same
 * key again leaves one row.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.store.BaseStore;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.entity.HeartRateDataDao;
import com.brirotro.sdk.dao.HeartRateDataAccess;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class HeartRateDataStore extends BaseStore implements HeartRateDataAccess {

    /**
     * Null until the first getInstance call, then reused by every later call.
     */
    public static HeartRateDataStore instance;

    /**
     * Synchronized, so two threads making the first call at the same time cannot each create an
     * instance.
     */
    public static synchronized HeartRateDataStore getInstance() {
        if (instance == null) {
            instance = new HeartRateDataStore();
        }
        return instance;
    }

    /**
     * Fetched from the session on each call rather than kept in a field.
     */
    public final HeartRateDataDao getDao() {
        return getDaoSession().getHeartRateDataDao();
    }

    @Override
    public List<HeartRateData> findRange(long cardId, int dataType, int packetSize) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(HeartRateDataDao.Properties.CardId.eq(cardId),
                HeartRateDataDao.Properties.DataType.eq(dataType),
                HeartRateDataDao.Properties.PacketSize.eq(packetSize)));
        qb.orderDesc(HeartRateDataDao.Properties.Time);
        return (List<HeartRateData>) qb.list();
    }

    /**
     * syncCount is compared with the ByteIndex column, so only that one slot under the card, data
     * type and packet size is removed. The delete runs directly on the table, so entities already
     * loaded stay in greenDAO's identity scope.
     */
    @Override
    public void deleteRange(long cardId, int dataType, int packetSize, int syncCount) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(HeartRateDataDao.Properties.CardId.eq(cardId),
                HeartRateDataDao.Properties.DataType.eq(dataType),
                HeartRateDataDao.Properties.PacketSize.eq(packetSize),
                HeartRateDataDao.Properties.ByteIndex.eq(syncCount)))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * The card filter is ANDed with cond and any extra conditions. cond is required because
     * greenDAO's and takes at least two conditions, and condMore may be empty.
     */
    @Override
    public List<HeartRateData> queryWhere(long cardId, WhereCondition cond, WhereCondition... condMore) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(HeartRateDataDao.Properties.CardId.eq(cardId), cond, condMore));
        qb.orderDesc(HeartRateDataDao.Properties.Time);
        return (List<HeartRateData>) qb.list();
    }

    /**
     * Returns every match for the card and data type, with no limit or offset.
     */
    @Override
    public List<HeartRateData> findPage(long cardId, int dataType) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(
                HeartRateDataDao.Properties.CardId.eq(cardId),
                HeartRateDataDao.Properties.DataType.eq(dataType)));
        qb.orderDesc(HeartRateDataDao.Properties.Time);
        return (List<HeartRateData>) qb.list();
    }

    /**
     * Both bounds are inclusive. They come from the BaseStore helpers for the given year and
     * month.
     */
    @Override
    public List<HeartRateData> findBetween(long cardId, int year, int month) {
        Date start = getStartDate(year, month);
        Date end = getEndDate(year, month);
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(HeartRateDataDao.Properties.CardId.eq(cardId),
                        HeartRateDataDao.Properties.Time.ge(start),
                        HeartRateDataDao.Properties.Time.le(end)
                )
        );
        qb.orderDesc(HeartRateDataDao.Properties.Time);
        return (List<HeartRateData>) qb.list();
    }

    /**
     * unique returns null when no row matches and throws when more than one matches, so insert
     * relies on keeping at most one row per key. The ordering has no effect on a single result.
     */
    @Override
    public HeartRateData findOne(long cardId, int dataType, int packetSize, int byteIndex) {
        QueryBuilder<?> qb = getDao().queryBuilder();
        qb.where(qb.and(
                HeartRateDataDao.Properties.CardId.eq(cardId),
                HeartRateDataDao.Properties.DataType.eq(dataType),
                HeartRateDataDao.Properties.PacketSize.eq(packetSize),
                HeartRateDataDao.Properties.ByteIndex.eq(byteIndex)));
        qb.orderDesc(HeartRateDataDao.Properties.Time);
        return (HeartRateData) qb.unique();
    }

    /**
     * Works as an upsert. For example, inserting data with type 2, packet size 5 and byte index 0
     * when such a row already exists copies that row's id onto data and rewrites the row instead
     * of adding a second one. Null data is ignored.
     */
    @Override
    public void insert(long cardId, HeartRateData data) {
        if (null == data) {
            return;
        }
        HeartRateData exist = findOne(cardId, data.getDataType(), data.getPacketSize(), data.getByteIndex());
        if (null == exist) {
            data.setCardId(cardId);
            getDao().insert(data);
        } else {
            data.setId(exist.getId());
            update(cardId, data);
        }
    }

    /**
     * greenDAO updates by primary key, so data without an id is skipped without an error. The card
     * id is set again so the rewritten row stays under cardId.
     */
    @Override
    public void update(long cardId, HeartRateData data) {
        if (null == data || null == data.getId()) {
            return;
        }
        data.setCardId(cardId);
        getDao().update(data);
    }
}
