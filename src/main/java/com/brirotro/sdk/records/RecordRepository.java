package com.brirotro.sdk.records;

import com.brirotro.sdk.dao.DaoSession;
import com.brirotro.sdk.database.DaoManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * The records that tasks read (RecordInfo) and their files (RecordItem), stored per bound watch:
 * every query keeps to the rows of DaoManager's active bind id, newest first.
 */
public class RecordRepository {

    private static <T> QueryBuilder<T> rows(Class<T> type, WhereCondition... conditions) {
        DaoSession session = DaoManager.getInstance().getDaoSession();
        // The columns of a RecordEntityDao: id, userId, type, range, index, date.
        Property[] columns = session.getDao(type).getProperties();
        QueryBuilder<T> qb = session.queryBuilder(type);
        qb.where(columns[1].eq(DaoManager.getInstance().getActiveBindId()), conditions);
        return qb.orderDesc(columns[5]);
    }

    private static WhereCondition[] join(WhereCondition cond, WhereCondition... more) {
        WhereCondition[] all = new WhereCondition[more.length + 1];
        all[0] = cond;
        System.arraycopy(more, 0, all, 1, more.length);
        return all;
    }

    public static List<RecordInfo> findAllInfos() {
        return rows(RecordInfo.class).list();
    }

    public static List<RecordInfo> findInfos(WhereCondition cond, WhereCondition... more) {
        return rows(RecordInfo.class, join(cond, more)).list();
    }

    /** The newest record of that day (month 1..12), or null. */
    public static RecordInfo findInfo(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        Date start = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        List<RecordInfo> list = rows(RecordInfo.class, RecordInfoDao.Properties.Date.ge(start),
                RecordInfoDao.Properties.Date.lt(calendar.getTime())).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Records dated from start to end, both in seconds since the epoch and inclusive. */
    public static List<RecordInfo> findInfosInRange(int start, int end) {
        return rows(RecordInfo.class, RecordInfoDao.Properties.Date.between(new Date(start * 1000L),
                new Date(end * 1000L))).list();
    }

    public static List<RecordInfo> findInfosById(int id) {
        return rows(RecordInfo.class, RecordInfoDao.Properties.Id.eq(id)).list();
    }

    /** Page index (from 0) of size records. */
    public static List<RecordInfo> findInfosPage(int index, int size) {
        return rows(RecordInfo.class).offset(index * size).limit(size).list();
    }

    public static List<RecordInfo> findInfosByIndex(int index) {
        return rows(RecordInfo.class, RecordInfoDao.Properties.Index.eq(index)).list();
    }

    public static List<RecordItem> findItems(WhereCondition cond, WhereCondition... more) {
        return rows(RecordItem.class, join(cond, more)).list();
    }

    public static List<RecordItem> findItemsById(long id) {
        return rows(RecordItem.class, RecordItemDao.Properties.Id.eq(id)).list();
    }
}
