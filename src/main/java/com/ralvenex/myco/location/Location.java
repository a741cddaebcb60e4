package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * A Location i.e. an identification of a position point in a space or at some boundary.
 *
 * This could be an Ir , Wifi or Dect location. In addition there are also Dect and WiFi base
 * station locations.
 *
 * This class is a base class for all supported location types.
 */
public abstract class Location {

    /**
     * These key strings form the bundle format read on the other side, so they can only change on
     * both sides together.
     */
    private static final String EXTRA_LAST_SEEEN_TIME =
            "com.ralvenex.myco.location.extra.LAST_SEEN_TIME";

    private static final String EXTRA_LOCATION_TYPE =
            "com.ralvenex.myco.location.extra.LOCATION_TYPE";

    private static final String EXTRA_SEQUENCE_NUMBER =
            "com.ralvenex.myco.location.extra.SEQUENCE_NUMBER";

    private static final String EXTRA_TIMESTAMP =
            "com.ralvenex.myco.location.extra.TIMESTAMP";

    /**
     * Definition of location types
     *
     * Note that these will be used by {@link #getType()}, {@link #getType(Bundle)}, and externally
     * by API users so they must not be changed.
     */
    @IntDef({  LocationType.IR_LOCATION
              ,LocationType.DECT_LOCATION
              ,LocationType.WIFI_ACCESS_POINT
              ,LocationType.DECT_BASE_STATION
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationType {
        int IR_LOCATION = 1;
        int DECT_LOCATION = 2;
        int WIFI_ACCESS_POINT = 3;
        int DECT_BASE_STATION = 4;
    }

    /**
     * Time of noticing this location.
     */
    private long mLastSeen;

    /**
     * Periodically incremented sequence number, can be used to detect if
     * a location event was missed.
     */
    private final int mSequenceNumber;

    /**
     * Timestamp of when the locations was stored (received) in the location manager.
     */
    private Date mTimestamp;

    /**
     * Create a Location with status information.
     * timestamp will be set to the current time
     * @param lastSeen last time the location was seen
     * @param sequenceNumber the sequence number of the location event
     */
    public Location(long lastSeen, int sequenceNumber){
        mLastSeen = lastSeen;
        // New locations get the local time as their timestamp; the bundle constructor keeps the
        // sender's timestamp instead.
        mTimestamp = new Date();
        mSequenceNumber = sequenceNumber;
    }

    /**
     * Get the type of a location stored in a bundle.
     * @param bundle - The bundle where a Location is stored.
     * @return The type of the location stored in the bundle.
     */
    public static @LocationType int getType(@NonNull Bundle bundle) {
        // Returns 0 when the key is missing, and 0 matches no LocationType.
        return bundle.getInt(EXTRA_LOCATION_TYPE);
    }

    /**
     * Constructs a Location object from a bundle.
     * @param bundle - the bundle to be unpacked.
     */
    public Location(Bundle bundle) {
        // Missing keys give lastSeen Long.MAX_VALUE, timestamp epoch 0 and sequence number 0.
        mLastSeen = bundle.getLong(EXTRA_LAST_SEEEN_TIME, Long.MAX_VALUE);
        mTimestamp = new Date(bundle.getLong(EXTRA_TIMESTAMP, 0));
        mSequenceNumber = bundle.getInt(EXTRA_SEQUENCE_NUMBER, 0);
    }

    /**
     * Get the time this Location was last seen.
     * @return the last seen time
     */
    public long getLastSeenTime() {
        return mLastSeen;
    }

    /**
     * Get the sequence number from loc msg
     * @return loc msg sequence number
     */
    public int getSequenceNumber() { return mSequenceNumber; }

    /**
     * Get timestamp of when the locations was stored (received) in the location manager.
     * @return A java date object.
     */
    public Date getTimestamp() { return mTimestamp; }

    /**
     * Get the type of this Location.
     * @return The type of this Location.
     */
    public abstract @LocationType int getType();

    /**
     * Set the time this location was last seen.
     * @param lastSeen - the time
     */
    public void setLastSeenTime(long lastSeen) {
        mLastSeen = lastSeen;
    }

    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Convert a Location instance to a Bundle.
     * @return a Bundle containing this object.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The type comes from the subclass's getType, so a reader can pick the class before
        // unpacking. Subclasses add their own keys to this same flat bundle, so no two keys in the
        // hierarchy may be equal.
        bundle.putInt(EXTRA_LOCATION_TYPE,getType());
        bundle.putLong(EXTRA_LAST_SEEEN_TIME,mLastSeen);
        // Stored as milliseconds since the epoch; the bundle constructor turns it back into a
        // Date.
        bundle.putLong(EXTRA_TIMESTAMP,mTimestamp.getTime());
        bundle.putInt(EXTRA_SEQUENCE_NUMBER, mSequenceNumber);
        return bundle;
    }

    @NonNull
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(" SeqNr=");
        sb.append(mSequenceNumber);
        sb.append(" Last=");
        sb.append(mLastSeen);
        sb.append(" Timestamp=");
        sb.append(mTimestamp.getTime());
        return sb.toString();
    }

}
