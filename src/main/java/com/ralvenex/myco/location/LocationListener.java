package com.ralvenex.myco.location;

import androidx.annotation.NonNull;

/**
 * Receives the handset's current indoor locations.
 */
public interface LocationListener {

    void onLocationsUpdate(@NonNull LocationList locations);
}
