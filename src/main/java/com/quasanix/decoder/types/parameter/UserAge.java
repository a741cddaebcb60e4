/*
 * Holds parameter 0x34, a single-byte age, read from and written to a one-byte payload.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UserAge extends Parameter {

	public static final int ID = 0x34;

	// uint8 {R/W}
	private byte age;

	public static UserAge fromPayload(byte[] _payload) {
		UserAge obj = new UserAge();

		ByteBuffer buf = ByteBuffer.wrap(_payload).order(ByteOrder.LITTLE_ENDIAN);

		// Java bytes are signed, so a uint8 of 200 is held here and returned by getAge as -56.
		obj.age = byteFromPayload(buf, 0);

		return obj;
	}

	public final byte getAge() {
		return age;
	}

	public final void setAge(byte age) {
		this.age = age;
	}

	@Override
	public byte[] toPayload() {
		ByteBuffer buf = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
		byteToPayload(buf, 0, age);
		return buf.array();
	}
}
