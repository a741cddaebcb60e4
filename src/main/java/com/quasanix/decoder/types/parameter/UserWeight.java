/*
 * Holds parameter 0x36 as an int weight, moved to and from a little-endian payload by the
 * inherited int helpers.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UserWeight extends Parameter {

	public static final int ID = 0x36;

	// sint16 {R/W}
	private int weight;

	public static UserWeight fromPayload(byte[] _payload) {
		UserWeight obj = new UserWeight();

		ByteBuffer buf = ByteBuffer.wrap(_payload).order(ByteOrder.LITTLE_ENDIAN);

		obj.weight = intFromPayload(buf, 0);

		return obj;
	}

	public final int getWeight() {
		return weight;
	}

	public final void setWeight(int weight) {
		this.weight = weight;
	}

	@Override
	public byte[] toPayload() {
		// The encoded size is fixed at 2 bytes, the sint16 width noted on the field.
		ByteBuffer buf = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
		intToPayload(buf, 0, weight);
		return buf.array();
	}
}
