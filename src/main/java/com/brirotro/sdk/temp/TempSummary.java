/*
 * Holds a single record count, set to zero at construction, with a toString that shows it.
 */
package com.brirotro.sdk.temp;

import com.brirotro.sdk.bluetooth3.BaseRecord;

public class TempSummary extends BaseRecord {
    public int count;

    public TempSummary() {
        this.count = 0;
    }

    @Override
    public String toString() {
        return "AHTempSummary{" +
                ", count=" + count +
                '}';
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
