/*
 * Holds parameter 0x01 as a long timestamp, read and written through the inherited long helpers in
 * little-endian order.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utc extends Parameter {

	public static final int ID = 0x01;

	// utc {R/W}
	private long timestamp;

	public static Utc fromPayload(byte[] _payload) {
		Utc obj = new Utc();

		ByteBuffer buf = ByteBuffer.wrap(_payload).order(ByteOrder.LITTLE_ENDIAN);

		obj.timestamp = longFromPayload(buf, 0);

		return obj;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public byte[] toPayload() {
		// The returned payload is a 4-byte array even though the field is a long.
		ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		longToPayload(buf, 0, timestamp);
		return buf.array();
	}
}
