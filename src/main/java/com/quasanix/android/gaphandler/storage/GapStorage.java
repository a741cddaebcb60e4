package com.quasanix.android.gaphandler.storage;

import androidx.annotation.NonNull;

import com.quasanix.android.gaphandler.models.Gap;

import java.util.List;

/**
 * It is a module of library for storing gaps by deviceId.
 * Implementation of each concrete storage is a developer's responsibility
 * with goal to choose the way they storage gaps on the device.
 */

public abstract class GapStorage extends Storage {

    public GapStorage(String deviceId) {
        super(deviceId);
    }

    /**
     * GapResolver adds gaps under an id it has just removed, and split gaps under random ids.
     */
    public abstract void addGap(@NonNull Gap g);

    public abstract void removeGap(@NonNull int gapId);

    public abstract int size();

    public abstract void updateGap(int gapId, @NonNull Gap g);

    /**
     * GapResolver sorts the returned list in place, so it must be mutable.
     */
    public abstract List<Gap> getAllGaps();

    public abstract List<Gap> getAllGapsByType(int streamType);
}
