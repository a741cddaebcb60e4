/*
 * Holds one failure log record (an id, detail text and a time string) with public fields and
 * accessors; FailLogManager deletes records by matching this time string.
 */
package com.brirotro.sdk.faillog;

public class FailLogInfo {
    public Long logId;
    public String detail;
    public String time;

    public FailLogInfo(Long logId, String detail, String time) {
        this.logId = logId;
        this.detail = detail;
        this.time = time;
    }

    /**
     * Leaves all three fields null.
     */
    public FailLogInfo() {
    }

    @Override
    public String toString() {
        // Leaves out logId, so records that differ only in id print the same.
        return "FailLogInfo{" +
                "detail='" + detail + '\'' +
                ", time='" + time + '\'' +
                '}';
    }

    public String getDetail() {
        return this.detail;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Long getLogId() {
        return this.logId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return this.time;
    }
}
