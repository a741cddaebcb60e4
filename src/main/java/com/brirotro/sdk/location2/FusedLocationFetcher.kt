/*
 * Obtains positions from the Play Services fused location provider and passes each non-null fix to
 * every observer from observers(). requestLocation() reads the cached last fix once.
 * startUpdates() does that, then registers locationCallback for periodic fixes on the main looper,
 * and stopUpdates() removes that same callback. attach() separately checks the device location
 * settings against locationRequest and, when a resolution is offered, launches it from the given
 * activity.
 */
package com.brirotro.sdk.location2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.Location
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.Task
import com.dorsaza.app.digistatgateway.DigistatGateway
import com.dorsaza.app.digistatgateway.common.ObserverSet
import com.brirotro.sdk.log.Logs

internal class FusedLocationFetcher(ctx: Context) : LocationTracker() {
  companion object {
    val TAG = FusedLocationFetcher::class.java.simpleName
  }

  val context = ctx
  private val fusedClient: FusedLocationProviderClient =
      LocationServices.getFusedLocationProviderClient(ctx)

  /**
   * Fixes are requested every 600000 ms (10 min) and accepted at most every 300000 ms (5 min), at
   * balanced power accuracy. A displacement of 0 sends fixes however little the device moved.
   */
  val locationRequest = LocationRequest.create().apply {
    interval = 10 * 60 * 1000L
    fastestInterval = 5 * 60 * 1000L
    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    smallestDisplacement = 0F
  }

  /**
   * This same callback object must reach removeLocationUpdates in stopUpdates(), which is why it is
   * held in a field.
   */
  val locationCallback = object : LocationCallback() {
    // Only logs the change, at warn level when location is unavailable; observers are not told.
    override fun onLocationAvailability(la: LocationAvailability) {
      if (la.isLocationAvailable)
        Logs.info(TAG, "onLocationAvailability: available: " + la.isLocationAvailable)
      else Logs.warn(TAG, "onLocationAvailability: available: " + la.isLocationAvailable)
    }

    // A result can batch several fixes. Each goes to every observer in list order, and an
    // exception from one observer is logged so the others still receive the fix.
    override fun onLocationResult(locationResult: LocationResult) {
      val locations: MutableList<Location> = locationResult.locations
      locations.forEach { location ->
        if (location != null) observers().forEach {
          try {
            it.onLocationChanged(location)
          } catch (e: Exception) {
            Logs.error(ObserverSet.TAG, e, "error while dispatching event")
          }
        }
      }
    }
  }

  @SuppressLint("MissingPermission")
  override fun requestLocation() {
    try {
      // lastLocation completes with null when no fix is cached, and notifyObservers drops that
      // case, so a call may reach no observer.
      fusedClient.lastLocation.addOnSuccessListener { location: Location? ->
        notifyObservers(location)
      }
    } catch (e: SecurityException) {
      Logs.error(LocationManagerFetcher.TAG, e,
          "PlayServicesPositionFetcher::last cannot request location: missing permission")
    } catch (e: Exception) {
      Logs.error(TAG, e, "PlayServicesPositionFetcher::last cannot request location")
    }
  }

  private fun notifyObservers(location: Location?) {
    location?.run {
      observers().forEach {
        try {
          it.onLocationChanged(this)
        } catch (e: Exception) {
          Logs.error(ObserverSet.TAG, e, "error while dispatching event")
        }
      }
    }
  }

  @SuppressLint("MissingPermission")
  override fun startUpdates() {
    // The cached fix is delivered first, so observers have a position before the first periodic
    // update arrives. Periodic updates are then registered and stay active until stopUpdates().
    requestLocation()
    try {
      // Fixes arrive on the main thread through locationCallback; the success and failure
      // listeners only log the registration outcome.
      fusedClient.requestLocationUpdates(locationRequest, locationCallback,
              Looper.getMainLooper())
          .addOnSuccessListener { Logs.info(TAG, "requestLocationUpdates: success") }
          .addOnFailureListener { Logs.error(TAG, "requestLocationUpdates: failure") }
    } catch (e: SecurityException) {
      Logs.error(LocationManagerFetcher.TAG, e,
          "PlayServicesPositionFetcher::request cannot request location: missing permission")
    } catch (e: Exception) {
      Logs.error(TAG, e, "PlayServicesPositionFetcher::request cannot request location")
    }
  }

  override fun stopUpdates() {
    // Removes only the periodic updates tied to locationCallback. A lastLocation read still in
    // flight notifies observers when it completes.
    fusedClient.removeLocationUpdates(locationCallback)
  }

  override fun attach(activity: Activity) {
    val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
    builder.setAlwaysShow(true)
    LocationServices.getSettingsClient(context)
        .checkLocationSettings(builder.build())
        .addOnCompleteListener { task -> checkSettingsResult(activity, task) }
  }

  private fun checkSettingsResult(activity: Activity, task: Task<LocationSettingsResponse>) {
    try {
      // Throws the task's failure as ApiException when settings fall short; returning normally
      // means they already satisfy locationRequest.
      task.getResult(ApiException::class.java)
      Logs.info(TAG, "PlayServicesPositionFetcher.test:: ok")
    } catch (e: ApiException) {
      // Only RESOLUTION_REQUIRED is acted on: the system dialog opens, and the user's answer
      // returns to the activity under DigistatGateway.RESOLVE_FAILURE_CODE. Other status codes and
      // launch failures end silently.
      when (e.statusCode) {
        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
          val resolvable = e as ResolvableApiException
          resolvable.startResolutionForResult(activity, DigistatGateway.RESOLVE_FAILURE_CODE)
        } catch (e: IntentSender.SendIntentException) {
          // Ignore the error.
        } catch (e: ClassCastException) {
          // Ignore.
        }
      }
    }
  }
}
