package com.brirotro.sdk.config;

import com.brirotro.sdk.gatt.BleCallbacks;
import com.brirotro.sdk.gatt.GattCallback;

/**
 * Shared, global, connection settings to configure different boolean
 * flags and callbacks
 */
public class ConnectionSettings {
	public static ConnectionSettings instance;
	/**
	 * Null until setHandler is called; getHandler returns it as is.
	 */
	public BleCallbacks.Handler handler;
	/**
	 * Defaults are auto-connect on and secure mode off.
	 */
	public boolean autoConnect = true;
	public boolean secureMode = false;

	/**
	 * Created lazily on first call. The field is public, so it can also be replaced or cleared
	 * directly.
	 */
	public static ConnectionSettings getInstance() {
		if (instance == null) {
			instance = new ConnectionSettings();
		}
		return instance;
	}

	public BleCallbacks.Callback createCallback() {
		// Returns a new GattCallback on every call, never a shared one.
		return new GattCallback();
	}

	public BleCallbacks.Handler getHandler() {
		return handler;
	}

	/**
	 * Returns whether or not the connection should be considered as auto-connect
	 */
	public boolean isAutoConnect() {
		return autoConnect;
	}

	/**
	 * Returns whether the connection should be secured or not
	 */
	public boolean isSecureMode() {
		return secureMode;
	}

	/**
	 * Sets whether or not the connection should be done using auto-connect
	 *
	 * @param autoConnect auto connect
	 * @return the settings
	 */
	public ConnectionSettings setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
		return this;
	}

	/**
	 * Sets a custom connection handler.
	 *
	 * @param handler the handler to manage connection calls
	 * @return the settings
	 */
	public ConnectionSettings setHandler(BleCallbacks.Handler handler) {
		this.handler = handler;
		return this;
	}

	/**
	 * Sets whether or not the connection should be secured.
	 *
	 * @param enabled is the connection to be secured or not
	 * @return the settings
	 */
	public ConnectionSettings setSecureMode(boolean enabled) {
		this.secureMode = enabled;
		return this;
	}
}
