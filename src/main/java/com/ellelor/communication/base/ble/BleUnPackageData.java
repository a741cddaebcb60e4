/*
 * Turns BLE notification packets into command frames for a NewDataCallback. Byte 2 selects the
 * path: types 240 and 0 are single packets passed on at once, while types below 160 are pieces of
 * a longer frame. Those pieces are kept by their byte-3 sequence number until all have arrived.
 * The order array, built from the first piece, fixes both the expected sequence numbers and the
 * join order.
 */
package com.ellelor.communication.base.ble;

import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class BleUnPackageData {

	private int[] order = null;
	private final Map<Integer, byte[]> packets = new HashMap<Integer, byte[]>();
	private int command;
	private NewDataCallback callback;

	private static final int SEQ_NEW = 101;
	private static final int SEQ_BAD = 102;
	private static final int SEQ_REPEAT = 103;

	private int lastSequence = -1;

	/**
	 * A sequence counts as new only while no order exists; once the order is built, any number
	 * outside it counts as bad.
	 */
	private int checkSequence(int seq) {
		if (order == null) {
			return SEQ_NEW;
		} else {
			for (int i : order) {
				if (seq == i) {
					return SEQ_REPEAT;
				}
			}
		}

		return SEQ_BAD;
	}

	/**
	 * Sequence numbers step by 2 and wrap at 256, and the piece whose index is total-1 lands
	 * first. Example: total 3, index 0 and seq 10 give count 3, before 2 and order [6, 8, 10].
	 */
	private void buildSequenceOrder(int total, int index, int seq) {
		order = null;
		order = new int[total];
		order[index] = seq;
		// before
		int count = total - index;
		int before = count - 1;
		for (int i = 0; i <= before; i++) {
			int seqBefore = seq - (before - i) * 2;
			if (seqBefore < 0) {
				seqBefore += 256;
			}
			order[i] = seqBefore;
		}

		// later
		for (int i = count; i < total; i++) {
			int seqAfter = seq + (i - before) * 2;
			if (seqAfter > 255) {
				seqAfter -= 256;
			}
			order[i] = seqAfter;
		}
	}

	private void resetSequence(int total, int index, int seq) {
		order = new int[total];
		buildSequenceOrder(total, index, seq);
	}

	public BleUnPackageData() {

		packets.clear();
	}

	public void addBleCommCallback(NewDataCallback callback) {
		this.callback = callback;
	}

	public synchronized void unPackageData(byte[] data) {
		if (data == null || data.length < 5) {
			return;
		}
		int type = data[2] & 0xFF;

		if (type == 240) {
			if (data.length < 6) {
				return;
			}
			int index = data[3] & 0xFF;
			// A packet whose byte 3 equals the previous single packet's byte 3 is dropped as a
			// repeat.
			if (lastSequence != index) {
				lastSequence = index;
			} else {
				Log.w("AndroidBle_Unpackage", "repeat command");
				return;
			}

			int commands = data[5] & 0xFF;
			byte[] frame = ByteBufferUtil.bytesCuttForProductProtocol(6, data);
			callback.haveNewData(commands, lastSequence, frame);
		} else if (type == 0) {
			if (data.length < 6) {
				return;
			}

			int index = data[3] & 0xFF;
			if (lastSequence != index) {
				lastSequence = index;
			} else {
				Log.w("AndroidBle_Unpackage", "repeat command");
				return;
			}
			int commands = data[5] & 0xFF;
			byte[] frame = ByteBufferUtil.bytesCuttForProductProtocol(6, data);
			callback.haveNewData(commands, 0, frame);
		} else if (type < 160) {

			// The high nibble holds total-1 and the low nibble the index, so type 0x21 means 3
			// pieces with this one at index 1.
			int total = (type >> 4) + 1;
			int index = type & 0x0F;
			int seq = data[3] & 0xFF;
			// Only the index total-1 piece carries the command at byte 5, so it needs six bytes;
			// the other pieces strip a 5-byte header.
			if (index >= total || (total - 1 == index && data.length < 6)) {
				return;
			}

			switch (checkSequence(seq)) {
			case SEQ_REPEAT:
				break;

			// Falls through: a stray sequence drops the stored pieces and the command, then the
			// order is rebuilt around it.
			case SEQ_BAD:
				command = 0;
				packets.clear();
			case SEQ_NEW:
				resetSequence(total, index, seq);
				break;
			default:
				return;
			}

			if (packets.get(seq) == null) {
				if (total - 1 == index) {
					command = data[5] & 0xFF;
					byte[] frame = ByteBufferUtil
							.bytesCuttForProductProtocol(6, data);
					packets.put(seq, frame);
				} else {
					byte[] frame = ByteBufferUtil
							.bytesCuttForProductProtocol(5, data);
					packets.put(seq, frame);
				}

				if (packets.size() == total) {
					deliverPackets();
					return;
				}
			}
		}
	}

	/**
	 * Sizes the buffer from every stored piece, then copies the pieces in order-array sequence.
	 */
	private void deliverPackets() {
		int len = 0;
		for (Map.Entry<Integer, byte[]> e : packets.entrySet()) {
			len += e.getValue().length;
		}
		byte frame[] = new byte[len];
		int i = 0;
		for (int s : order) {
			byte[] cmd = packets.get(s);
			len = cmd.length;
			for (int j = 0; j < len; j++) {
				frame[i++] = cmd[j];
			}
		}
		callback.haveNewData(command, 0, frame);

	}
}
