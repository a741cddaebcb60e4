package com.brirotro.sdk.entity;

import java.util.Date;

/**
 * A stored item of one user, of a type, filed under its year and month, with its time. Base of the monthly tables.
 */
public abstract class MonthEntity {
    private Long id;
    private long userId;
    private int type;
    private int year;
    private int month;
    private Date time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
