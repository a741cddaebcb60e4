/*
 * Per-user storage contract for entities of type T. Every method takes a userId first, then picks
 * rows by type code, a start or start/end range, a count, date-time parts or greenDAO
 * WhereConditions.
 */
package com.brirotro.sdk.dao;

import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;

public interface EntityDao<T> {
    void updateEntity(long userId, T entity);

    void saveEntity(long userId, T entity);

    List<T> loadRange(long userId, int type, int start);

    /**
     * At least one condition is required; any further ones go in the varargs.
     */
    List<T> queryWhere(long userId, WhereCondition cond, WhereCondition... condMore);

    List<T> queryRecent(long userId, int count);

    List<T> queryBetween(long userId, int start, int end);

    void deleteRange(long userId, int type, int start, int end);

    T loadSummary(long userId, int type, int year, int month, int day, int hour, int minute);

    void replaceSummary(long userId, int type, int year, int month, int day, int hour, int minute);

    List<T> queryPage(long userId, int type, int start, int end);
}
