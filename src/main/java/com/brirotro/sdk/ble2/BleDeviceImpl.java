package com.brirotro.sdk.ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;

/**
 * Implementation of BleDevice2: stores the system data and asks the
 * connection manager for a connection when requested to connect.
 * Coordinates storage of the open connection.
 */
public final class BleDeviceImpl
  implements BleDevice2 {

  public BluetoothDevice device;
  public Context context;
  public Connection connection;
  public Object tag;

  public boolean autoConnect;

  public DiscoveredDevice callback;

  /**
   * Create a new device wrapping the system device, along with the
   * system context and its callback.
   */
  public BleDeviceImpl(BluetoothDevice device,
                Context context,
                DiscoveredDevice callback) {
    this.device = device;
    this.context = context;
    this.callback = callback;
    // Devices start with auto-connect on until setAutoConnect(false) is called.
    this.autoConnect = true;
  }

  /**
   * Get the name of the device.
   */
  @Override
  public String getName() {
    // A missing system name becomes an empty string, so toString never prints "null".
    if (null == this.device.getName()) {
      return "";
    } else {
      return this.device.getName();
    }
  }

  /**
   * Get an application-specific arbitration object.
   */
  @Override
  public Object getTag() {
    return this.tag;
  }


  /**
   * Returns a human-readable representation of this device.
   */
  @Override
  public String toString() {
    return getName() + " " + getAddress();
  }

  /**
   * Get the current BLE connection for the device. Returns the null pointer "null" if this device
   * is not currently connected.
   */
  @Override
  public Connection getConnection() {
    return this.connection;
  }

  /**
   * Get the connection state of this device: the state of the current connection, or
   * BluetoothProfile.STATE_DISCONNECTED when there is none.
   */
  @Override
  public int getState() {
    if (null != getConnection()) {
      return getConnection().getState();
    } else {
      return BluetoothProfile.STATE_DISCONNECTED;
    }
  }

  @Override
  public String getAddress() {
    return device.getAddress();
  }

  /**
   * Returns the auto-connect flag of this device.
   */
  @Override
  public boolean isAutoConnect() {
    return autoConnect;
  }

  /**
   * Opens a new connection with this device through the connection manager.
   *
   * @param connectCallback Connection callback to receive state change
   *                        messages.
   * @return the new connection.
   * @throws IOException if this device is already connected or connecting.
   */
  @Override
  public Connection connect(ConnectionCallback connectCallback) throws IOException {
    int state = getState();
    Logger2.logMethod("connect in state " + state);
    // Both checks apply: a stored connection blocks a new one even if its state is already
    // disconnected, until disconnect or clearConnection drops it.
    if ((null != this.connection) || (BluetoothProfile.STATE_DISCONNECTED != state)) {
      throw new IOException("Already connected or connecting... ");
    }

    // The connection is stored before returning, so a second connect call throws instead of
    // opening a parallel one.
    this.connection = ConnectionManager2.getInstance().connect(this, connectCallback);
    return this.connection;
  }

  /**
   * Attach a tag-object to this device. No checking or arbitration is done on
   * this tag.
   *
   * @param tag The arbitration tag to store with this device.
   */
  @Override
  public void setTag(Object tag) {
    this.tag = tag;
  }

  /**
   * Sets the auto-connect flag of this device.
   *
   * @param autoConnect the new flag value.
   */
  @Override
  public void setAutoConnect(boolean autoConnect) {
    this.autoConnect = autoConnect;
  }

  @Override
  public DiscoveredDevice getCallback() {
    return callback;
  }

  /**
   * Closes and forgets the current connection; does nothing when there is none.
   */
  public void disconnect() {
    if (null != this.connection) {
      try {
        this.connection.disconnect();
      } catch (Exception e) {
        Logger2.logMethod("disconnect failed: " + e);
      } finally {
        // Cleared even if disconnect throws, so connect can be called again.
        this.connection = null;
      }
    }
  }

  public Context getContext() {
    return context;
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  /**
   * Drops the stored connection without closing it, so connect can be called again.
   */
  public void clearConnection() {
    this.connection = null;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * Replaces the callback unless the current one is the same as the given one.
   *
   * @return false if the callback was kept, true if it was replaced.
   */
  public boolean setCallback(DiscoveredDevice dcb) {
    // A null current callback is always replaced; otherwise an equivalent one is kept.
    if (null != callback && callback.isSameAs(dcb)) {
      return false;
    }
    this.callback = dcb;
    return true;
  }
}
