/*
 * Declares, as abstract methods only, the contract of a per-device GATT session handler built on
 * LogRecorder: set-up through initialize with an Android Context, Handler and ConnectionCallback;
 * inbound events such as MTU changes, platform messages, pushed packets, notifications, write
 * results and disconnects; and outbound requests such as GATT actions and characteristic writes.
 * It holds no state and enforces no order of calls, leaving all behaviour to subclasses.
 */
package com.brirotro.sdk.gatt2;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brirotro.sdk.log4.LogRecorder;
import com.brirotro.sdk.push.PushMessage;

import java.util.UUID;

public abstract class GattHandler extends LogRecorder {

	public abstract void initialize(Context ctx, Handler handler,
									ConnectionCallback callback);

	public abstract void handleMtuChanged(BluetoothGatt gatt, int mtu,
										  int status);

	public abstract void handleMessage(Message msg);

	public abstract void processPacket(PushMessage packet);

	public abstract void dispatchAction(final GattOperationType action,
										final GattMessage message);

	public abstract void sendAction(GattOperationType action,
									UUID service, UUID characteristic);

	public abstract void notifyResult(DeviceConnection connection,
									  GattServices services, int reconnectCount);

	public abstract void handleResult(DisconnectReason result);

	public abstract void deliverNotification(UUID service, UUID characteristic,
			byte[] data);

	/**
	 * Like deliverNotification, but for a finished write, and also carries its GattPacket for
	 * reporting the result.
	 */
	public abstract void deliverWriteResult(UUID service,
			UUID characteristic, byte[] data, GattPacket callback);

	public abstract boolean checkFlag(int status);

	public abstract boolean acceptsValue(UUID characteristic, int flag,
			byte[] value);

	public abstract void markDisconnected(int status);

	public abstract void writeCharacteristicNoResponse(UUID service,
			UUID characteristic, byte[] data);

	public abstract void handleStatusMessage(String message);

	public abstract String getDeviceAddress();

	public abstract String getMessageLabel();
}
