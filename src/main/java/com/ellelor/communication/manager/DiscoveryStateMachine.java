/*
 * Runs a list of discovery states in order, each started by execute and ended by a task on the
 * machine's Timer once the state's duration has passed. Each DiscoveryState pairs a duration with
 * a StateHandler that starts and cancels a BLE scan, a classic Bluetooth discovery or a Wi-Fi
 * discovery. A StateRecord at the same index tracks whether that state is NotStart, Working or
 * Finish. start runs the first state after 50 ms, and each expiry cancels its state and advances
 * currentIndex until the STOP state stops the machine and notifies the OnStopListener. A single
 * state such as WIFI_DISCOVERY advances at once and keeps searching alongside until its own
 * expiry; each transition runs while holding the machine's monitor.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 搜索状态机
 *
 */
class DiscoveryStateMachine {

    /**
     * enter and cancel log the state's name and then call onEnter and onCancel, which do nothing
     * unless a state overrides them.
     */
    public static abstract class StateHandler {
        /** The adapter of the moment; where Bluetooth is absent it is null, and the state only waits. */
        protected BluetoothAdapter adapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }

        public void enter(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine, DiscoveryState state) {
            Log.d("DiscoveryStateMachine", String.format("[%s] enter.", state.name()));
            onEnter(wifiScanner, bleComm, stateMachine);
        }

        public void onEnter(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
        }

        public void cancel(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine,
                           DiscoveryState state) {
            Log.d("DiscoveryStateMachine", String.format("[%s] cancel.", state.name()));
            onCancel(wifiScanner, bleComm, stateMachine);
        }

        public void onCancel(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
        }
    }

    public enum DiscoveryState {
        /**
         * Both idle states have no-op handlers, so they only wait, 12 s and 500 ms, before the
         * next state.
         */
        IDLE_LONG(12 * 1000, new StateHandler() {}),
        IDLE(500, new StateHandler() {}),
        BLE_DISCOVERY(3 * 1000, new StateHandler() {

            public void onEnter(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
                if (bleComm != null && adapter() != null && adapter().isEnabled()) {
                    // The scan is skipped when Bluetooth is off. The timeout passed is this
                    // machine's value, not this state's duration.
                    bleComm.scan(true, stateMachine.getTimeoutMs());
                }
            }

            public void onCancel(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
                if (bleComm != null && adapter() != null && adapter().isEnabled()) {
                    bleComm.scan(false, stateMachine.getTimeoutMs());
                }
            }
        }),
        /**
         * Same scan as BLE_DISCOVERY, but the state runs 12 s instead of 3 s before the scan is
         * cancelled.
         */
        BLE_DISCOVERY_LONG(12 * 1000, new StateHandler() {

            @Override
            public void onEnter(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
                if (bleComm != null && adapter() != null && adapter().isEnabled()) {
                    bleComm.scan(true, stateMachine.getTimeoutMs());
                }
            }

            @Override
            public void onCancel(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
                if (bleComm != null && adapter() != null && adapter().isEnabled()) {
                    bleComm.scan(false, stateMachine.getTimeoutMs());
                }
            }
        }),
        /**
         * Uses the adapter's classic discovery and never touches bleComm, so it also runs with a
         * null bleComm.
         */
        BT_DISCOVERY(3 * 1000, new StateHandler() {

            public void onEnter(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
                if (adapter() != null && adapter().isEnabled()) {
                    adapter().startDiscovery();
                }
            }

            public void onCancel(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
                if (adapter() != null && adapter().isEnabled()) {
                    adapter().cancelDiscovery();
                }
            }
        }),
        /**
         * The only single state. wifiScanner is used without a null check, so a sequence
         * containing this state needs a scanner.
         */
        WIFI_DISCOVERY(12 * 1000, new StateHandler() {
            @Override
            public void onEnter(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
                wifiScanner.startDiscovery();
            }

            @Override
            public void onCancel(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
                wifiScanner.stopDiscovery();
            }
        }, true),
        /**
         * STOP's entry sets stopped, so execute schedules no expiry for it and its zero duration
         * is never used.
         */
        STOP(0, new StateHandler() {
            @Override
            public void onEnter(WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
                stateMachine.onInternalStop();
            }
        });

        private long durationMs;

        private StateHandler handler;

        /**
         * When true, execute advances right after entering, and the expiry only ends this state's
         * search.
         */
        private boolean singleState = false;


        DiscoveryState(long durationMs, StateHandler handler) {
            this.durationMs = durationMs;
            this.handler = handler;
        }

        DiscoveryState(long durationMs, StateHandler handler, boolean isSingleState) {
            this(durationMs, handler);
            this.singleState = isSingleState;
        }

        /**
         * 判断当前状态是否是一个单独运行的搜索状态
         */
        static public boolean isSingleState(DiscoveryState state) {
            return state.singleState;
        }

        /**
         * Runs with the machine's lock held, from start's thread or from advanceState. Trace for
         * [WIFI_DISCOVERY, BLE_DISCOVERY, STOP]: Wi-Fi starts and, being single, BLE starts at
         * once through moveToNext, and the Wi-Fi expiry is scheduled for 12 s. At 3 s BLE's expiry
         * cancels its scan and enters STOP, which stops the machine but leaves the timer running
         * because Wi-Fi is still Working. At 12 s Wi-Fi's expiry takes the second branch, ends the
         * search and cancels the timer.
         */
        public void execute(final Timer timer, final StateRecord record, final WifiScanner wifiScanner, final BleComm bleComm, final DiscoveryStateMachine machine) {
            handler.enter(wifiScanner, bleComm, machine, this);
            // For a single state this happens before moveToNext below, so a STOP reached through
            // that call sees this search as Working and keeps the timer.
            record.markWorking();
            if (!isStopped(machine)) {
                // 如果当前是单独的搜索状态，例如wifi搜索，应该马上进入下一个状态
                if (singleState == true) {
                    Log.d("DiscoveryStateMachine", "Current state is single state, so move to next state immediately.");
                    moveToNext(machine);
                }
                // 开启一个定时任务
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Taking the machine's lock serialises the expiry with stop, start's first
                        // step and advanceState.
                        synchronized (machine) {
                            //如果本状态机被停止，那么不应该移动到下一个状态。
                            if (!isStopped(machine)) {
                                handler.cancel(wifiScanner, bleComm, machine, DiscoveryState.this);
                                record.markFinished();
                                if (singleState == false) {
                                    moveToNext(machine);
                                }
                            } else if (singleState && record.state == StateRecord.RecordState.Working) {
                                handler.cancel(wifiScanner, bleComm, machine, DiscoveryState.this);
                                record.markFinished();
                                getTimer(machine).cancel();
                            } else {
                                Log.d("DiscoveryStateMachine", String.format("[%s]State machine has been stopped, so not move to next state.", name()));
                            }
                        }
                    }
                }, durationMs);
            }
        }

        /**
         * 外部调用这个方法以结束本状态
         */
        public void finish(StateRecord record, WifiScanner wifiScanner, BleComm bleComm, DiscoveryStateMachine stateMachine) {
            handler.cancel(wifiScanner, bleComm, stateMachine, this);
            record.markFinished();
        }

        public static StateHandler getHandler(DiscoveryState state) {
            return state.handler;
        }
    }

    public static class StateRecord {
        public enum RecordState {
            NotStart, Working, Finish
        }

        /**
         * Package-visible so the machine and execute read it directly; only markWorking and
         * markFinished change it.
         */
        RecordState state = RecordState.NotStart;

        public void markWorking() {
            state = RecordState.Working;
        }

        public void markFinished() {
            state = RecordState.Finish;
        }
    }

    public interface OnStopListener {
        void onStop();
    }

    /**
     * Parallel to states: stateRecords[i] tracks states[i], and each start rebuilds them.
     */
    private StateRecord[] stateRecords;

    private WifiScanner wifiScanner;

    private BleComm bleComm;

    /**
     * One non-daemon timer per machine, so every state's expiry runs on its thread, one at a time.
     * It is cancelled once the machine has stopped and no single state's search is left to end.
     */
    private Timer timer = new Timer(false);

    /**
     * Set by stop or by entering STOP and never cleared. It is volatile, and isRunning reads it
     * without the lock.
     */
    private volatile boolean stopped = false;

    /**
     * This machine's own scan timeout.
     */
    private final long timeoutMs;

    private DiscoveryState[] states;

    /**
     * Index of the state entered last. It never passes states.length - 1, and single states at
     * lower indexes may still be Working.
     */
    private int currentIndex = 0;

    private OnStopListener stopListener = null;

    /**
     * durationMs becomes timeoutMs, the timeout handed to BLE scans, not the length of any state.
     */
    public DiscoveryStateMachine(OnStopListener stopListener, long durationMs) {
        this.stopListener = stopListener;
        timeoutMs = durationMs;
    }

    /**
     * Also true before start, since stopped starts false.
     */
    public boolean isRunning() {
        return !stopped;
    }

    /**
     * Requires start first. Does not notify stopListener; only entering STOP does. The current
     * state's record is marked Finish first, so the loop never cancels it twice.
     */
    public synchronized void stop() {
        Log.d("DiscoveryStateMachine", "Stop state machine.");
        stopped = true;
        if (currentIndex < states.length) {
            states[currentIndex].finish(stateRecords[currentIndex], wifiScanner, bleComm, this);
        } else {
            return;
        }
        // 除了即时的状态，我们需要将所有工作中的单独搜索状态都结束掉。
        for (int i = 0; i < stateRecords.length; i++) {
            StateRecord stateRecord = stateRecords[i];
            DiscoveryState state = states[i];
            if (DiscoveryState.isSingleState(state) && stateRecord.state == StateRecord.RecordState.Working) {
                state.finish(stateRecord, wifiScanner, bleComm, this);
            }
        }
        // Cancelling the timer drops every expiry still scheduled, so no state advances after
        // stop.
        timer.cancel();
    }

    /**
     * 不应该外部调用
     */
    private void onInternalStop() {
        Log.d("DiscoveryStateMachine", "Sate machine stop internally.");
        stopped = true;
        // A single state still searching keeps the timer until its own expiry ends the search.
        boolean searching = false;
        for (int i = 0; i < stateRecords.length; i++) {
            searching |= DiscoveryState.isSingleState(states[i]) && stateRecords[i].state == StateRecord.RecordState.Working;
        }
        if (!searching) {
            timer.cancel();
        }
        if (stopListener != null) {
            stopListener.onStop();
        }
    }

    private synchronized void advanceState() {
        if (stopped == false) {
            // If the last state is not STOP, its expiry ends here: stopped stays false, the timer
            // keeps its thread and stopListener is never called.
            if (currentIndex + 1 < states.length) {
                currentIndex += 1;
                states[currentIndex].execute(timer, stateRecords[currentIndex], wifiScanner, bleComm,
                        this);
            } else {
                Log.e("DiscoveryStateMachine", "DiscoveryStateMachine already stop.");
            }
        } else {
            Log.d("DiscoveryStateMachine", "Current state machine already exited, so not move to next any more.");
        }
    }

    /**
     * states must be non-empty. stopped is never reset, so calling start after a stop runs
     * nothing. The first state starts on a separate thread after 50 ms, and a stop() within that
     * window skips it.
     */
    public void start(WifiScanner wifiScanner, BleComm bleComm,
                       final DiscoveryState[] states) {
        this.wifiScanner = wifiScanner;
        this.bleComm = bleComm;
        this.states = states;
        // Records are built fresh on each start, so all begin NotStart.
        stateRecords = new StateRecord[states.length];
        for (int i = 0; i < stateRecords.length; i++) {
            stateRecords[i] = new StateRecord();
        }
        // 线程休眠50ms才触发后续操作，请别删除此处代码。
        currentIndex = 0;
        new Thread() {
            @Override
            public void run() {
                super.run();
                SystemClock.sleep(50);
                // Under the lock, a stop() that arrived during the sleep has already set stopped
                // and the first state is skipped; a later stop waits for execute to finish.
                synchronized (DiscoveryStateMachine.this) {
                    if (stopped == false) {
                        states[currentIndex].execute(timer, stateRecords[currentIndex], wifiScanner, bleComm,
                                DiscoveryStateMachine.this);
                    } else {
                        Log.d("DiscoveryStateMachine", "State machine has been stopped before move to first state.");
                    }
                }
            }
        }.start();
    }

    /**
     * These static accessors expose the machine's private members; execute uses moveToNext,
     * isStopped and getTimer.
     */
    public static void moveToNext(DiscoveryStateMachine machine) {
        machine.advanceState();
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public static WifiScanner getWifiScanner(DiscoveryStateMachine machine) {
        return machine.wifiScanner;
    }

    public static BleComm getBleComm(DiscoveryStateMachine machine) {
        return machine.bleComm;
    }

    public static Timer getTimer(DiscoveryStateMachine machine) {
        return machine.timer;
    }

    public static boolean isStopped(DiscoveryStateMachine machine) {
        return machine.stopped;
    }

    public static StateRecord[] getStateRecords(DiscoveryStateMachine machine) {
        return machine.stateRecords;
    }

    public static DiscoveryState[] getStates(DiscoveryStateMachine machine) {
        return machine.states;
    }

    public static int getCurrentIndex(DiscoveryStateMachine machine) {
        return machine.currentIndex;
    }

    /**
     * Same effect as entering STOP, including the stopListener call and keeping the timer while a
     * single state searches.
     */
    public static void stopInternally(DiscoveryStateMachine machine) {
        machine.onInternalStop();
    }

}
