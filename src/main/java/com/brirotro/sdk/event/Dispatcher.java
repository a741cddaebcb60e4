/*
 * Broadcasts SDK events to the listener lists kept by ListenerRegistry. Each notify method wraps
 * delivery in a Runnable and hands it to ListenerRegistry.post. Listeners therefore run on the
 * Android main thread: at once when called from it, otherwise later. Inside the Runnable, a fresh
 * copy of the matching list is fetched and each listener is called in registration order. Task
 * events go to TaskListener, step events to ProgressListener and data events to DataListener.
 * Scan, connection, power and device-found events go to ConnectionListener.
 */
package com.brirotro.sdk.event;

import com.brirotro.sdk.records.RecordInfo;
import com.brirotro.sdk.records.RecordItem;
import com.brirotro.sdk.bleevent.ConnectionStateEvent;
import com.brirotro.sdk.bleevent.DeviceFoundEvent;
import com.brirotro.sdk.bleevent.DataWriteEvent;
import com.brirotro.sdk.bleevent.DataReadEvent;
import com.brirotro.sdk.bleevent.DataNotifyEvent;

import java.util.List;

public class Dispatcher {
    /**
     * The list is read when the Runnable runs, not when this method is called. With a posted
     * delivery, a listener added or removed in between is included or left out accordingly.
     */
    public static void notifyTaskFailed() {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Looping over a copy lets a listener add or remove listeners from inside its
                // callback. An exception thrown by a listener leaves the loop, so the listeners
                // after it miss the event.
                for (Dispatcher.TaskListener taskListener : ListenerRegistry.getInstance().getTaskListeners()) {
                    taskListener.onFailed();
                }
            }
        });
    }

    /**
     * The value is passed on unchanged; no range is enforced here.
     */
    public static void notifyTaskProgress(final int progress) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.TaskListener taskListener : ListenerRegistry.getInstance().getTaskListeners()) {
                    taskListener.onProgress(progress);
                }
            }
        });
    }

    /**
     * Every listener receives the same recordInfo and fileList objects, so a change one listener
     * makes to the list is seen by the listeners called after it.
     */
    public static void notifyTaskResult(final RecordInfo recordInfo, final List<RecordItem> fileList) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.TaskListener taskListener : ListenerRegistry.getInstance().getTaskListeners()) {
                    taskListener.onResult(recordInfo, fileList);
                }
            }
        });
    }

    /**
     * The parameters are final so the anonymous Runnable can capture them. The same references are
     * delivered, but the objects they point to may change before a posted Runnable runs.
     */
    public static void notifyDeviceFound(final DeviceFoundEvent device) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.ConnectionListener listener : ListenerRegistry.getInstance().getConnectionListeners()) {
                    listener.onDeviceFound(device);
                }
            }
        });
    }

    public static void notifyConnectionState(final ConnectionStateEvent state) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.ConnectionListener listener : ListenerRegistry.getInstance().getConnectionListeners()) {
                    listener.onConnectionStateChanged(state);
                }
            }
        });
    }

    /**
     * Write, read and notify events all go to DataListener listeners.
     */
    public static void notifyDataWritten(final DataWriteEvent event) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.DataListener listener : ListenerRegistry.getInstance().getDataListeners()) {
                    listener.onDataWritten(event);
                }
            }
        });
    }

    public static void notifyDataRead(final DataReadEvent event) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.DataListener listener : ListenerRegistry.getInstance().getDataListeners()) {
                    listener.onDataRead(event);
                }
            }
        });
    }

    public static void notifyDataNotified(final DataNotifyEvent event) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.DataListener listener : ListenerRegistry.getInstance().getDataListeners()) {
                    listener.onDataNotified(event);
                }
            }
        });
    }

    public static void notifyScanState(final boolean started) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.ConnectionListener listener : ListenerRegistry.getInstance().getConnectionListeners()) {
                    listener.onScanStateChanged(started);
                }
            }
        });
    }

    public static void notifyTaskFinished() {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.TaskListener taskListener : ListenerRegistry.getInstance().getTaskListeners()) {
                    taskListener.onFinish();
                }
            }
        });
    }

    /**
     * Step events reach ProgressListener: notifyStepChanged calls onStepChanged,
     * notifyStepProgress calls onProgress and notifyStepFinished calls onFinish.
     */
    public static void notifyStepChanged(final int step) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.ProgressListener stepListener : ListenerRegistry.getInstance().getStepListeners()) {
                    stepListener.onStepChanged(step);
                }
            }
        });
    }

    public static void notifyPowerState(final boolean enabled) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.ConnectionListener listener : ListenerRegistry.getInstance().getConnectionListeners()) {
                    listener.onPowerStateChanged(enabled);
                }
            }
        });
    }

    public static void notifyTaskStarted() {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.TaskListener taskListener : ListenerRegistry.getInstance().getTaskListeners()) {
                    taskListener.onStart();
                }
            }
        });
    }

    /**
     * Distinct from notifyTaskProgress, which calls TaskListener.onProgress. A listener
     * implementing both interfaces must be registered in each list to get both.
     */
    public static void notifyStepProgress(final int progress) {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.ProgressListener stepListener : ListenerRegistry.getInstance().getStepListeners()) {
                    stepListener.onProgress(progress);
                }
            }
        });
    }

    public static void notifyStepFinished() {
        ListenerRegistry.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Dispatcher.ProgressListener stepListener : ListenerRegistry.getInstance().getStepListeners()) {
                    stepListener.onFinish();
                }
            }
        });
    }

    /**
     * Registered through addStepListener and kept in the step list.
     */
    public interface ProgressListener {
        void onProgress(int progress);

        void onStepChanged(int step);

        void onFinish();
    }

    /**
     * Called by the notifyTask methods. No order among onStart, onProgress, onResult, onFinish and
     * onFailed is enforced here; each arrives as its notify method is called.
     */
    public interface TaskListener {
        void onProgress(int progress);

        void onResult(RecordInfo recordInfo, List<RecordItem> fileList);

        void onStart();

        void onFinish();

        void onFailed();
    }

    public interface DataListener {

        void onDataWritten(DataWriteEvent event);

        void onDataRead(DataReadEvent event);

        void onDataNotified(DataNotifyEvent event);

    }

    /**
     * onScanStateChanged and onPowerStateChanged get the boolean exactly as passed to
     * notifyScanState and notifyPowerState.
     */
    public interface ConnectionListener {
        void onScanStateChanged(boolean bleState);

        void onConnectionStateChanged(ConnectionStateEvent state);

        void onPowerStateChanged(boolean powered);

        void onDeviceFound(DeviceFoundEvent device);
    }
}
