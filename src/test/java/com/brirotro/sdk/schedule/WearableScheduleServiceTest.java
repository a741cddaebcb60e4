/*
 * Checks two layers of the wearable reminder schedule. The first test feeds
 * WearableScheduleService a settings reply holding one 8:30 group of two notifications and checks
 * that an alarm is armed for that time. It then fires the alarm: the pressure item goes to the
 * attached scheduler listener, the drink text lands on the MessageBus, and the same time on the
 * next day is armed. The second test drives Scheduler directly to show how items that are late are
 * handled. Both tests install TestClock through TimeUtils2, so the global clock and the static bus
 * have to be put back afterwards.
 */
package com.brirotro.sdk.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.brirotro.sdk.auth.ClientAuthResult;
import com.brirotro.sdk.auth.DeviceSettings;
import com.brirotro.sdk.auth.VersionInfo;
import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.util5.ElapsedTimer;
import com.brirotro.sdk.util5.ElapsedTimerImpl;
import com.brirotro.sdk.util5.TimeUtils2;
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage;
import com.dorsaza.app.digistatgateway.message.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WearableScheduleServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A clock that the test sets. */
    static class TestClock implements ElapsedTimer {
        /**
         * The time the test sets. getElapsedMillisAt hands its argument back unchanged and the
         * start and reset calls are ignored, so no clock correction can move this clock.
         */
        long now;
        public long getElapsedMillis() { return now; }
        public void setStartMillis(long startMillis) { }
        public long getElapsedMillisAt(long timeMillis) { return timeMillis; }
        public void reset(long startMillis) { }
    }

    /**
     * Static state outlives a test, so the real clock is restored and the bus is emptied, even
     * after a failed assertion.
     */
    @After
    public void restoreClock() {
        TimeUtils2.Companion.setClockImpl(new ElapsedTimerImpl());
        MessageBus.Companion.clear();
    }

    @Test
    public void theDailyNotificationsGoToTheSchedulersOrTheMessageBusWhenTheAlarmRings() throws Exception {
        // Cleared at the start as well, since another test may have left messages on the static
        // bus.
        MessageBus.Companion.clear();
        // The server speaks protocol 0: the texts come as plain text.
        ClientAuthResult.Companion.publish(new ClientAuthResult(new VersionInfo(1, "1.0"), new DeviceSettings(0, 1)));
        TestClock clock = new TestClock();
        TimeUtils2.Companion.setClockImpl(clock);
        long at830 = TimeUtils2.Companion.todayAtMillis(8, 30);
        // One hour before 8:30, so today's 8:30 is still ahead and is armed for today rather than
        // for tomorrow.
        clock.now = at830 - 3_600_000L;
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        List<String> scheduled = new ArrayList<>();
        WearableScheduleService service = new WearableScheduleService(app);
        // Each item handed to the listener is recorded as its trigger time and its type, e.g.
        // at830 + " PRESSURE" for the pressure item.
        service.attach((time, notification) -> scheduled.add(time + " " + notification.getType()));
        WearableMessage settings = new WearableMessage();
        settings.fromXML("<WearableMessage command='GetSettings_RS' timestamp='1' status='OK'><Body><Notifications>"
                + "<Notification time='8:30'><NotificationMessage type='pressure' text='Blood pressure' />"
                + "<NotificationMessage type='drink' text='Drink some water' /></Notification>"
                + "</Notifications></Body></WearableMessage>");
        // Delivered as a successful GetSettings_RS, the path that reads the notification times and
        // arms the alarm.
        service.onSuccess("GetSettings_RS", settings);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(at830, alarm.getTriggerAtMs());

        // Five seconds after 8:30 the group is well inside the ten-minute limit that the second
        // test shows, so it is still due.
        clock.now = at830 + 5_000L;
        // without exact alarms the next day's alarm is still armed
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Fires the pending intent by hand; idling the main looper then runs whatever work that
        // posted.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(at830 + " PRESSURE"), scheduled);
        List<String> texts = new ArrayList<>();
        for (Message message : MessageBus.Companion.all()) {
            texts.add(message.getText());
        }
        assertEquals(List.of("Drink some water"), texts);
        // The same time of the next day is armed.
        assertEquals(at830 + 86_400_000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void anItemMoreThanTenMinutesLateWaitsForTheNextDay() {
        TestClock clock = new TestClock();
        TimeUtils2.Companion.setClockImpl(clock);
        long at800 = TimeUtils2.Companion.todayAtMillis(8, 0);
        long at900 = TimeUtils2.Companion.todayAtMillis(9, 0);
        Scheduler scheduler = new Scheduler();
        scheduler.schedule(new ScheduleItem(new TimedBatch(at800), item -> kotlin.Unit.INSTANCE));
        scheduler.schedule(new ScheduleItem(new TimedBatch(at900), item -> kotlin.Unit.INSTANCE));

        // At 9:05 the 8:00 item is 65 minutes late and the 9:00 one 5 minutes.
        clock.now = at900 + 300_000L;
        // The 8:00 item is 65 minutes late and is not the next action, yet it is still counted
        // among the two.
        assertEquals(at900, scheduler.getNextActionTime());
        assertEquals(2, scheduler.getActionCount());
        // The 9:00 item runs because it is only 5 minutes late. Both items then move a day on, so
        // the earliest is tomorrow at 8:00: at800 + 86 400 000.
        scheduler.runNextDue(item -> kotlin.Unit.INSTANCE);
        // Both now wait for tomorrow.
        assertEquals(at800 + 86_400_000L, scheduler.getNextActionTime());
    }
}
