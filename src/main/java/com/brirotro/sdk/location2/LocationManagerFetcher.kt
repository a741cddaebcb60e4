/*
 * Obtains positions from the platform LocationManager, choosing the provider through criteria, and
 * forwards each fix to every observer from observers(). requestLocation() registers a single
 * update and startUpdates() a periodic one, both delivered on the main looper. Permission and
 * other failures are logged, not thrown.
 */
package com.brirotro.sdk.location2

import android.app.Activity
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.dorsaza.app.digistatgateway.common.ObserverSet
import com.brirotro.sdk.log.Logs

/**
 * Tracker backed by the platform LocationManager. It is its own listener, so stopUpdates() removes
 * both the single and the periodic requests registered here.
 */
internal class LocationManagerFetcher(ctx: Context) : LocationTracker(), LocationListener {
  companion object {
    val TAG = LocationManagerFetcher::class.java.simpleName
  }

  private val locationManager: LocationManager =
      ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  /**
   * Lets LocationManager pick the provider that best matches low power use with fine accuracy, for
   * both the single and the periodic requests.
   */
  private val criteria = Criteria().apply {
    powerRequirement = Criteria.POWER_LOW
    accuracy = Criteria.ACCURACY_FINE
  }

  override fun requestLocation() {
    try {
      locationManager.requestSingleUpdate(criteria, this, Looper.getMainLooper())
    } catch (e: SecurityException) {
      Logs.error(TAG, e, "cannot request location: LocationManager: missing permission")
    } catch (e: Exception) {
      Logs.error(TAG, e, "cannot request location: LocationManager")
    }
  }

  override fun startUpdates() {
    try {
      val period = 10 * 60 * 1000L
      // Minimum time is 600000 ms (10 min) and minimum distance is 0, so updates are paced by time
      // alone.
      locationManager.requestLocationUpdates(period, 0F, criteria, this, Looper.getMainLooper())
    } catch (e: SecurityException) {
      Logs.error(TAG, e, "cannot request location: LocationManager: missing permission")
    } catch (e: Exception) {
      Logs.warn(TAG, e, "cannot request location: LocationManager")
    }
  }

  override fun stopUpdates() = locationManager.removeUpdates(this)
  override fun attach(activity: Activity) = Unit

  /**
   * Each observer gets the fix. An exception from one is logged so the remaining observers are
   * still called.
   */
  override fun onLocationChanged(location: Location) = observers().forEach {
    try {
      it.onLocationChanged(location)
    } catch (e: Exception) {
      Logs.error(ObserverSet.TAG, e, "error while dispatching event")
    }
  }

  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
}
