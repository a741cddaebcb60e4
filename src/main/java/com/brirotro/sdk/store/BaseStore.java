package com.brirotro.sdk.store;

import com.brirotro.sdk.dao.DaoSession;
import com.brirotro.sdk.database.DaoManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Base of the per-table stores: reaches the shared session and turns a month or a range of
 * seconds into the inclusive date bounds that the stores query with.
 */
public class BaseStore {

    public DaoSession getDaoSession() {
        return DaoManager.getInstance().getDaoSession();
    }

    /** First instant of the month (month 1..12). */
    public Date getStartDate(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getTime();
    }

    /** Last instant of the month (month 1..12). */
    public Date getEndDate(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartDate(year, month));
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /** Start of a range given in seconds since the epoch. */
    public Date getRangeStart(int startSeconds, int endSeconds) {
        return new Date(startSeconds * 1000L);
    }

    /** End of a range given in seconds since the epoch. */
    public Date getRangeEnd(int startSeconds, int endSeconds) {
        return new Date(endSeconds * 1000L);
    }
}
