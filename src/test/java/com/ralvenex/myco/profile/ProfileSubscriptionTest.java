/*
 * Tests ProfileSubscriptionManager against a platform package faked with an API level in its
 * metadata. Without that package, asking for the active profile gives the callback null and sends
 * no broadcast; once a level-10 package is installed, the request goes out as a broadcast and the
 * profile delivered for it reaches the callback. A receiver registered with the manager turns
 * activated and deactivated intents into apply and clear calls for each setting.
 */
package com.ralvenex.myco.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileSubscriptionTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();
  /**
   * Profile with one volume setting of 2, shared by both tests.
   */
  private final Profile night = new Profile.Builder("Night").addSetting(ProfileSetting.Key.VOLUME, 2).build();

  /**
   * The API level is stored in the application metadata of the extensions package under the
   * support level key.
   */
  private void installPlatform(int apiLevel) {
    PackageInfo platform = new PackageInfo();
    platform.packageName = "com.ralvenex.myco.extensions";
    platform.applicationInfo = new ApplicationInfo();
    platform.applicationInfo.packageName = platform.packageName;
    platform.applicationInfo.metaData = new Bundle();
    platform.applicationInfo.metaData.putInt("com.ralvenex.myco.support.API_LEVEL", apiLevel);
    shadowOf(app.getPackageManager()).installPackage(platform);
  }

  @Test
  public void theActiveProfileIsAskedOnlyOfAPlatformOfLevelTen() {
    shadowOf(app).clearBroadcastIntents(); // the app's start asks for the device serial
    ProfileSubscriptionManager manager = new ProfileSubscriptionManager(app);
    List<Profile> got = new ArrayList<>();
    manager.getActiveProfile(got::add);
    shadowOf(Looper.getMainLooper()).idle();
    // The callback is still called, with null, and only after the main looper runs.
    assertNull(got.get(0));
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

    installPlatform(10);
    manager.getActiveProfile(got::add);
    Intent request = shadowOf(app).getBroadcastIntents().get(0);
    // Answers the broadcast request with the night profile.
    manager.deliverActiveProfile(request, night);
    shadowOf(Looper.getMainLooper()).idle();
    // Index 1, since the first call already added null.
    assertEquals(night, got.get(1));
  }

  @Test
  public void aRegisteredReceiverAppliesAndClearsTheProfilesSettings() {
    installPlatform(10);
    ProfileChangeReceiver receiver = new ProfileChangeReceiver() {
      @Override public void onApplySetting(ProfileSetting setting) { events.add("apply " + setting.getKey()); }
      @Override public void onClearSetting(ProfileSetting setting) { events.add("clear " + setting.getKey()); }
      @Override public void onPerformAction(ProfileAction action) { events.add("action"); }
    };
    // Registration succeeds once the level-10 platform is installed.
    assertTrue(new ProfileSubscriptionManager(app).registerProfileReceiver(receiver));
    // Intents from the static helpers are passed straight to onReceive, so no broadcast delivery
    // is involved.
    receiver.onReceive(app, ProfileSubscriptionManager.getProfileActivatedIntent(night));
    receiver.onReceive(app, ProfileSubscriptionManager.getProfileDeactivatedIntent(night));
    // The profile has no actions, so only one apply and one clear are recorded, with the key read
    // as "volume".
    assertEquals(List.of("apply volume", "clear volume"), events);
  }
}
