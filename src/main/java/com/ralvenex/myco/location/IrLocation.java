/*
 * Extends a numeric-id beacon with a zone update time and a lost flag, both carried through the
 * bundle round trip. A zone update time of 0 means the location is not a zone. While the lost flag
 * is set, getZoneUpdateTime reports 0, but isZoneLocation still reads the stored time. toString
 * uses both, so its output depends on the two values together.
 */
package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Locale;

/**
 * IR/WiFi location
 */
public class IrLocation extends LocationBeacon {

    @VisibleForTesting
    static final String EXTRA_ZONE_LOCATION = "com.ralvenex.myco.location.extra.ZONE_LOCATION";

    @VisibleForTesting
    static final String EXTRA_IS_LOST = "com.ralvenex.myco.location.extra.IS_LOST";

    /** Value for {@link #mZoneUpdateTimeMinutes} if this is not a zone location */
    private static final int NO_ZONE_LOCATION = 0;

    /** Update time in minutes for zone locations */
    private int mZoneUpdateTimeMinutes;

    private boolean mIsLost;

    public IrLocation(@NonNull Bundle bundle) {
        super(bundle);
        // Missing keys fall back to no zone and not lost, so bundles without these keys still
        // unpack.
        mZoneUpdateTimeMinutes = bundle.getInt(EXTRA_ZONE_LOCATION, NO_ZONE_LOCATION);
        mIsLost = bundle.getBoolean(EXTRA_IS_LOST, false);
    }

    public IrLocation(int locationId, long lastSeen, int sequenceNumber) {
        super(locationId, lastSeen, sequenceNumber);
        mIsLost = false;
        mZoneUpdateTimeMinutes = NO_ZONE_LOCATION;
    }

    public int getType() {
        return LocationType.IR_LOCATION;
    }

    public int getZoneUpdateTime() {
        if (mIsLost) {
            return NO_ZONE_LOCATION;
        }
        // A set lost flag hides the stored time without clearing it, so clearing the flag brings
        // the time back.
        return mZoneUpdateTimeMinutes;
    }

    public boolean isLost() {
        return mIsLost;
    }

    public boolean isZoneLocation() {
        return mZoneUpdateTimeMinutes > NO_ZONE_LOCATION;
    }

    public void setIsLost(boolean isLost) {
        mIsLost = isLost;
    }

    public void setZoneLocation(@IntRange(from = 1, to = 60) int zoneUpdateTimeMinutes) {
        mZoneUpdateTimeMinutes = zoneUpdateTimeMinutes;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        // The raw field is stored, not getZoneUpdateTime, so a lost zone location keeps its time
        // after unpacking.
        bundle.putInt(EXTRA_ZONE_LOCATION, mZoneUpdateTimeMinutes);
        bundle.putBoolean(EXTRA_IS_LOST, mIsLost);
        return bundle;
    }

    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IrLocation");
        sb.append(" ID=");
        // Four hex digits, zero padded, for example an id of 26 gives 0x001A.
        sb.append(String.format(Locale.US, "0x%04X", getLocationId()));
        sb.append(" Zone=");
        sb.append(isZoneLocation() ? "yes" : "no");
        if (isZoneLocation()) {
            sb.append(" Timeout=");
            // For a zone time of 5 with lost set, this prints Timeout=0.
            sb.append(getZoneUpdateTime());
        }
        sb.append(" Lost=");
        sb.append(mIsLost ? "yes" : "no");
        sb.append(super.toString());
        return sb.toString();
    }
}
