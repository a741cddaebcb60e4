/*
 * Single callback that receives each new non-null location.
 */
package com.brirotro.sdk.location2;

import android.location.Location;

import org.jetbrains.annotations.NotNull;

public interface  LocationObserver {

    void onLocationChanged(@NotNull Location location);
}
