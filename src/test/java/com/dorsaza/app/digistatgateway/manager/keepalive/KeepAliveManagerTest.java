/*
 * Exercises the keep-alive manager with its alarm and send paths driven directly. With exact
 * alarms allowed and a connection attached, the first alarm sends a request and arms the next
 * alarm about ten seconds out. The second alarm sends nothing and counts one tick on the attached
 * callback. A slow reply puts a timed message on the bus, a prompt reply clears it, and the third
 * alarm sends again. The second test shows that an alarm is still scheduled when exact alarms are
 * refused.
 */
package com.dorsaza.app.digistatgateway.manager.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.message5.TimedMessage;
import com.brirotro.sdk.util5.TimeUtils2;
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveManagerTest {

    /**
     * Builds a parsed KeepAlive_RS reply whose body echoes sentAt as the request time; the gap
     * between that and now is what the manager measures.
     */
    private static WearableMessage reply(long sentAt) {
        WearableMessage msg = new WearableMessage();
        msg.fromXML("<WearableMessage command='KeepAlive_RS' status='OK' timestamp='" + System.currentTimeMillis()
                + "'><Body><Timestamp>" + sentAt + "</Timestamp></Body></WearableMessage>");
        return msg;
    }

    @Test
    public void pingsOnEveryOtherAlarmTicksWhenUnansweredAndWarnsOfASlowNetwork() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // the server's clock, two hours ahead, does not move the device's own alarms
        TimeUtils2.Companion.setTime(-7_200_000L);
        KeepAliveManager manager = new KeepAliveManager(RuntimeEnvironment.getApplication());
        List<String> sent = new ArrayList<>();
        int[] ticks = {0};
        // The callback only counts calls; the test expects exactly one, from the alarm that sends
        // nothing while the first ping is unanswered.
        manager.attach(() -> ticks[0]++);
        manager.start();
        // The send function records the XML and ignores its callback, so no reply arrives unless
        // onSuccess is called by hand.
        manager.onConnected((xml, callback) -> sent.add(xml));

        manager.onAlarm();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("command='KeepAlive_RQ'"));
        long next = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        TimeUtils2.Companion.setTime(0);
        // The delay must fall between 9000 and 10000 ms, for example 9990 when 10 ms have passed
        // since scheduling.
        assertTrue(String.valueOf(next), next > 9000 && next <= 10000);

        manager.onAlarm();
        assertEquals(1, sent.size());
        assertEquals(1, ticks[0]);

        // A reply to a request sent 3000 ms ago counts as slow, and a timed warning message must
        // appear on the bus.
        manager.onSuccess("KeepAlive_RS", reply(System.currentTimeMillis() - 3000));
        assertTrue(MessageBus.Companion.all().stream().anyMatch(m -> m instanceof TimedMessage));

        // A reply to a request sent just now removes that warning from the bus.
        manager.onSuccess("KeepAlive_RS", reply(System.currentTimeMillis()));
        assertFalse(MessageBus.Companion.all().stream().anyMatch(m -> m instanceof TimedMessage));

        // Once the reply is in, the next alarm pings again, making two requests in total.
        manager.onAlarm();
        assertEquals(2, sent.size());
    }

    @Test
    public void withoutExactAlarmsTheNextAlarmIsStillArmed() {
        // With exact scheduling refused, the alarm after onAlarm must still reach the scheduler.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        KeepAliveManager manager = new KeepAliveManager(RuntimeEnvironment.getApplication());
        manager.start();
        manager.onAlarm();
        assertNotNull(shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm());
    }
}
