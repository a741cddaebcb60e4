/*
 * Maps parameter 0x2B between a one-byte payload and a TxPowerModes constant. fromPayload looks
 * the byte up with findByValue, and toPayload writes the constant's code back as one byte.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Changes the system TX power.
 */
public class TxPower extends Parameter {

	/**
	 * Wire codes run from 0 to 8 in declaration order, with TX_N_40 at 0 up to TX_4 at 8.
	 */
	public enum TxPowerModes {
		TX_N_40(0), 
		TX_N_30(1), 
		TX_N_20(2), 
		TX_N_16(3), 
		TX_N_12(4), 
		TX_N_8(5), 
		TX_N_4(6), 
		TX_0(7), 
		TX_4(8);
		
		private final int value;

		private TxPowerModes(int value) {
			this.value = value;
		}

		/**
		 * Scans values() linearly and returns null when no constant has the code, for example 9.
		 */
		public final static TxPowerModes findByValue(int val) {
			TxPowerModes[] availableValues = TxPowerModes.values();
			for (TxPowerModes value : availableValues) {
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

	public static final int ID = 0x2B;

	// enum {R}
	private TxPowerModes txPowerMode;

	public static TxPower fromPayload(byte[] _payload) {
		TxPower obj = new TxPower();

		ByteBuffer buf = ByteBuffer.wrap(_payload).order(ByteOrder.LITTLE_ENDIAN);

		// A code outside 0–8 leaves txPowerMode null.
		obj.txPowerMode = TxPowerModes.findByValue(byteFromPayload(buf, 0));

		return obj;
	}

	public final TxPowerModes getTxPowerMode() {
		return txPowerMode;
	}

	public final void setTxPowerMode(TxPowerModes txPowerMode) {
		this.txPowerMode = txPowerMode;
	}

	@Override
	public byte[] toPayload() {
		// Requires a non-null txPowerMode, since getValue is called on it; TX_0 encodes as the
		// single byte 7.
		ByteBuffer buf = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
		byteToPayload(buf, 0, (byte) txPowerMode.getValue());
		return buf.array();
	}
}
