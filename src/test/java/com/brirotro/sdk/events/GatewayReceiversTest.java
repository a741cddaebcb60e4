/*
 * Checks the alert and call broadcast receivers. Each one registers on a context for its own
 * action and forwards each matching broadcast to its observers. broadcast() sends an intent and
 * then idles the main looper, so delivery finishes before the counts are read. The second test
 * calls onIntentReceived directly, without registering the receiver.
 */
package com.brirotro.sdk.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayReceiversTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  private void broadcast(String action) {
    ctx.sendBroadcast(new Intent(action));
    // Registered receivers are called on the main looper, so the test idles it before checking the
    // counters.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void alertAndCallBroadcastsReachTheirRegisteredListeners() {
    AtomicInteger alerts = new AtomicInteger();
    AtomicInteger calls = new AtomicInteger();
    AlertListener alertListener = alerts::incrementAndGet;
    CallListener callListener = calls::incrementAndGet;
    GatewayAlertReceiver alertReceiver = new GatewayAlertReceiver();
    GatewayCallReceiver callReceiver = new GatewayCallReceiver();
    alertReceiver.addObserver(alertListener);
    callReceiver.addObserver(callListener);
    alertReceiver.register(ctx);
    callReceiver.register(ctx);

    broadcast("gatewayalert");
    broadcast("gatewaycall");
    broadcast("gatewaycall");
    // "otheraction" matches neither receiver, leaving the counts at 1 alert and 2 calls.
    broadcast("otheraction");
    assertEquals(1, alerts.get());
    assertEquals(2, calls.get());

    // After unregistering, a further alert broadcast is not counted, and count() is expected to
    // drop to 0, so the receiver's observers are cleared as well.
    alertReceiver.unregister(ctx);
    broadcast("gatewayalert");
    assertEquals(1, alerts.get());
    assertEquals(0, alertReceiver.count());
  }

  @Test
  public void aThrowingListenerIsKeptAndTheOthersStillRun() {
    AtomicInteger alerts = new AtomicInteger();
    AlertListener failing = () -> { throw new IllegalStateException("listener failed"); };
    AlertListener counting = alerts::incrementAndGet;
    GatewayAlertReceiver receiver = new GatewayAlertReceiver();
    receiver.addObserver(failing);
    receiver.addObserver(counting);
    // The failing listener throws on both calls. The test expects the counting listener to run
    // both times anyway and both observers to remain registered.
    receiver.onIntentReceived(null);
    receiver.onIntentReceived(null);
    assertEquals(2, alerts.get());
    assertEquals(2, receiver.count());
  }
}
