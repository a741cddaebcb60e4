/*
 * Declares persistence operations for entities of type T, each scoped by a long key: single
 * writes, lookup and deletion, bounded list queries, and ad hoc greenDAO WhereCondition queries.
 */
package com.brirotro.sdk.dao2;

import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;

public interface DataDao<T> {
    void insert(long key, T entity);

    void update(long key, T entity);

    T findOne(long key, int reserved1, int reserved2, int reserved3);

    void deleteRange(long key, int reserved1, int reserved2, int reserved3);

    List<T> findPage(long key, int sourceID);

    List<T> findRange(long key, int duration, int reserved);

    List<T> findBetween(long key, int startUfs, int endUfs);

    List<T> queryWhere(long key, WhereCondition cond, WhereCondition... condMore);
}
