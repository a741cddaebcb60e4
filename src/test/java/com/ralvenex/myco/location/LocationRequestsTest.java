/*
 * Checks the two location paths. A one-off getLocations broadcasts a request, and the reply sent
 * through a GetLocationsRequest rebuilt from the intent's extras reaches the callback.
 * LocationSubscriptionManager broadcasts a subscribe request when its first listener registers,
 * passes location-updated broadcasts to that listener and broadcasts an unsubscribe once it is
 * removed.
 */
package com.ralvenex.myco.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationRequestsTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<LocationList> received = new ArrayList<>();

  /**
   * Returns the newest broadcast; it throws if none has been sent yet.
   */
  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }

  @Test
  public void getLocationsDeliversTheLocationManagersReply() {
    LocationManager.getLocations(app, received::add);
    Intent request = lastBroadcast();
    assertEquals(GetLocationsRequest.ACTION_GET_LOCATIONS, request.getAction());
    // The request rebuilt from the extras alone can send the reply back; it reports true here, and
    // idling then delivers it to received.
    assertTrue(new GetLocationsRequest(request.getExtras()).sendResult(new LocationList()));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, received.size());
  }

  @Test
  public void theFirstListenerSubscribesAndTheLastUnsubscribes() {
    LocationSubscriptionManager manager = LocationSubscriptionManager.createInstance(app);
    LocationListener listener = received::add;
    manager.register(listener);
    Intent subscribe = lastBroadcast();
    assertEquals(GetLocationUpdatesRequest.ACTION_GET_LOCATION_UPDATES, subscribe.getAction());
    assertTrue(subscribe.getBooleanExtra(GetLocationUpdatesRequest.EXTRA_SUBSCRIBE, false));

    // The app is given the location broadcast permission before it sends the update broadcast
    // itself.
    shadowOf(app).grantPermissions("com.ralvenex.myco.location.permission.SEND_BROADCAST_LOCATIONS");
    app.sendBroadcast(new Intent(LocationSubscriptionManager.ACTION_LOCATION_UPDATED_BROADCAST)
        .putExtras(new LocationList().toBundle()));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, received.size());

    manager.unregister(listener);
    // Defaulting to true means a missing extra would fail the check, so the unsubscribe must carry
    // false explicitly.
    assertEquals(false, lastBroadcast().getBooleanExtra(GetLocationUpdatesRequest.EXTRA_SUBSCRIBE, true));
  }
}
