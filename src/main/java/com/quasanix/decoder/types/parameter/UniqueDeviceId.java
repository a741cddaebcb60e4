/*
 * Carries parameter 0x12 as a string, decoded from the whole payload and encoded into a fixed-size
 * buffer.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UniqueDeviceId extends Parameter {

	public static final int ID = 0x12;

	// utf8s {R}
	private String device_id;

	public static UniqueDeviceId fromPayload(byte[] _payload) {
		UniqueDeviceId obj = new UniqueDeviceId();

		ByteBuffer buf = ByteBuffer.wrap(_payload).order(ByteOrder.LITTLE_ENDIAN);

		// The entire payload length is passed, so every byte received goes to the string helper.
		obj.device_id = stringFromPayload(buf, 0, _payload.length);

		return obj;
	}

	public final String getDevice_id() {
		return device_id;
	}

	public final void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	@Override
	public byte[] toPayload() {
		// The result is always the full 100-byte array, whatever the string's length.
		ByteBuffer buf = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
		stringToPayload(buf, 0, device_id);
		return buf.array();
	}
}
