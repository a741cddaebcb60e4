/*
 * Saves and reads BloodPressureData summaries per user through greenDAO, using one lazily created
 * store whose SummaryDao comes from BaseStore's session. Range reads filter by type, year or a
 * time window and return the newest Time first. findOne fetches the single summary for one month,
 * and insert calls it first so that saving a month again overwrites the existing row instead of
 * adding another.
 */
package com.brirotro.sdk.dao3;

import java.util.Date;
import java.util.List;

import com.brirotro.sdk.dao.BloodPressureDataAccess;
import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.entity.SummaryDao;
import com.brirotro.sdk.store.BaseStore;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * This class keeps at most one summary per user, type, year and month. insert maintains that
 * rule, and findOne depends on it.
 */
public class SummaryStore extends BaseStore implements BloodPressureDataAccess {

    /**
     * Assigned by the first getInstance call.
     */
    public static SummaryStore instance;

    /**
     * Synchronized, so simultaneous first calls end up sharing one store.
     */
    public synchronized static SummaryStore getInstance() {
        if (instance == null) {
            instance = new SummaryStore();
        }
        return instance;
    }

    /**
     * Returns the user's summaries of one type for every month of the year, newest first.
     */
    @Override
    public List<BloodPressureData> findRange(long userId, int type, int year) {

        QueryBuilder<BloodPressureData> qb = getSummaryDao().queryBuilder();
        qb.where(
                qb.and(SummaryDao.Properties.UserId.eq(userId),
                        SummaryDao.Properties.Type.eq(type),
                        SummaryDao.Properties.Year.eq(year))
        );
        qb.orderDesc(SummaryDao.Properties.Time);
        return qb.list();

    }

    /**
     * A single SQL delete that leaves greenDAO's cached entities attached. Once it runs, the month
     * has no summary, so the next insert for that month adds a new row.
     */
    @Override
    public void deleteRange(long userId, int type, int year, int month) {
        QueryBuilder<BloodPressureData> qb = getSummaryDao().queryBuilder();
        qb.where(
                qb.and(SummaryDao.Properties.UserId.eq(userId),
                        SummaryDao.Properties.Type.eq(type),
                        SummaryDao.Properties.Year.eq(year),
                        SummaryDao.Properties.Month.eq(month))
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }


    /**
     * The user id condition is always joined by AND, so the caller's conditions only narrow that
     * user's summaries.
     */
    @Override
    public List<BloodPressureData> queryWhere(long userId, WhereCondition cond, WhereCondition... condMore){
        QueryBuilder<BloodPressureData> qb = getSummaryDao().queryBuilder();
        qb.where(
                qb.and(SummaryDao.Properties.UserId.eq(userId), cond, condMore)
        );
        qb.orderDesc(SummaryDao.Properties.Time);
        return qb.list();
    }


    /**
     * Returns all of the user's summaries of that type, newest first, without any paging.
     */
    @Override
    public List<BloodPressureData> findPage(long userId, int type) {

        QueryBuilder<BloodPressureData> qb = getSummaryDao().queryBuilder();
        qb.where(
                qb.and(SummaryDao.Properties.UserId.eq(userId),
                        SummaryDao.Properties.Type.eq(type)
                        )
        );
        qb.orderDesc(SummaryDao.Properties.Time);
        return qb.list();

    }

    /**
     * The type and year only decide the window from getStartDate and getEndDate. Summaries are
     * filtered by user and inclusive Time bounds, not by Type.
     */
    @Override
    public List<BloodPressureData> findBetween(long userId, int type, int year) {

        Date startDate = getStartDate(type, year);
        Date endDate = getEndDate(type, year);

        QueryBuilder<BloodPressureData> qb = getSummaryDao().queryBuilder();

        qb.where(
                qb.and(SummaryDao.Properties.UserId.eq(userId),
                        SummaryDao.Properties.Time.ge(startDate),
                        SummaryDao.Properties.Time.le(endDate))
        );
        qb.orderDesc(SummaryDao.Properties.Time);
        return qb.list();
    }

    /**
     * unique returns null when no row matches and throws greenDAO's DaoException when more than
     * one does.
     */
    @Override
    public BloodPressureData findOne(long userId, int type, int year, int month) {
        QueryBuilder<BloodPressureData> qb = getSummaryDao().queryBuilder();
        qb.where(qb.and(
                SummaryDao.Properties.UserId.eq(userId),
                SummaryDao.Properties.Type.eq(type),
                SummaryDao.Properties.Year.eq(year),
                SummaryDao.Properties.Month.eq(month))
        );
        return qb.unique();
    }

    /**
     * Null data is ignored. For example, if a summary with id 7 is stored for the same type, year
     * and month, data takes id 7 and update overwrites that row; otherwise data is inserted as a
     * new row.
     */
    @Override
    public void insert(long userId, BloodPressureData data) {
        if (data == null) {
            return;
        }
        // replace the stored summary of the same type and month, or insert a new one
        BloodPressureData summary = findOne(userId, data.getType(), data.getYear(), data.getMonth());
        if (summary == null) {
            data.setUserId(userId);
            getSummaryDao().insert(data);
        } else {
            // Copying the stored id makes update rewrite the existing row with every field of
            // data, which keeps the one-summary-per-month rule.
            data.setId(summary.getId());
            update(userId, data);
        }
    }

    /**
     * Does nothing without data and an id. Its branch in insert always has an id, because insert
     * copies the id from findOne's result first.
     */
    @Override
    public void update(long userId, BloodPressureData data) {
        if (data != null && data.getId() != null) {
            data.setUserId(userId);
            getSummaryDao().update(data);
        }
    }

    /**
     * Looked up from BaseStore's session on every call.
     */
    public final SummaryDao getSummaryDao() {
        return getDaoSession().getSummaryDao();
    }
}
