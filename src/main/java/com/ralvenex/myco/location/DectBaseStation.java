/*
 * A base station location whose identifier arrives as pari. It reports the DECT base station type,
 * which Location.toBundle stores so LocationList can rebuild this class from a bundle.
 */
package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Dect Base Station
 */
public class DectBaseStation extends BaseStationLocation {

    public DectBaseStation(String pari, long lastSeen, int sequenceNumber) {
        super(pari, lastSeen, sequenceNumber);
    }

    public DectBaseStation(@NonNull Bundle bundle) {
        super(bundle);
    }

    @Override
    public int getType(){
        return LocationType.DECT_BASE_STATION;
    }

    @NonNull
    public String toString() {
        // Location.toString output starts with a space, so it is appended directly.
        return "DectBaseStation" +
                " PARI=" + getId() +
                super.toString();
    }

}
