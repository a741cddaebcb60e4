/*
 * Robolectric tests for the supervision client: start and stop requests go out as broadcasts whose
 * ResultReceiver extras carry the supervisor's answers back to a ResultCallback, and a bound
 * SupervisionMonitorService forwards an ISupervisee call to a listener named in the application's
 * metadata. The listener writes into the static EVENTS list, since it is built from its class name
 * and not held by the test.
 */
package com.ralvenex.myco.supervision;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupervisionTest {

  static final List<String> EVENTS = new ArrayList<>();

  public static class Listener extends SupervisionListener {
    @Override public void onSupervisionStarted() { EVENTS.add("supervised"); }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void startAndStopMonitoringReportTheSupervisorsAnswers() {
    EVENTS.clear();
    // Without this, sent.get(0) and sent.get(1) below would not be the start and stop requests.
    shadowOf(app).clearBroadcastIntents(); // the app's start asks for the device serial
    SupervisionMonitor.ResultCallback callback = new SupervisionMonitor.ResultCallback() {
      @Override public void onStarted() { EVENTS.add("started"); }
      @Override public void onStartFailed() { EVENTS.add("start failed"); }
      @Override public void onStopped() { EVENTS.add("stopped"); }
    };
    // Both requests go out before either is answered, so each answer must reach the callback
    // through its own request's ResultReceiver.
    SupervisionMonitor.startMonitoring(app, callback);
    SupervisionMonitor.stopMonitoring(app, callback);
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // The start request must name this app's package; it is then answered with
    // RESULT_START_FAILED, so onStarted must never fire.
    Intent start = sent.get(0);
    assertEquals(app.getPackageName(), start.getStringExtra(SupervisionIntent.EXTRA_PACKAGE_NAME));
    ((ResultReceiver) start.getParcelableExtra(SupervisionIntent.EXTRA_RESULT_RECEIVER)).send(SupervisionIntent.RESULT_START_FAILED, null);
    ((ResultReceiver) sent.get(1).getParcelableExtra(SupervisionIntent.EXTRA_RESULT_RECEIVER)).send(SupervisionIntent.RESULT_STOPPED, null);
    // Lets any reply posted to the main looper run before EVENTS is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("start failed", "stopped"), EVENTS);
  }

  @Test
  public void theBoundServiceHandsTheSupervisorsCallToTheDeclaredListener() throws Exception {
    EVENTS.clear();
    Bundle metaData = new Bundle();
    // Names Listener under the service's own metadata key, written into the app's ApplicationInfo
    // as the pull-cord test does.
    metaData.putString(SupervisionMonitorService.SUPERVISION_LISTENER_KEY, Listener.class.getName());
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

    SupervisionMonitorService service = Robolectric.buildService(SupervisionMonitorService.class).create().get();
    // For a binder from the same process, asInterface returns the local Stub, so
    // onSupervisionStarted runs synchronously and EVENTS can be checked without idling the looper.
    ISupervisee.Stub.asInterface(service.onBind(new Intent())).onSupervisionStarted();
    assertEquals(List.of("supervised"), EVENTS);
  }
}
