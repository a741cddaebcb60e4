/*
 * Holds parameter 0x35 as an int height, moved to and from a little-endian payload by the
 * inherited int helpers.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UserHeight extends Parameter {

	public static final int ID = 0x35;

	// sint16 {R/W}
	private int height;

	public static UserHeight fromPayload(byte[] _payload) {
		UserHeight obj = new UserHeight();

		ByteBuffer buf = ByteBuffer.wrap(_payload).order(ByteOrder.LITTLE_ENDIAN);

		obj.height = intFromPayload(buf, 0);

		return obj;
	}

	public final int getHeight() {
		return height;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	@Override
	public byte[] toPayload() {
		// The encoded size is fixed at 2 bytes, the sint16 width noted on the field.
		ByteBuffer buf = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
		intToPayload(buf, 0, height);
		return buf.array();
	}
}
