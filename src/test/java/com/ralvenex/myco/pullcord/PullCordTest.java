/*
 * Robolectric tests for the pull-cord client: that it reads the attach status from a bound
 * service, and that attach and detach broadcasts reach a listener class named only in the
 * application's metadata. The @Before step runs ahead of each test and sets a feature flag plus a
 * metadata entry naming Listener, and Listener writes into the shared EVENTS list. Each test idles
 * the main looper before asserting, so work queued there (service connection, listener calls) has
 * run.
 */
package com.ralvenex.myco.pullcord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullCordTest {

  static final List<String> EVENTS = new ArrayList<>();

  public static class Listener extends PullCordListener {
    @Override public void onAttached(Context context) { EVENTS.add("attached"); }
    @Override public void onDetached(Context context) { EVENTS.add("detached"); }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void declareTheListener() {
    EVENTS.clear();
    // Makes the package manager report this system feature as present for both tests.
    shadowOf(app.getPackageManager()).setSystemFeature("com.ralvenex.hardware.PULLCORD", true);
    Bundle metaData = new Bundle();
    metaData.putString("com.ralvenex.myco.pullcord.PULLCORD_LISTENER", Listener.class.getName());
    // Writes the metadata into the shadow's package info, so the app's ApplicationInfo for its own
    // package carries the listener class name.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
  }

  @Test
  public void theStatusComesFromThePullCordService() {
    // Binding to exactly this component yields the given stub, whose isAttached() returns true, so
    // the expected status is ATTACHED.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName("com.ralvenex.myco.extensions", "com.ralvenex.myco.extensions.service.PullCordService"),
        new IPullCord.Stub() {
          @Override public boolean isAttached() { return true; }
        });
    List<Integer> status = new ArrayList<>();
    // The instance arrives through the callback, so the status is read and release() called there
    // rather than after getInstance returns.
    PullCord.getInstance(app, pullCord -> {
      status.add(pullCord.getStatus());
      pullCord.release();
    });
    // Without this idle the queued connection has not run, status stays empty and the assertion
    // fails.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(PullCord.PullCordStatus.ATTACHED), status);
  }

  @Test
  public void attachAndDetachBroadcastsReachTheDeclaredListener() {
    List<PullCord> instance = new ArrayList<>();
    PullCord.getInstance(app, instance::add);
    shadowOf(Looper.getMainLooper()).idle();
    // registerListener() must both return true and leave PullCordReceiver enabled, as the next
    // assertion checks.
    assertTrue(instance.get(0).registerListener());
    ComponentName receiver = new ComponentName(app, PullCordReceiver.class);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        app.getPackageManager().getComponentEnabledSetting(receiver));

    PullCordReceiver pullCordReceiver = new PullCordReceiver();
    // onReceive is called directly rather than by broadcasting; EVENTS must then list "attached"
    // before "detached", in call order.
    pullCordReceiver.onReceive(app, new Intent("com.ralvenex.myco.pullcord.action.ATTACHED"));
    pullCordReceiver.onReceive(app, new Intent("com.ralvenex.myco.pullcord.action.DETACHED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("attached", "detached"), EVENTS);
    instance.get(0).release();
  }
}
