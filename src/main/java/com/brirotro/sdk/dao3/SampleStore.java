/*
 * Keeps BloodPressureItem samples per user through greenDAO, using a lazily created single store
 * that gets its SampleDao from BaseStore's session. Queries match the user id plus a type, year,
 * month or time window, and they return samples with the latest Time first. The day-based methods
 * build a window from TimeUtil and delegate to findByDate and deleteByDate, so a read and a delete
 * with the same arguments cover the same rows. Inserts and updates overwrite each entity's user id
 * with the one passed in.
 */
package com.brirotro.sdk.dao3;

import java.util.Date;
import java.util.List;

import com.brirotro.sdk.dao.BloodPressureItemAccess;
import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.entity.SampleDao;
import com.brirotro.sdk.store.BaseStore;
import com.brirotro.sdk.timeout.TimeUtil;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class SampleStore extends BaseStore implements BloodPressureItemAccess {

    /**
     * Null until the first getInstance call; after that the same store is returned.
     */
    public static SampleStore instance;

    /**
     * The lock on the class means that concurrent first calls still produce a single store.
     */
    public synchronized static SampleStore getInstance() {
        if (instance == null) {
            instance = new SampleStore();
        }
        return instance;
    }

    /**
     * Matches user, type and year, so samples from all twelve months of that year come back,
     * latest first. If none match, the list is empty.
     */
    @Override
    public List<BloodPressureItem> findRange(long userId, int type, int year) {

        QueryBuilder<BloodPressureItem> qb = getSampleDao().queryBuilder();
        qb.where(
                qb.and(SampleDao.Properties.UserId.eq(userId),
                        SampleDao.Properties.Type.eq(type),
                        SampleDao.Properties.Year.eq(year))
        );
        qb.orderDesc(SampleDao.Properties.Time);
        return qb.list();

    }

    /**
     * Removes the user's samples of one type in one month with a single SQL delete. greenDAO's
     * identity scope keeps any entities it already holds, so earlier loaded copies are not
     * cleared.
     */
    @Override
    public void deleteRange(long userId, int type, int year, int month) {
        QueryBuilder<BloodPressureItem> qb = getSampleDao().queryBuilder();
        qb.where(
                qb.and(SampleDao.Properties.UserId.eq(userId),
                        SampleDao.Properties.Type.eq(type),
                        SampleDao.Properties.Year.eq(year),
                        SampleDao.Properties.Month.eq(month))
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Uses the same four conditions as deleteRange, so this is a preview of what deleteRange
     * removes, latest first.
     */
    @Override
    public List<BloodPressureItem> findList(long userId, int type, int year, int month) {

        QueryBuilder<BloodPressureItem> qb = getSampleDao().queryBuilder();
        qb.where(
                qb.and(SampleDao.Properties.UserId.eq(userId),
                        SampleDao.Properties.Type.eq(type),
                        SampleDao.Properties.Year.eq(year),
                        SampleDao.Properties.Month.eq(month))
        );
        qb.orderDesc(SampleDao.Properties.Time);
        return qb.list();
    }

    /**
     * The caller's conditions are always combined with the user id through AND, so no condition
     * can return another user's samples. cond must be given, and condMore may have no elements.
     */
    @Override
    public List<BloodPressureItem> queryWhere(long userId, WhereCondition cond, WhereCondition... condMore){
        QueryBuilder<BloodPressureItem> qb = getSampleDao().queryBuilder();
        qb.where(
                qb.and(SampleDao.Properties.UserId.eq(userId), cond, condMore)
        );
        qb.orderDesc(SampleDao.Properties.Time);
        return qb.list();
    }

    /**
     * Returns every sample of the user and type, latest first, with no limit or offset.
     */
    @Override
    public List<BloodPressureItem> findPage(long userId, int type) {

        QueryBuilder<BloodPressureItem> qb = getSampleDao().queryBuilder();
        qb.where(
                qb.and(SampleDao.Properties.UserId.eq(userId),
                        SampleDao.Properties.Type.eq(type)
                        )
        );
        qb.orderDesc(SampleDao.Properties.Time);
        return qb.list();

    }

    /**
     * The window comes from BaseStore's getStartDate and getEndDate, based on the type and year.
     * The Type column is not part of the filter, so samples of any type inside the window are
     * returned. Both bounds are inclusive.
     */
    @Override
    public List<BloodPressureItem> findBetween(long userId, int type, int year) {

        Date startDate = getStartDate(type, year);
        Date endDate = getEndDate(type, year);

        QueryBuilder<BloodPressureItem> qb = getSampleDao().queryBuilder();

        qb.where(
                qb.and(SampleDao.Properties.UserId.eq(userId),
                        SampleDao.Properties.Time.ge(startDate),
                        SampleDao.Properties.Time.le(endDate))
        );
        qb.orderDesc(SampleDao.Properties.Time);
        return qb.list();
    }


    /**
     * The window is TimeUtil's start and end of the given year, month and day, and deleteByDate
     * does the deleting.
     */
    @Override
    public void deleteByTime(long userId, int year, int month, int day, int hour, int minute, int second) {
        deleteByDate(userId, TimeUtil.getStartOfDay(year, month, day), TimeUtil.getEndOfDay(year, month, day));
    }

    /**
     * Uses the same window as deleteByTime and reads through findByDate.
     */
    @Override
    public List<BloodPressureItem> findByTime(long userId, int year, int month, int day, int hour, int minute, int second) {
        return findByDate(userId, TimeUtil.getStartOfDay(year, month, day), TimeUtil.getEndOfDay(year, month, day));
    }

    /**
     * Keeps a sample when start <= Time <= end, the same rule as findByDate. The delete does not
     * detach cached entities.
     */
    @Override
    public void deleteByDate(long userId, Date start, Date end) {
        QueryBuilder<BloodPressureItem> qb = getSampleDao().queryBuilder();
        qb.where(
                qb.and(SampleDao.Properties.UserId.eq(userId),
                        SampleDao.Properties.Time.ge(start),
                        SampleDao.Properties.Time.le(end))
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Does nothing for a null or empty list. Otherwise every sample gets the userId and insertInTx
     * stores them all in one transaction.
     */
    @Override
    public void insertAll(long userId, List<BloodPressureItem> list) {
        if (list != null && list.size() > 0) {
            for (BloodPressureItem item : list) {
                item.setUserId(userId);
            }
            getSampleDao().insertInTx(list);
        }
    }

    /**
     * Each sample gets the userId while the loop checks the ids. If a sample without an id
     * appears, the method returns with nothing written, but the samples before it already carry
     * the new userId.
     */
    @Override
    public void updateAll(long userId, List<BloodPressureItem> list) {
        if (list != null && list.size() > 0) {
            for (BloodPressureItem item : list) {
                // nothing is updated if any item has not been stored yet
                if(item.getId() == null){
                    return;
                }
                item.setUserId(userId);
            }
            // Runs only after every sample has shown an id, and it updates them all in one
            // transaction.
            getSampleDao().updateInTx(list);
        }
    }


    /**
     * Returns the user's samples with Time inside the inclusive window, latest first.
     */
    @Override
    public List<BloodPressureItem> findByDate(long userId, Date start, Date end) {
        QueryBuilder<BloodPressureItem> qb = getSampleDao().queryBuilder();
        qb.where(
                qb.and(SampleDao.Properties.UserId.eq(userId),
                        SampleDao.Properties.Time.ge(start),
                        SampleDao.Properties.Time.le(end))
        );
        qb.orderDesc(SampleDao.Properties.Time);
        return qb.list();
    }

    /**
     * Ignores null. Otherwise the sample gets the userId and is inserted as a new row.
     */
    @Override
    public void insert(long userId, BloodPressureItem item) {
        if (item != null) {
            item.setUserId(userId);
            getSampleDao().insert(item);
        }
    }

    /**
     * Without a non-null sample and an id there is nothing to update, so the call returns quietly
     * and never inserts.
     */
    @Override
    public void update(long userId, BloodPressureItem item) {
        if (item != null && item.getId() != null) {
            item.setUserId(userId);
            getSampleDao().update(item);
        }
    }

    /**
     * Fetched from BaseStore's session each time it is called.
     */
    public final SampleDao getSampleDao() {
        return getDaoSession().getSampleDao();
    }
}
