/*
 * Robolectric tests for the dialer requests: identifiers, call-log clearing and VoIP registration.
 * Each test makes a request with a callback, then plays the dialer: it rebuilds the request from
 * the outgoing Intent with TelephonyRequest.createFromIntent and answers through the rebuilt
 * object's sendResult methods. Identifier and call-log requests are read back as broadcasts, VoIP
 * ones as started services. Idling the main looper lets the answers reach the callbacks, which
 * append to events in order.
 */
package com.ralvenex.myco.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
public class TelephonyRequestsTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit creates a new test instance per test method, so this list starts empty in each test
   * without clearing.
   */
  private final List<String> events = new ArrayList<>();

  /**
   * The newest broadcast is the request just made; with none sent, sent.size() - 1 is -1 and get
   * throws.
   */
  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }

  @Test
  public void telephonyIdentifiersComeBackFromTheDialer() {
    TelephonyIdentifiers.getAll(app, new TelephonyIdentifiers.Callback() {
      @Override public void onGetTelephonyIdentifiersFailed() { events.add("failed"); }
      @Override public void onGetTelephonyIdentifiersSuccessful(List<TelephonyIdentifier> ids) {
        events.add(ids.get(0).getTelephonyType() + "=" + ids.get(0).getIdentifier());
      }
    });
    Intent request = lastBroadcast();
    // The request must be addressed to the dialer package.
    assertEquals("com.ralvenex.myco.dialer", request.getPackage());

    // Rebuilding from the broadcast Intent stands for the dialer's side; its answer must reach the
    // callback given to getAll.
    TelephonyIdentifiers reply = (TelephonyIdentifiers) TelephonyRequest.createFromIntent(request);
    reply.sendResultGetAllSuccessful(List.of(TelephonyIdentifier.create(TelephonyIdentifier.Type.SERIAL_NUMBER, "SN123")));
    shadowOf(Looper.getMainLooper()).idle();
    // The entry is getTelephonyType() and getIdentifier() of the first item joined by "=", so
    // SERIAL_NUMBER with "SN123" must print as "6=SN123".
    assertEquals(List.of("6=SN123"), events);
  }

  @Test
  public void callLogClearingReportsTheDialersAnswer() {
    CallLog.Callback cb = new CallLog.Callback() {
      @Override public void onClearCallLogFailed() { events.add("failed"); }
      @Override public void onClearCallLogSuccessful() { events.add("cleared"); }
    };
    // Two clear requests in a row, the first answered as successful and the second as failed, so
    // events must read "cleared" then "failed".
    CallLog.clear(app, cb);
    ((CallLog) TelephonyRequest.createFromIntent(lastBroadcast())).sendResultClearCallLogSuccessful();
    CallLog.clear(app, cb);
    ((CallLog) TelephonyRequest.createFromIntent(lastBroadcast())).sendResultClearCallLogFailed();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("cleared", "failed"), events);
  }

  @Test
  public void voipRegistrationCarriesTheCredentialsAndReturnsTheSipError() {
    VoipRegistration.requestRegistration(app, "1234", "secret", new VoipRegistration.Callback() {
      @Override public void onRegistrationFailed(int errorCode) { events.add("failed " + errorCode); }
      @Override public void onRegistrationSuccessful() { events.add("registered"); }
    });
    // Registration goes out as a started service rather than a broadcast, and the rebuilt request
    // must still carry the endpoint id and password.
    VoipRegistration request = (VoipRegistration) TelephonyRequest.createFromIntent(shadowOf(app).getNextStartedService());
    assertEquals("1234", request.getEndpointId());
    assertEquals("secret", request.getPassword());
    // The error code is passed through as given: 403 must reach onRegistrationFailed unchanged.
    request.sendResultRegistrationFailed(403);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("failed 403"), events);

    VoipRegistration.unregister(app);
    Intent unregister = shadowOf(app).getNextStartedService();
    assertTrue(VoipRegistration.matchIntentAction(unregister.getAction()));
    // An unregister Intent has an action matchIntentAction accepts, yet createFromIntent returns
    // null for it.
    assertNull(TelephonyRequest.createFromIntent(unregister));
  }
}
