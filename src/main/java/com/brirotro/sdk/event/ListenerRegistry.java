/*
 * Lazily created singleton that holds the four listener lists used by Dispatcher, plus a Handler
 * for the main thread. The add and remove methods change the lists directly, and the get methods
 * return copies for iterating. post runs a Runnable on the main thread.
 */
package com.brirotro.sdk.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {

    public static ListenerRegistry instance;
    public List<Dispatcher.DataListener> dataListeners;

    public List<Dispatcher.ConnectionListener> connectionListeners;
    public List<Dispatcher.TaskListener> taskListeners;
    public List<Dispatcher.ProgressListener> stepListeners;


    /**
     * Bound to the main Looper at construction, so Runnables posted to it run on the main thread
     * whichever thread created the registry.
     */
    public Handler mainHandler;

    public ListenerRegistry() {
        dataListeners = new ArrayList<>();
        connectionListeners = new ArrayList<>();
        taskListeners = new ArrayList<>();
        stepListeners = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    public void addConnectionListener(Dispatcher.ConnectionListener connectionListener) {
        // Adding the same listener twice is allowed and gives it two calls per event. Each remove
        // call drops one occurrence, and removing an absent listener does nothing.
        connectionListeners.add(connectionListener);
    }

    public void addDataListener(Dispatcher.DataListener dataListener) {
        dataListeners.add(dataListener);
    }

    public void addTaskListener(Dispatcher.TaskListener taskListener) {
        taskListeners.add(taskListener);
    }

    public void addStepListener(Dispatcher.ProgressListener stepListener) {
        stepListeners.add(stepListener);
    }

    public void post(Runnable runnable) {
        // On the main thread, the Runnable runs before post returns. From any other thread it is
        // queued and runs after post has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public List<Dispatcher.DataListener> getDataListeners() {
        // A new list is built on each call, so iterating it is unaffected by listeners being added
        // or removed meanwhile.
        List<Dispatcher.DataListener> tempList = new ArrayList<>();
        tempList.addAll(dataListeners);
        return tempList;
    }

    public void removeConnectionListener(Dispatcher.ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    public void removeDataListener(Dispatcher.DataListener dataListener) {
        dataListeners.remove(dataListener);
    }

    public void removeTaskListener(Dispatcher.TaskListener taskListener) {
        taskListeners.remove(taskListener);
    }

    public void removeStepListener(Dispatcher.ProgressListener stepListener) {
        stepListeners.remove(stepListener);
    }

    public List<Dispatcher.ConnectionListener> getConnectionListeners() {
        List<Dispatcher.ConnectionListener> tempList = new ArrayList<>();
        tempList.addAll(connectionListeners);
        return tempList;
    }

    public List<Dispatcher.TaskListener> getTaskListeners() {
        List<Dispatcher.TaskListener> tempList = new ArrayList<>();
        tempList.addAll(taskListeners);
        return tempList;
    }

    public List<Dispatcher.ProgressListener> getStepListeners() {
        List<Dispatcher.ProgressListener> tempList = new ArrayList<>();
        tempList.addAll(stepListeners);
        return tempList;
    }
}
