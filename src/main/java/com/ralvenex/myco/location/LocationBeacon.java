package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Base class for the the Ir/Wifi and Dect Location beacons.
 */
public abstract class LocationBeacon extends Location {

    private static final String EXTRA_LOCATION_ID =
            "com.ralvenex.myco.location.extra.LOCATION_ID";

    private static final String EXTRA_SPECIAL_LOCATION =
            "com.ralvenex.myco.location.extra.SPECIAL_LOCATION";

    private final int mLocationId;
    /**
     * The id constructor leaves this false until setIsSpecialLocation is called.
     */
    private boolean mIsSpecialLocation;

    /**
     * Constructor
     * @param locationId - location id
     * @param lastSeen - time the location was last seen
     * @param sequenceNumber - sequence/event number when the last seen occurred
     */
    public LocationBeacon(int locationId, long lastSeen, int sequenceNumber){
        super(lastSeen, sequenceNumber);
        mLocationId = locationId;
    }

    /**
     * Constructs a LocationBeacon object from a bundle.
     * @param bundle - the bundle to be unpacked.
     */
    public LocationBeacon(Bundle bundle) {
        super(bundle);
        // Missing keys read as id 0 and not special.
        mLocationId = bundle.getInt(EXTRA_LOCATION_ID);
        mIsSpecialLocation = bundle.getBoolean(EXTRA_SPECIAL_LOCATION);
    }

    public int getLocationId(){
        return mLocationId;
    }

    /**
     * Check if this location is a "special" location.
     * (see also {@link #mIsSpecialLocation})
     * @return true if this is a special location.
     */
    public boolean isSpecialLocation() {
        return mIsSpecialLocation;
    }

    /**
     * Set if this location is a "special" location.
     * (see also {@link #mIsSpecialLocation})
     * @param isSpecialLocation - true if this is a special location.
     * @return this LocationBeacon, for daisy-chaining
     */
    public LocationBeacon setIsSpecialLocation(boolean isSpecialLocation) {
        mIsSpecialLocation = isSpecialLocation;
        return this;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putInt(EXTRA_LOCATION_ID,mLocationId);
        bundle.putBoolean(EXTRA_SPECIAL_LOCATION, mIsSpecialLocation);
        return bundle;
    }

    @NonNull
    public String toString() {
        // Subclasses print their own prefix and id before calling this, so the output reads for
        // example "DectLocation ID=7 SpecialLocation=no SeqNr=3 Last=... Timestamp=...".
        StringBuilder sb = new StringBuilder();
        sb.append(" SpecialLocation=");
        sb.append(isSpecialLocation() ? "yes" : "no");

        sb.append(super.toString());
        return sb.toString();
    }
}
