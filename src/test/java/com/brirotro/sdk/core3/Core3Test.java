/*
 * Exercises small concurrency helpers against Robolectric's main looper, which only runs work when
 * the test advances it. Delays can therefore be checked to the millisecond without real waiting.
 * Callbacks are Kotlin lambdas, so the Java lambdas return Unit.INSTANCE.
 */
package com.brirotro.sdk.core3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class Core3Test {

    @Test
    public void schedulerRunsWorkOnTheMainLooperAfterItsDelay() {
        List<String> ran = new ArrayList<>();
        SchedulerHolder.Companion.executeAfter(1000, () -> { ran.add("later"); return Unit.INSTANCE; });
        // The exception from this work does not reach the test: "later" still runs afterwards.
        SchedulerHolder.Companion.execute(() -> { ran.add("now"); throw new IllegalStateException("logged, not thrown"); });
        // idle runs only work that is already due, so the delayed entry waits.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("now"), ran);
        // A full 1000 ms later the delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(List.of("now", "later"), ran);
    }

    @Test
    public void weakObserverSetNotifiesEachObserverOnceAndSurvivesAFailingOne() {
        WeakObserverSet<StringBuilder> set = new WeakObserverSet<>();
        StringBuilder first = new StringBuilder();
        StringBuilder second = new StringBuilder();
        set.addObserver(first);
        // Adding the same observer twice keeps one entry: after removing second the count is 1.
        set.addObserver(first);
        set.addObserver(second);
        // first throws before appending, yet second is still notified, so one failing observer
        // does not stop the rest.
        set.notifyObservers(o -> { if (o == first) throw new IllegalStateException(); o.append("x"); return Unit.INSTANCE; });
        assertEquals("x", second.toString());
        set.removeObserver(second);
        assertEquals(1, set.count());
    }

    @Test
    public void eventBusSendsAnEventToItsSubscribersAndToWildcardOnes() {
        EventBus<List<String>> bus = new EventBus<>();
        List<String> keyed = new ArrayList<>();
        List<String> all = new ArrayList<>();
        bus.subscribe("link", keyed);
        bus.subscribeAll(all);
        // "link" reaches both the keyed and the wildcard subscriber; "unlink" has no keyed
        // subscriber and reaches only the wildcard one.
        bus.dispatch("link", (event, l) -> { l.add(event); return Unit.INSTANCE; });
        bus.dispatch("unlink", (event, l) -> { l.add(event); return Unit.INSTANCE; });
        assertEquals(List.of("link"), keyed);
        assertEquals(List.of("link", "unlink"), all);
        bus.unsubscribeAll(all);
        // After unsubscribeAll the wildcard list stays at two events.
        bus.dispatch("link", (event, l) -> { l.add(event); return Unit.INSTANCE; });
        assertEquals(List.of("link", "unlink"), all);
    }

    @Test
    public void wakeLockIsHeldOnlyWhileTheWorkRuns() {
        WakeLockController lock = new WakeLockController(RuntimeEnvironment.getApplication());
        boolean[] heldInside = new boolean[1];
        lock.runWithWakeLock(() -> {
            // Robolectric keeps the most recent wake lock, which is checked while the block is
            // running.
            heldInside[0] = ShadowPowerManager.getLatestWakeLock().isHeld();
            return Unit.INSTANCE;
        });
        assertTrue(heldInside[0]);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The same lock is no longer held once runWithWakeLock returns.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void cancelledDelayedTaskSkipsItsCallback() {
        int[] runs = new int[1];
        DelayedTask task = new DelayedTask(100, () -> { runs[0]++; return Unit.INSTANCE; });
        // Two invokes at the same instant lead to a single run after 100 ms.
        task.invoke();
        task.invoke();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(1, runs[0]);
        task.invoke();
        // Cancel drops the pending run, and 50 ms pass with nothing run.
        task.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // Scheduled again after the cancel: it runs once, a whole delay later.
        task.invoke();
        // Re-invoked at 150 ms: nothing runs by 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(1, runs[0]);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // The run comes at 250 ms, one full delay after the new invoke.
        assertEquals(2, runs[0]);
    }
}
