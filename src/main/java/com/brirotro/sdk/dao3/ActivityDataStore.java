/*
 * Reads and writes ActivityData rows through greenDAO, each query and write tied to one owner id,
 * on the DAO of whatever session BaseStore supplies. Reads build an AND of equality tests on owner
 * and some of category, subtype, code, flags, level and index, several ordered newest Timestamp
 * first; two methods delete rows matching such tests. Writes go through updateEntity, which looks
 * up the row with the same seven-field key via loadSummary and then either inserts or hands off to
 * saveEntity. saveEntity only updates entities that already carry an id.
 */
package com.brirotro.sdk.dao3;

import com.brirotro.sdk.dao.EntityDao;
import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.entity.ActivityDataDao;
import com.brirotro.sdk.store.BaseStore;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Process-wide instance over the greenDAO ActivityData table. Creation in getInstance is
 * synchronized, but the field is public and not final.
 */
public class ActivityDataStore extends BaseStore implements EntityDao<ActivityData> {
    /**
     * Null until the first getInstance call.
     */
    public static ActivityDataStore instance;

    /**
     * Synchronized on the class, so two threads making the first call at once still create one
     * store.
     */
    public static synchronized ActivityDataStore getInstance() {
        if (instance == null)
            instance = new ActivityDataStore();

        return instance;
    }

    /**
     * Fetched from the session on every call rather than cached, so each query runs on the DAO of
     * the session BaseStore returns at that moment.
     */
    public final ActivityDataDao getDao() { return getDaoSession().getActivityDataDao(); }

    @Override
    public List<ActivityData> loadRange(long ownerId, final int category, final int subtype) {
        // Matches owner, category and subtype, whatever the code, flags, level or index, newest
        // Timestamp first.
        QueryBuilder<ActivityData> qb = getDao().queryBuilder();

        WhereCondition where = qb.and(ActivityDataDao.Properties.OwnerId.eq(ownerId),
                ActivityDataDao.Properties.Category.eq(category),
                ActivityDataDao.Properties.Subtype.eq(subtype));
        qb.where(where);
        qb.orderDesc(
                ActivityDataDao.Properties.Timestamp);

        return qb.list();
    }

    @Override
    public void deleteRange(long ownerId, final int category, final int subtype, final int code) {

        // Deletes all rows for owner, category, subtype and code, whatever their flags, level or
        // index; when nothing matches nothing is deleted and no error is raised.
        QueryBuilder<ActivityData> qb = getDao().queryBuilder();

        WhereCondition where = qb.and(ActivityDataDao.Properties.OwnerId.eq(ownerId),
                ActivityDataDao.Properties.Category.eq(category),
                ActivityDataDao.Properties.Subtype.eq(subtype),
                ActivityDataDao.Properties.Code.eq(code));
        qb.where(where);
        DeleteQuery<ActivityData> deleteQuery = qb.buildDelete();
        // Runs the SQL delete only; entities of those rows already loaded into the session's
        // identity scope stay cached and can still be returned by key loads afterwards.
        deleteQuery.executeDeleteWithoutDetachingEntities();
    }

    @Override
    public List<ActivityData> queryPage(long ownerId, int category, int subtype, int code) {
        // Same four-field match as deleteRange, with no ordering and no limit or offset, so every
        // matching row comes back in the order SQLite yields them.
        QueryBuilder<ActivityData> qb = getDao().queryBuilder();

        WhereCondition where = qb.and(ActivityDataDao.Properties.OwnerId.eq(ownerId),
                ActivityDataDao.Properties.Category.eq(category),
                ActivityDataDao.Properties.Subtype.eq(subtype),
                ActivityDataDao.Properties.Code.eq(code));
        qb.where(where);

        return qb.list();
    }

    @Override
    public List<ActivityData> queryWhere(long ownerId, WhereCondition cond, WhereCondition... condMore) {
        QueryBuilder<ActivityData> qb = getDao().queryBuilder();

        // condMore may be empty. Every condition is ANDed with the owner match.
        WhereCondition where = qb.and(ActivityDataDao.Properties.OwnerId.eq(ownerId), cond, condMore);
        qb.where(where);

        // No ordering is applied here, unlike loadRange and queryRecent.
        return qb.list();
    }

    @Override
    public List<ActivityData> queryRecent(long ownerId, int category) {
        // Every row of one category for the owner, newest first; no count limit is applied.
        QueryBuilder<ActivityData> qb = getDao().queryBuilder();

        WhereCondition where = qb.and(ActivityDataDao.Properties.OwnerId.eq(ownerId),
                ActivityDataDao.Properties.Category.eq(category));
        qb.where(where);
        qb.orderDesc(ActivityDataDao.Properties.Timestamp);

        return qb.list();
    }

    @Override
    public List<ActivityData> queryBetween(long ownerId, int start, int end) {

        // Both range bounds are inclusive because they use ge and le.
        Date startTime = getRangeStart(start, end);
        Date endTime = getRangeEnd(start, end);
        QueryBuilder<ActivityData> qb = getDao().queryBuilder();

        WhereCondition where = qb.and(ActivityDataDao.Properties.OwnerId.eq(ownerId),
                ActivityDataDao.Properties.Timestamp.ge(startTime),
                ActivityDataDao.Properties.Timestamp.le(endTime));
        qb.where(where);
        // Newest first, as in loadRange.
        qb.orderDesc(ActivityDataDao.Properties.Timestamp);

        return qb.list();
    }

    @Override
    public void replaceSummary(long ownerId, int category, int subtype, int code, int flags, int level, int index) {
        // Deletes every row matching all seven fields; nothing is written back in their place
        // here.
        QueryBuilder<ActivityData> qb = getDao().queryBuilder();
        WhereCondition where = qb.and(ActivityDataDao.Properties.OwnerId.eq(ownerId),
                ActivityDataDao.Properties.Category.eq(category),
                ActivityDataDao.Properties.Subtype.eq(subtype),
                ActivityDataDao.Properties.Code.eq(code),
                ActivityDataDao.Properties.Flags.eq(flags),
                ActivityDataDao.Properties.Level.eq(level),
                ActivityDataDao.Properties.Index.eq(index));
        qb.where(where);

        DeleteQuery<ActivityData> deleteQuery = qb.buildDelete();
        // As in deleteRange, cached entities of the removed rows are not detached.
        deleteQuery.executeDeleteWithoutDetachingEntities();
    }

    @Override
    public ActivityData loadSummary(long ownerId, int category, int subtype, int code, int flags, int level, int index) {
        // The seven fields act as the row key that updateEntity's upsert relies on.
        QueryBuilder<ActivityData> qb = getDao().queryBuilder();
        WhereCondition where = qb.and(ActivityDataDao.Properties.OwnerId.eq(ownerId),
                ActivityDataDao.Properties.Category.eq(category),
                ActivityDataDao.Properties.Subtype.eq(subtype),
                ActivityDataDao.Properties.Code.eq(code),
                ActivityDataDao.Properties.Flags.eq(flags),
                ActivityDataDao.Properties.Level.eq(level),
                ActivityDataDao.Properties.Index.eq(index));
        qb.where(where);

        // unique returns null when no row matches and throws when more than one does, so the
        // seven-field key must stay unique per owner for updateEntity to work.
        return qb.unique();
    }

    @Override
    public void updateEntity(long ownerId, ActivityData entity) {
        // A null entity is ignored without error.
        if (entity == null) return;
        // Upsert by the composite key: insert when no row exists, otherwise update the existing
        // row.
        ActivityData olddd = loadSummary(ownerId, entity.getCategory(), entity.getSubtype(), entity.getCode(), entity.getFlags(), entity.getLevel(), entity.getIndex());
        // On the insert path greenDAO writes the new row id back into entity, so a later
        // saveEntity on the same object updates instead of skipping.
        if (olddd == null) {
            entity.setOwnerId(ownerId);
            getDao().insert(entity);
        } else {
            // Reusing the stored id makes update overwrite that row instead of adding a duplicate.
            entity.setId(olddd.getId());
            saveEntity(ownerId, entity);
        }
    }

    @Override
    public void saveEntity(long ownerId, ActivityData entity) {
        // Entities without an id are skipped, so this method never inserts; new rows must go
        // through updateEntity.
        if (entity == null || entity.getId() == null) return;
        // ownerId overwrites whatever owner the entity carried.
        entity.setOwnerId(ownerId);
        // update writes every column of the entity to the row that has its id.
        getDao().update(entity);
    }
}
