/*
 * Checks that DiscoveryStateMachine cancels its Timer both when it runs to its last state and when
 * stop is called. Timer exposes no cancelled flag, so the helper probes it by scheduling a task,
 * which Timer refuses with IllegalStateException once it is cancelled.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertTrue;

import com.ellelor.communication.manager.DiscoveryStateMachine.DiscoveryState;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryStateMachineTest {

    /** Polls for up to two seconds until the timer refuses new tasks, as a cancelled one does. */
    private static boolean cancelled(Timer timer) throws InterruptedException {
        // 100 tries 20 ms apart give the two-second limit, allowing for a cancel that lands some
        // time after start or stop returns.
        for (int i = 0; i < 100; i++) {
            try {
                // The probe task is set a minute out, so it never runs during the test.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 60_000);
            } catch (IllegalStateException refused) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void aMachineStoppedByItsLastStateOrByStopReleasesItsTimer() throws Exception {
        DiscoveryStateMachine ended = new DiscoveryStateMachine(null, 0);
        // With IDLE then STOP, the machine reaches its last state on its own.
        ended.start(null, null, new DiscoveryState[]{DiscoveryState.IDLE, DiscoveryState.STOP});
        assertTrue(cancelled(DiscoveryStateMachine.getTimer(ended)));

        DiscoveryStateMachine stopped = new DiscoveryStateMachine(null, 0);
        stopped.start(null, null, new DiscoveryState[]{DiscoveryState.IDLE_LONG, DiscoveryState.STOP});
        // Here it is stop, not the state list, whose effect on the timer is checked.
        stopped.stop();
        assertTrue(cancelled(DiscoveryStateMachine.getTimer(stopped)));
    }
}
