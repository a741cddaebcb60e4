/*
 * Acts as the shared device context: init builds each protocol and task component with this object
 * as its context, and the getters hand those same instances back to callers. Outgoing bytes go
 * through writeBytes into the queue of a DataQueueThread. That thread's loop passes queued items
 * one at a time to its onData, pausing 200 ms after each. Connection state, the DeviceConfig and
 * the error listener are plain fields shared with the components through this object. The
 * component fields are filled by init, and writeBytes has an effect only after startDataThread has
 * installed a thread.
 */
package com.brirotro.sdk.ble;

import android.content.Context;

import com.zendatro.utils.KeepNotProguard;
import com.zendatro.whealthService.task.BodyTempReader;
import com.zendatro.whealthService.task.TestPaperTask;
import com.brirotro.sdk.entity.DeviceConfig;
import com.brirotro.sdk.device.AckHandler;
import com.brirotro.sdk.device.CommandHandler;
import com.brirotro.sdk.device.ConnectIntervalTask;
import com.brirotro.sdk.device.DeviceTask;
import com.brirotro.sdk.device.EventHandler;
import com.brirotro.sdk.device.SessionHandler;
import com.brirotro.sdk.device.StreamHandler;
import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.protocol3.FrameDispatcher;

import java.util.ArrayList;
import java.util.List;

@KeepNotProguard
public final class BleDevManager implements DeviceContext {

    public static final String TAG = "BleDevManager";

    public SessionHandler sessionHandler;
    public CommandHandler commandHandler;
    public EventHandler eventHandler;
    public DeviceTask deviceTask;
    public ConnectIntervalTask connectIntervalTask;
    public FrameDispatcher frameDispatcher;
    public BodyTempReader bodyTempReader;
    public StreamHandler streamHandler;
    public AckHandler ackHandler;
    public TestPaperTask testPaperTask;

    /**
     * Null while no queue thread is installed; writeBytes then drops its data.
     */
    public DataQueueThread dataThread;
    public DeviceConfig deviceConfig;

    /**
     * Starts false; set by setActive and read by isConnected.
     */
    public boolean connected;

    /**
     * May stay null, in which case onError drops the error without reporting it.
     */
    public ErrorListener errorListener;

    @Override
    public void setListener(DeviceConfig config) {
        this.deviceConfig = config;
    }

    @Override
    public FrameDispatcher getFrameDispatcher() {
        return frameDispatcher;
    }

    @Override
    public void sendCommand(byte command, byte param) {
    }

    @KeepNotProguard
    public void stopDataThread() {
        // Interrupting clears the thread's queue, so bytes not yet passed to onData are lost.
        // Nulling the field makes writeBytes drop data until startDataThread installs a new
        // thread.
        if (dataThread != null) {
            dataThread.interrupt();
            dataThread = null;
        }
    }

    @Override
    public BodyTempReader getTask() {
        return bodyTempReader;
    }

    @Override
    public SessionHandler getSession() {
        return sessionHandler;
    }

    @Override
    public CommandHandler getCommandHandler() {
        return commandHandler;
    }

    @Override
    public DeviceTask getDataHandler() {
        return deviceTask;
    }

    @Override
    public StreamHandler getStreamHandler() {
        return streamHandler;
    }

    @Override
    public void writeBytes(byte[] data) {
        // Data is dropped silently both when no thread is installed and when it is null, so this
        // path never queues a null.
        if (dataThread != null) {
            if (data != null) {
                dataThread.enqueue(data);
            }
        }
    }

    @Override
    public ConnectIntervalTask getPacketHandler() {
        return connectIntervalTask;
    }

    @Override
    public EventHandler getEventHandler() {
        return eventHandler;
    }

    @Override
    public DeviceConfig getListener() {
        return deviceConfig;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public TestPaperTask getTestPaperTask() {
        return testPaperTask;
    }

    @Override
    public void reset() {

    }

    @Override
    public void setActive(boolean connected) {
        this.connected = connected;
    }

    @Override
    public AckHandler getAckHandler() {
        return ackHandler;
    }

    @KeepNotProguard
    public void init(Context context, ErrorListener listener) {
        errorListener = listener;
        // Each component is built with this object as its context. Calling init again replaces all
        // of them with new instances.
        ackHandler = new AckHandler(this);
        eventHandler = new EventHandler(this);
        connectIntervalTask = new ConnectIntervalTask(this);
        frameDispatcher = new FrameDispatcher(this);
        deviceTask = new DeviceTask(this);
        streamHandler = new StreamHandler(context, this);
        testPaperTask = new TestPaperTask(context, this);
        commandHandler = new CommandHandler(this);
        bodyTempReader = new BodyTempReader(this);
        sessionHandler = new SessionHandler(context, this);
    }

    @Override
    public void onError(Throwable error) {
        if (errorListener != null) {
            errorListener.onError(error);
        }
    }

    @KeepNotProguard
    public void startDataThread(DataQueueThread thread) {
        if (dataThread != null) {
            // The earlier thread is interrupted first, which discards its pending data, so later
            // writeBytes data goes only to the new thread.
            stopDataThread();
        }
        dataThread = thread;
        // Thread.start throws IllegalThreadStateException for a thread that was already started,
        // so each call needs a fresh DataQueueThread.
        thread.start();
    }


    public interface ErrorListener {
        void onError(Throwable error);
    }

    @KeepNotProguard
    public abstract static class DataQueueThread extends Thread {
        /**
         * Guarded by its own monitor: enqueue, interrupt and the run loop all lock it, and wait
         * and notify on it wake the loop.
         */
        public final List<byte[]> dataQueue = new ArrayList<>();

        /**
         * Set by start before the thread runs and cleared by interrupt; the run loop ends at its
         * next check once this is false.
         */
        public boolean running;

        @KeepNotProguard
        @Override
        public void interrupt() {
            synchronized (dataQueue) {
                dataQueue.clear();
            }
            running = false;
            // Wakes the loop out of wait or sleep so it can see that running is false.
            super.interrupt();
        }

        public void enqueue(byte[] data) {
            synchronized (dataQueue) {
                dataQueue.add(data);
                // Wakes the run loop if it is waiting on an empty queue. With no waiter this has
                // no effect, and the loop finds the item on its next pass.
                dataQueue.notify();
            }
        }

        // Waits for queued data, hands the oldest item to onData and pauses 200 ms between items.
        @Override
        public void run() {
            while (running) {
                // The lock is held through onData, so enqueue and interrupt calls wait until the
                // current item has been handled.
                synchronized (dataQueue) {
                    if (dataQueue.isEmpty()) {
                        try {
                            // If the wait ends with the queue still empty, as when interrupt has
                            // cleared it, remove(0) below throws IndexOutOfBoundsException and the
                            // catch logs it.
                            dataQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // The item is taken off before onData, so one that makes it throw is
                        // dropped and does not hold back the items behind it.
                        onData(dataQueue.remove(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Caps the rate at about five items per second; an interrupt cuts the pause
                    // short.
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
            }

        }

        @KeepNotProguard
        @Override
        public synchronized void start() {
            // running must be true before super.start, or run would find it false and return at
            // once.
            running = true;
            super.start();
        }
        @KeepNotProguard
        public abstract void onData(byte[] data);
    }
}
