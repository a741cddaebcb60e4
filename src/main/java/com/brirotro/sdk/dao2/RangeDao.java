/*
 * Declares keyed persistence for entities of type T that adds batch writes and several ways to
 * bound a query or deletion: an int start and end with a time base, a pair of Dates, or year,
 * month and day fields.
 */
package com.brirotro.sdk.dao2;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;

public interface RangeDao<T> {
    void insert(long key, T entity);

    void update(long key, T entity);

    List<T> findList(long key, int start, int end, int timeBase);

    List<T> findPage(long key, int sourceID);

    List<T> findRange(long key, int start, int limit);

    List<T> findBetween(long key, int startUfs, int endUfs);

    void deleteRange(long key, int start, int end, int timeBase);

    void deleteByDate(long key, Date start, Date end);

    List<T> findByDate(long key, Date start, Date end);

    void deleteByTime(long key, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);

    List<T> findByTime(long key, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);

    /**
     * Batch counterpart of update; insertAll likewise pairs with insert.
     */
    void updateAll(long key, List<T> resampleList);

    void insertAll(long key, List<T> resampleList);

    List<T> queryWhere(long key, WhereCondition cond, WhereCondition... condMore);
}
