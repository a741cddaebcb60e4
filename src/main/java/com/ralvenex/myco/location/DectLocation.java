/*
 * A beacon location with a numeric id. It reports the DECT location type, which Location.toBundle
 * writes so LocationList can pick this class when unpacking bundles.
 */
package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Dect Zone Location
 */
public class DectLocation extends LocationBeacon {

    public DectLocation(int locationId, long lastSeen, int sequenceNumber){
        super(locationId, lastSeen, sequenceNumber);
    }

    public DectLocation(@NonNull Bundle bundle) {
        super(bundle);
    }

    @Override
    public int getType(){
        return LocationType.DECT_LOCATION;
    }

    @NonNull
    public String toString() {
        // LocationBeacon.toString starts with a space and includes the parent's fields.
        return "DectLocation" +
                " ID=" + getLocationId() +
                super.toString();
    }
}
