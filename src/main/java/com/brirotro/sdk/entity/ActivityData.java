/*
 * Holds one row of the ACTIVITY_DATA table. ActivityDataDao fills an instance column by column
 * from a cursor and binds its getters back into insert and update statements, so each field maps
 * onto one of the table's nine columns.
 */
package com.brirotro.sdk.entity;

import java.util.Date;

/**
 * One stored activity entry of an owner, keyed by category, subtype, code, flags, level and index.
 */
public class ActivityData {
    /**
     * Null until the row is inserted. The DAO leaves the key unbound so the table's AUTOINCREMENT
     * assigns it, and updateKeyAfterInsert then writes the row id back here.
     */
    private Long id;
    private long ownerId;
    private int category;
    private int subtype;
    private int code;
    private int flags;
    private int level;
    private int index;
    /**
     * The one nullable value besides the key; it is stored as an INTEGER column of epoch
     * milliseconds, or NULL.
     */
    private Date timestamp;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
