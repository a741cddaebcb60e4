/*
 * Covers push-to-talk: a call parsed from a ptt URI whose path picks the speaker mode and whose
 * start, with no dialer activity to handle it, is logged as an error; and startTalking, which
 * starts the dialer's PTT service.
 */
package com.ralvenex.myco.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PttCallTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void aPttCallWithoutDialerIsWrittenToTheEventLog() {
    // The path segment loudspeaker selects LOUDSPEAKER mode.
    PttCall call = PttCall.create(Uri.parse("ptt://4711/loudspeaker#Ward%203"));
    assertEquals(PttCall.SpeakerMode.LOUDSPEAKER, call.getSpeakerMode());
    call.start(app);
    // No activity resolves the call here, so start logs an error, found in ShadowLog.
    assertTrue(ShadowLog.getLogs().stream().anyMatch(
        l -> l.type == Log.ERROR && l.msg.contains("Failed to resolve PTT call activity")));
  }

  @Test
  public void takingTheFloorStartsTheDialersPttService() {
    PttCallController.startTalking(app, true);
    Intent take = shadowOf(app).getNextStartedService();
    // The action is the dialer package name with ACTION_TAKE_SESSION appended, so the constant
    // holds only the suffix.
    assertEquals("com.ralvenex.myco.dialer" + PttCallController.ACTION_TAKE_SESSION, take.getAction());
    assertEquals(PttCallController.COMPONENT_SERVICE_CLASS, take.getComponent().getClassName());
  }
}
