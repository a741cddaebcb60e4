package com.quasanix.android.gaphandler.storage;

import android.util.SparseLongArray;

import androidx.annotation.NonNull;

import com.quasanix.android.gaphandler.models.LastCounter;

/**
 * It is a module of library for storing counter values by deviceId.
 * Implementation of each concrete storage is a developer's responsibility
 * with goal to choose the way they storage counters on the device.
 */

public abstract class LastCounterStorage extends Storage {
    public LastCounterStorage(String deviceId) {
        super(deviceId);
    }

    /**
     * A counter is passed with its stream type inside LastCounter.
     */
    public abstract void saveLastCounter(@NonNull LastCounter counterValue);

    /**
     * SparseLongArray maps int keys to long values without boxing.
     */
    public abstract SparseLongArray getAllLastCounters();

    public abstract void addAllLastCounters(SparseLongArray sparseCounters);

    public abstract LastCounter getLastCounter(int streamType);
}
