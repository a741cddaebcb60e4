/*
 * Pairs one BluetoothGatt handle with its connection Status, a busy flag and a deviceIndex, all of
 * which callers set directly.
 */
package com.ellelor.communication.base.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Ble connect info class
 * 
 * @Description Ble connect info class
 */
class BleDevice {
	public static enum Status {
		NotConnected, Connecting, Connected, Disconnected
	};

	public void setStatus(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	private boolean busy = false;
	private final BluetoothGatt gatt;
	private Status status;

	public int deviceIndex = 0;

	/**
	 * A new device starts as NotConnected, and its gatt handle cannot be replaced afterwards.
	 */
	public BleDevice(BluetoothGatt gatt) {
		this.gatt = gatt;
		this.status = Status.NotConnected;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}
}
