/*
 * Immutable record of a missing range of counters in one stream, with an id, start, end and retry
 * count. equals and hashCode cover id, type, start and end but not the retry count, so a gap and
 * its updateGap copy with the same end compare equal. updateGap returns a copy with a new end and
 * the retry count raised by one.
 */
package com.quasanix.android.gaphandler.models;

public class Gap {

    private final int gapId;
    private final int gapType;
    private final long gapStart;
    private final long gapEnd;
    private final int retryCount;

    public Gap(int gapId, int gapType, long startPosition, long endPosition, int retryCount) {
        this.gapId = gapId;
        this.gapType = gapType;
        this.gapStart = startPosition;
        this.gapEnd = endPosition;
        this.retryCount = retryCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Gap gap = (Gap) o;

        if (getGapId() != gap.getGapId()) return false;
        if (getGapType() != gap.getGapType()) return false;
        if (getGapStart() != gap.getGapStart()) return false;
        return getGapEnd() == gap.getGapEnd();

    }

    public long getGapEnd() {
        return gapEnd;
    }

    public int getGapId() {
        return gapId;
    }

    public long getGapStart() {
        return gapStart;
    }

    public int getGapType() {
        return gapType;
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public int hashCode() {
        int result = getGapId();
        result = 31 * result + getGapType();
        result = 31 * result + (int) (getGapStart() ^ (getGapStart() >>> 32));
        result = 31 * result + (int) (getGapEnd() ^ (getGapEnd() >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Gap{" +
                "gapId=" + gapId +
                ", gapType=" + gapType +
                ", gapStart=" + gapStart +
                ", gapEnd=" + gapEnd +
                '}';
    }

    public Gap updateGap(long newEndPosition){
        return new Gap(gapId, gapType, gapStart, newEndPosition, retryCount + 1);
    }
}
