/*
 * Abstract location source whose ObserverSet base holds LocationObserver listeners, while
 * subclasses bind an Activity, request one fix, and start or stop updates.
 */
package com.brirotro.sdk.location2;

import android.app.Activity;

import com.dorsaza.app.digistatgateway.common.ObserverSet;

import org.jetbrains.annotations.NotNull;

public abstract class LocationTracker extends ObserverSet<LocationObserver> {

    public abstract void attach(@NotNull final Activity activity);

    public abstract void requestLocation();

    public abstract void startUpdates();

    public abstract void stopUpdates();

}
