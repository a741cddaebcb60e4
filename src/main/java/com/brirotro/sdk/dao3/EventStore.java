/*
 * Stores and queries Event2 rows through greenDAO, and every read and delete is limited to one
 * user id. One store is created lazily, and it fetches its EventDao from the session that
 * BaseStore supplies. Reads filter by type, year, month or a time window and return rows newest
 * first. The day-based methods turn a year, month and day into a window and pass it to findByDate
 * or deleteByDate. Writes set the given user id on each entity before saving it.
 */
package com.brirotro.sdk.dao3;

import java.util.Date;
import java.util.List;

import com.brirotro.sdk.dao.EventAccess;
import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.entity.EventDao;
import com.brirotro.sdk.store.BaseStore;
import com.brirotro.sdk.timeout.TimeUtil;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class EventStore extends BaseStore implements EventAccess {

    /**
     * Set by the first getInstance call and reused by every later call.
     */
    public static EventStore instance;

    /**
     * Synchronized, so two threads making the first call at the same moment cannot each create
     * their own store.
     */
    public synchronized static EventStore getInstance() {
        if (instance == null) {
            instance = new EventStore();
        }
        return instance;
    }

    /**
     * Returns every row for the user and type in the given year, across all of its months, with
     * the newest Time first. If nothing matches, the list is empty.
     */
    @Override
    public List<Event2> findRange(long userId, int type, int year) {

        QueryBuilder<Event2> qb = getEventDao().queryBuilder();
        qb.where(
                qb.and(EventDao.Properties.UserId.eq(userId),
                        EventDao.Properties.Type.eq(type),
                        EventDao.Properties.Year.eq(year))
        );
        qb.orderDesc(EventDao.Properties.Time);
        return qb.list();

    }

    /**
     * Deletes in one SQL statement without loading the rows. Entities already held in greenDAO's
     * identity scope are not detached, so cached copies of the deleted rows are not cleared.
     */
    @Override
    public void deleteRange(long userId, int type, int year, int month) {
        QueryBuilder<Event2> qb = getEventDao().queryBuilder();
        qb.where(
                qb.and(EventDao.Properties.UserId.eq(userId),
                        EventDao.Properties.Type.eq(type),
                        EventDao.Properties.Year.eq(year),
                        EventDao.Properties.Month.eq(month))
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Uses the same filter as deleteRange, so it lists exactly the rows that deleteRange would
     * remove for the same arguments, newest first.
     */
    @Override
    public List<Event2> findList(long userId, int type, int year, int month) {

        QueryBuilder<Event2> qb = getEventDao().queryBuilder();
        qb.where(
                qb.and(EventDao.Properties.UserId.eq(userId),
                        EventDao.Properties.Type.eq(type),
                        EventDao.Properties.Year.eq(year),
                        EventDao.Properties.Month.eq(month))
        );
        qb.orderDesc(EventDao.Properties.Time);
        return qb.list();
    }

    /**
     * The user id condition is always joined by AND to the caller's conditions, so extra
     * conditions can narrow the result but cannot reach other users' rows. cond is required, and
     * condMore may be empty.
     */
    @Override
    public List<Event2> queryWhere(long userId, WhereCondition cond, WhereCondition... condMore){
        QueryBuilder<Event2> qb = getEventDao().queryBuilder();
        qb.where(
                qb.and(EventDao.Properties.UserId.eq(userId), cond, condMore)
        );
        qb.orderDesc(EventDao.Properties.Time);
        return qb.list();
    }

    /**
     * Returns every row for the user and type, newest first; no limit or offset is applied.
     */
    @Override
    public List<Event2> findPage(long userId, int type) {

        QueryBuilder<Event2> qb = getEventDao().queryBuilder();
        qb.where(
                qb.and(EventDao.Properties.UserId.eq(userId),
                        EventDao.Properties.Type.eq(type)
                        )
        );
        qb.orderDesc(EventDao.Properties.Time);
        return qb.list();

    }

    /**
     * The type only shapes the window that BaseStore's getStartDate and getEndDate return. Rows
     * are filtered by user and Time, not by the Type column. Both bounds are inclusive, so a row
     * whose Time equals endDate is returned.
     */
    @Override
    public List<Event2> findBetween(long userId, int type, int year) {

        Date startDate = getStartDate(type, year);
        Date endDate = getEndDate(type, year);

        QueryBuilder<Event2> qb = getEventDao().queryBuilder();

        qb.where(
                qb.and(EventDao.Properties.UserId.eq(userId),
                        EventDao.Properties.Time.ge(startDate),
                        EventDao.Properties.Time.le(endDate))
        );
        qb.orderDesc(EventDao.Properties.Time);
        return qb.list();
    }


    /**
     * Gets the start and end of the given day from TimeUtil and hands that window to deleteByDate.
     */
    @Override
    public void deleteByTime(long userId, int year, int month, int day, int hour, int minute, int second) {
        deleteByDate(userId, TimeUtil.getStartOfDay(year, month, day), TimeUtil.getEndOfDay(year, month, day));
    }

    /**
     * Uses the same day window as deleteByTime, so it returns exactly the rows that call would
     * delete.
     */
    @Override
    public List<Event2> findByTime(long userId, int year, int month, int day, int hour, int minute, int second) {
        return findByDate(userId, TimeUtil.getStartOfDay(year, month, day), TimeUtil.getEndOfDay(year, month, day));
    }

    /**
     * Both ends are inclusive, as in findByDate, so the two methods act on the same rows for the
     * same window. Deleted rows are not detached from the identity scope.
     */
    @Override
    public void deleteByDate(long userId, Date start, Date end) {
        QueryBuilder<Event2> qb = getEventDao().queryBuilder();
        qb.where(
                qb.and(EventDao.Properties.UserId.eq(userId),
                        EventDao.Properties.Time.ge(start),
                        EventDao.Properties.Time.le(end))
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * A null or empty list does nothing. Each item gets the userId before insertInTx writes the
     * whole list in a single transaction.
     */
    @Override
    public void insertAll(long userId, List<Event2> list) {
        if (list != null && list.size() > 0) {
            for (Event2 item : list) {
                item.setUserId(userId);
            }
            getEventDao().insertInTx(list);
        }
    }

    /**
     * The id check runs inside the same loop that sets the userId. If a later item has no id, the
     * earlier items keep the new userId in memory even though nothing is written.
     */
    @Override
    public void updateAll(long userId, List<Event2> list) {
        if (list != null && list.size() > 0) {
            for (Event2 item : list) {
                // nothing is updated if any item has not been stored yet
                if(item.getId() == null){
                    return;
                }
                item.setUserId(userId);
            }
            // Reached only when every item has an id, and all the updates share one transaction.
            getEventDao().updateInTx(list);
        }
    }


    /**
     * Returns the user's rows where start <= Time <= end, newest first.
     */
    @Override
    public List<Event2> findByDate(long userId, Date start, Date end) {
        QueryBuilder<Event2> qb = getEventDao().queryBuilder();
        qb.where(
                qb.and(EventDao.Properties.UserId.eq(userId),
                        EventDao.Properties.Time.ge(start),
                        EventDao.Properties.Time.le(end))
        );
        qb.orderDesc(EventDao.Properties.Time);
        return qb.list();
    }

    /**
     * A null item is ignored; otherwise the item gets the userId and is inserted as a new row.
     */
    @Override
    public void insert(long userId, Event2 item) {
        if (item != null) {
            item.setUserId(userId);
            getEventDao().insert(item);
        }
    }

    /**
     * Null items and items without an id are skipped without any signal, so this method never
     * inserts a row.
     */
    @Override
    public void update(long userId, Event2 item) {
        if (item != null && item.getId() != null) {
            item.setUserId(userId);
            getEventDao().update(item);
        }
    }

    /**
     * Looked up from BaseStore's session on each call instead of being kept in a field.
     */
    public final EventDao getEventDao() {
        return getDaoSession().getEventDao();
    }
}
