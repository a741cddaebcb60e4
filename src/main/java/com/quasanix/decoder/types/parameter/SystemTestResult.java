/*
 * Wraps the 4-byte little-endian result of parameter 0x48: fromPayload decodes it from a payload,
 * and toPayload encodes it back.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SystemTestResult extends Parameter {

	public static final int ID = 0x48;

	// uint32 {R}
	private int testResult;

	public static SystemTestResult fromPayload(byte[] _payload) {
		SystemTestResult obj = new SystemTestResult();

		ByteBuffer buf = ByteBuffer.wrap(_payload).order(
				ByteOrder.LITTLE_ENDIAN);

		// This absolute read at index 0 needs at least 4 bytes; bytes 01 00 00 00 give 1, and FF
		// FF FF FF give -1 because the uint32 is held in a signed int.
		obj.testResult = buf.getInt(0);

		return obj;
	}

	public final int getTestResult() {
		return testResult;
	}

	public final void setTestResult(int testResult) {
		this.testResult = testResult;
	}

	@Override
	public byte[] toPayload() {
		ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(0, testResult);
		return buf.array();
	}
}
