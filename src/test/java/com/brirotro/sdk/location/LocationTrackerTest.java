/*
 * Checks that the location tracker reports no position without the fine location permission. Once
 * tracking is restarted with the permission granted, it takes over a fix simulated through the
 * shadow location manager.
 */
package com.brirotro.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.brirotro.sdk.open.config.LocationGrantConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

  @Test
  public void aFixReportedAfterTrackingStartsIsTheLastPosition() {
    Application app = RuntimeEnvironment.getApplication();
    LocationTracker tracker = new LocationTracker();
    tracker.startTracking(app, new LocationGrantConfig(true));
    assertNull(tracker.getLatitude());

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Tracking is started again because the first call happened without the permission.
    tracker.startTracking(app, new LocationGrantConfig(true));
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(45.46);
    fix.setLongitude(9.19);
    fix.setTime(System.currentTimeMillis());
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).simulateLocation(fix);
    // The fix is delivered through the main looper, so it is idled before latitude and longitude
    // are read.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(45.46, tracker.getLatitude(), 1e-9);
    assertEquals(9.19, tracker.getLongitude(), 1e-9);
  }
}
