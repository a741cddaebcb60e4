/*
 * Describes one step of a BLE device's connection lifecycle as a plain value object. Each static
 * factory builds a fresh instance stamped with its creation time and sets the device, the options
 * and an event name from the EVENT_ constants. Some factories also set a state, a force flag or
 * error details. The same string constants serve as both event names and state values. Only the
 * connecting, connected, service-ready, disconnecting and disconnected factories change state from
 * its disconnected default. All fields are public and mutable, so a receiver sees whatever was
 * last written to them.
 */
package com.brirotro.sdk.ble.event;

import android.bluetooth.BluetoothDevice;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;

/**
 * Connection lifecycle event of a BLE device.
 */
public class ConnectEvent2 {
    public BluetoothDevice device;
    // connect event
    public String event;
    // connection state, default is disconnected
    public String state = ConnectEvent2.EVENT_DISCONNECTED;
    // error code and message record
    public int errorCode;
    public String errorMessage;
    // force disconnect from connected
    public boolean force;
    // creation time of the event
    public long timestamp = System.currentTimeMillis();

    // connect options
    public BleConnectOptions options;

    /**
     * These values are reused as state values, so a receiver tests connection state by comparing
     * state against EVENT_CONNECTING, EVENT_CONNECTED, EVENT_DISCONNECTING or EVENT_DISCONNECTED.
     */
    public static final String EVENT_START_SCAN = "ON_START_SCAN";
    public static final String EVENT_STOP_SCAN = "ON_STOP_SCAN";
    public static final String EVENT_START = "ON_START";
    public static final String EVENT_RESUME = "ON_RESUME";
    public static final String EVENT_CONNECTING = "ON_CONNECTING";
    public static final String EVENT_CONNECTED = "ON_CONNECTED";
    public static final String EVENT_SERVICE_READY = "ON_SERVICE_READY";
    public static final String EVENT_ENABLE_NOTIFY = "ON_ENABLE_NOTIFY";
    public static final String EVENT_DEVICE_READY = "ON_DEVICE_READY";
    public static final String EVENT_DISCONNECTING = "ON_DISCONNECTIING";
    public static final String EVENT_DISCONNECTED = "ON_DISCONNECTED";
    public static final String EVENT_TRY_SCANNING = "ON_TRY_SCANNING";
    public static final String EVENT_TRY_CONNECT = "ON_TRY_CONNECT";
    public static final String EVENT_RETRY_CONNECT = "ON_RETRY_CONNECT";
    public static final String EVENT_ERROR = "ON_ERROR";

    public static ConnectEvent2 startScan(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.options = options;
        connectEvent.event = EVENT_START_SCAN;
        return connectEvent;
    }

    public static ConnectEvent2 stopScan(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.options = options;
        connectEvent.event = EVENT_STOP_SCAN;
        return connectEvent;
    }

    public static ConnectEvent2 resume(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.options = options;
        connectEvent.event = EVENT_RESUME;
        return connectEvent;
    }


    public static ConnectEvent2 start(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.event = EVENT_START;
        connectEvent.options = options;
        return connectEvent;
    }


    public static ConnectEvent2 tryScanning(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.event = EVENT_TRY_SCANNING;
        connectEvent.options = options;
        return connectEvent;
    }

    public static ConnectEvent2 tryConnect(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.event = EVENT_TRY_CONNECT;
        connectEvent.options = options;
        return connectEvent;
    }

    /**
     * Sets event and state to the same constant, as do connected, disconnecting and disconnected.
     */
    public static ConnectEvent2 connecting(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.event = EVENT_CONNECTING;
        connectEvent.state = EVENT_CONNECTING;
        connectEvent.options = options;
        return connectEvent;
    }

    public static ConnectEvent2 connected(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.event = EVENT_CONNECTED;
        connectEvent.state = EVENT_CONNECTED;
        connectEvent.options = options;
        return connectEvent;
    }

    /**
     * Keeps state at connected while event carries the finer step, so state only ever holds one of
     * the four connection values.
     */
    public static ConnectEvent2 serviceReady(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.event = EVENT_SERVICE_READY;
        connectEvent.state = EVENT_CONNECTED;
        connectEvent.options = options;
        return connectEvent;
    }

    /**
     * Unlike serviceReady, this factory and deviceReady leave state at its disconnected default.
     */
    public static ConnectEvent2 enableNotify(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.event = EVENT_ENABLE_NOTIFY;
        connectEvent.options = options;
        return connectEvent;
    }

    public static ConnectEvent2 deviceReady(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.event = EVENT_DEVICE_READY;
        connectEvent.options = options;
        return connectEvent;
    }

    /**
     * Copies force into the event so a receiver can tell a forced disconnect from an ordinary one,
     * and sets state to disconnecting.
     */
    public static ConnectEvent2 disconnecting(BluetoothDevice device, boolean force, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.force = force;
        connectEvent.event = EVENT_DISCONNECTING;
        connectEvent.state = EVENT_DISCONNECTING;
        connectEvent.options = options;
        return connectEvent;
    }


    public static ConnectEvent2 disconnected(BluetoothDevice device, boolean force, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.force = force;
        connectEvent.event = EVENT_DISCONNECTED;
        connectEvent.state = EVENT_DISCONNECTED;
        connectEvent.options = options;
        return connectEvent;
    }

    public static ConnectEvent2 retryConnect(BluetoothDevice device, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.event = EVENT_RETRY_CONNECT;
        connectEvent.options = options;
        return connectEvent;
    }


    /**
     * Error events carry the code and message but leave state at disconnected and force at false.
     * On every other event errorCode stays 0 and errorMessage stays null.
     */
    public static ConnectEvent2 error(BluetoothDevice device, int errorCode, String errorMessage, BleConnectOptions options) {
        ConnectEvent2 connectEvent = new ConnectEvent2();
        connectEvent.device = device;
        connectEvent.errorCode = errorCode;
        connectEvent.errorMessage = errorMessage;
        connectEvent.event = EVENT_ERROR;
        connectEvent.options = options;
        return connectEvent;
    }
}
