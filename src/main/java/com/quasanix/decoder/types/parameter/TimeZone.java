/*
 * Holds parameter 0x47 as an int counter, converting between it and a little-endian payload
 * through the inherited int helpers.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TimeZone extends Parameter {

	public static final int ID = 0x47;

	// sint16 {R}
	private int counter;

	public static TimeZone fromPayload(byte[] _payload) {
		TimeZone obj = new TimeZone();

		ByteBuffer buf = ByteBuffer.wrap(_payload).order(ByteOrder.LITTLE_ENDIAN);

		obj.counter = intFromPayload(buf, 0);

		return obj;
	}

	public final int getCounter() {
		return counter;
	}

	public final void setCounter(int counter) {
		this.counter = counter;
	}

	@Override
	public byte[] toPayload() {
		// The output is always exactly 2 bytes, matching the sint16 width noted on the field.
		ByteBuffer buf = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
		intToPayload(buf, 0, counter);
		return buf.array();
	}
}
