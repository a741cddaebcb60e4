/*
 * Carries one GATT event or operation request between the Android Bluetooth callbacks and the
 * gatt2 handlers: the BluetoothGatt, the characteristic or descriptor involved, an operation type,
 * status values, MTU and an optional GattPacket. The packet constructor looks up the packet's
 * characteristic in the gatt's services and sets its write type, so services must already be
 * discovered for that lookup to find it. Service and characteristic UUIDs are derived from the
 * stored characteristic rather than kept separately.
 */
package com.brirotro.sdk.gatt2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.brirotro.sdk.codec.DeviceLookup;

import java.util.UUID;

@SuppressLint("NewApi")
public class GattMessage {

	public BluetoothGatt gatt;
	public BluetoothGattCharacteristic characteristic;
	public GattOperationType action;
	public String label;
	public int status;
	public int newState;
	public int rssi;
	public int mtuValue;
	public BluetoothGattDescriptor descriptor;
    public String macAddress;
	/**
	 * Defaults to true; only setReady changes it.
	 */
	public boolean ready = true;

    public BluetoothGatt getGatt() {
		return gatt;
	}

	public GattPacket getDataPacket() {
		return dataPacket;
	}

	public GattPacket dataPacket;

	public GattMessage(BluetoothGatt gatt) {
		this.gatt = gatt;
		// The address is read once from the device; with no gatt or device it stays null.
		if (this.gatt != null
				&& this.gatt.getDevice() != null) {

			this.macAddress = this.gatt.getDevice().getAddress();
		}

	}

	public GattMessage(BluetoothGatt gatt, GattPacket packet) {
		this.gatt = gatt;
		this.dataPacket = packet;
		if (this.gatt != null
				&& this.gatt.getDevice() != null) {

			this.macAddress = this.gatt.getDevice().getAddress();
		}
		if (packet != null && gatt != null) {
			BluetoothGattCharacteristic defaultCharacteristic = DeviceUtils.findCharacteristicByUuid(gatt.getServices(), packet.getCharacteristic());

			if (defaultCharacteristic != null) {
				int mode = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
				// Any write mode other than WRITE_TYPE_NO_RESPONSE, including unknown values,
				// becomes WRITE_TYPE_DEFAULT.
				if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE != packet.getWriteMode()) {
					mode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
				}
				// setWriteType changes the characteristic object held in the gatt's service list,
				// so the mode also applies to later writes through it; with no match,
				// characteristic stays null and both UUID getters return null.
				defaultCharacteristic.setWriteType(mode);
				this.characteristic =  defaultCharacteristic;
			}
		}

	}

	public void setMtuValue(int mtuValue) {
		this.mtuValue = mtuValue;
	}

	public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
		this.characteristic = characteristic;
	}

	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	public void setAction(GattOperationType action) {
		this.action = action;
	}

	public GattOperationType getAction() {
		return action;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	public String toString() {
		return "IBGattMessage [status=" + status
				+ ", newState=" + newState
				+ ", rssi=" + rssi
				+ ", gatt=" + gatt
				+ ", macAddress=" + macAddress
				+ ", service=" + DeviceLookup.shortUuid(getServiceUuid())
				+ ", characteristic=" + DeviceLookup.shortUuid(getCharacteristicUuid())
				+ ", descriptor=" + descriptor
				+ ", action=" + action
				+ ", dataPacket=" + dataPacket
				+ "]";
	}

	/**
	 * Unlike toString, leaves out status, state, rssi, address and descriptor, and adds mtuValue.
	 */
	public String toDebugString() {
		return "IBGattMessage [" + "gatt=" + DeviceLookup.gattToString(gatt)
				+ ", service=" +  DeviceLookup.shortUuid(getServiceUuid())
				+ ", characteristic=" + DeviceLookup.shortUuid(getCharacteristicUuid())
                + ", action=" + action
                + ", mtuValue=" + mtuValue
                + ", dataPacket=" + dataPacket
				+ "]";
	}

	public UUID getCharacteristicUuid() {
		if (this.characteristic == null)
			return null;

		return this.characteristic.getUuid();
	}

	public UUID getServiceUuid() {
		// Null when there is no characteristic or it has no service, so toString can still format
		// such messages.
		if (this.characteristic == null)
			return null;

		if (this.characteristic.getService() == null)
			return null;

		return this.characteristic.getService().getUuid();
	}

	public int getMtuValue() {
		return mtuValue;
	}

}
