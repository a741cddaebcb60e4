/*
 * Turns position tracking on and off from the boolean preference "LocationTracker" and the app's
 * background state. It drives a fetcher picked once at construction: the fused provider when Play
 * Services is available, otherwise LocationManager. start() applies the stored value and then
 * listens for changes; release() stops listening and stops any running updates. The atomic active
 * flag makes updates register at most once and be removed only when registered.
 */
package com.brirotro.sdk.location2

import android.app.Activity
import android.content.Context
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.app.BluApp
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.prefs.ValueListener
import com.brirotro.sdk.util5.DeviceUtils
import java.util.concurrent.atomic.AtomicBoolean

internal class PositionManager(ctx: Context) : ManagerLifecycle, ValueListener {
  companion object {
    val TAG = PositionManager::class.java.simpleName
  }

  var tracking = false
  private var inBackground = false

  val context = ctx
  val preferences = PreferenceStore(ctx)
  var fetcher: LocationTracker =
      if (DeviceUtils.isPlayServicesAvailable(ctx))
        FusedLocationFetcher(ctx)
      else LocationManagerFetcher(ctx)
  private val active = AtomicBoolean(false)

  override fun start() {
    // Defaults to false when unset. With tracking on but the app in the foreground,
    // startTrackingInBackground() registers nothing, so updates wait for
    // startTrackingIfForeground().
    tracking = preferences.readBool("LocationTracker", false)
    if (tracking) startTrackingInBackground()
    preferences.addListener("LocationTracker", this)
  }

  override fun release() {
    preferences.removeListener("LocationTracker", this)
    stopTrackingBackground()
  }

  override fun onValueChanged(key: String, value: Any) {
    if (key == "LocationTracker") {
      val enabled = value as Boolean
      // A value equal to the current tracking is ignored, so no duplicate start or stop is issued.
      if (enabled != tracking) {
        Logs.info(TAG, "position tracking: $enabled")
        tracking = enabled
        if (tracking) startTrackingInBackground() else stopTrackingBackground()
      }
    }
  }

  fun startTrackingIfForeground() {
    if (tracking) {
      // Starts whenever tracking is on, whatever the app state. The recorded inBackground later
      // decides whether stopTrackingForeground() may stop these updates.
      inBackground = BluApp.isInBackground(context)
      // fetcher.startUpdates() registers periodic updates. compareAndSet keeps repeated calls from
      // registering them twice.
      if (active.compareAndSet(false, true)) {
        Logs.info(TAG, "PositionManager:: tracking: start in " +
            if (inBackground) "background" else "foreground")
        fetcher.startUpdates()
      }
    }
  }

  fun startTrackingInBackground() {
    inBackground = BluApp.isInBackground(context)
    if (inBackground && active.compareAndSet(false, true)) {
      Logs.info(TAG, "PositionManager:: tracking: start in background")
      fetcher.startUpdates()
    }
  }

  fun stopTrackingForeground() {
    try {
      // Skipped when the last recorded state was background, so updates started there keep
      // running; stopTrackingBackground() stops them regardless.
      if (!inBackground && active.compareAndSet(true, false)) {
        Logs.info(TAG, "PositionManager:: tracking: stop in foreground")
        fetcher.stopUpdates()
      }
    } catch (e: Exception) {
      // ignored
    }
  }

  fun stopTrackingBackground() {
    try {
      if (active.compareAndSet(true, false)) {
        Logs.info(TAG, "PositionManager:: tracking: stop in background")
        fetcher.stopUpdates()
      }
    } catch (e: Exception) {
      // ignored
    }
  }

  fun checkLocationSettings(activity: Activity) {
    try {
      fetcher.attach(activity)
    } catch (e: Throwable) {
      // intentionally left blank
    }
  }
}
