/*
 * Adds a string identifier to the common Location fields. The identifier is set by the direct
 * constructor or read from a bundle, and toBundle extends the parent's bundle under the same key
 * so a bundle round trip keeps it.
 */
package com.ralvenex.myco.location;

import android.os.Bundle;

/**
 * Base class for the station based locations.
 */
public abstract class BaseStationLocation extends Location {

    private static final String EXTRA_ID = "com.ralvenex.myco.location.extra.ID";

    private final String mId;

    public BaseStationLocation(String id, long lastSeen, int sequenceNumber){
        super(lastSeen, sequenceNumber);
        mId = id;
    }

    public BaseStationLocation(Bundle bundle) {
        super(bundle);
        // Bundle.getString returns null when the key is absent.
        mId = bundle.getString(EXTRA_ID);
    }

    public String getId(){
        return mId;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putString(EXTRA_ID,mId);
        return bundle;
    }
}
