/*
 * Converts parameter 0x37 between one payload byte and a Sex constant. Codes are looked up with
 * findByValue on read, and getValue is written on write.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UserGender extends Parameter {

	/**
	 * Codes are 1 for FEMALE and 2 for MALE; 0 matches neither.
	 */
	public enum Sex {
		FEMALE(1), 
		MALE(2);

		private final int value;

		private Sex(int value) {
			this.value = value;
		}

		/**
		 * Scans every constant and returns null if none has the code.
		 */
		public final static Sex findByValue(int val) {
			Sex[] availableValues = Sex.values();
			for (Sex value : availableValues) {
				if (value.value == val) {
					return value;
				}
			}
			return null;
		}

		public final int getValue() {
			return value;
		}
	}

	public static final int ID = 0x37;

	// enum {R/W}
	private Sex sex;

	public static UserGender fromPayload(byte[] _payload) {
		UserGender obj = new UserGender();

		ByteBuffer buf = ByteBuffer.wrap(_payload).order(ByteOrder.LITTLE_ENDIAN);

		// Any byte other than 1 or 2 leaves sex null.
		obj.sex = Sex.findByValue(byteFromPayload(buf, 0));

		return obj;
	}

	public final Sex getSex() {
		return sex;
	}

	public final void setSex(Sex sex) {
		this.sex = sex;
	}

	@Override
	public byte[] toPayload() {
		// Needs sex set to a non-null value, since getValue is called on it; MALE encodes as the
		// single byte 2.
		ByteBuffer buf = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
		byteToPayload(buf, 0, (byte) sex.getValue());
		return buf.array();
	}
}
