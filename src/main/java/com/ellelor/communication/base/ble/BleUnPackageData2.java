/*
 * Rebuilds framed messages from a BLE byte stream in which frames may be split or joined across
 * notifications. Bytes are queued, then parseQueue skips bytes until a 0xA0 header, reads the
 * length byte and fills frameBuffer. frameBuffer, frameOffset and searchingHeader persist between
 * calls, so one frame can span several chunks. Each complete frame is checked, then its command
 * goes to the ack listener and its payload to the callback.
 */
package com.ellelor.communication.base.ble;

import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.ByteBufferUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class BleUnPackageData2 {
	private NewDataCallback callback;

	public interface UnPackageDataInterface {
		void ack(int command);
	}

	private UnPackageDataInterface ackListener;

	private int frameLength = 0; // 数据包的总长度 (从header开始，到check为止
	private int frameOffset = 0; // 最后装入的数据所在的位置
	private byte[] frameBuffer = null;// 装载数据
	private boolean searchingHeader = true;// 是否正在搜索数据包头部

	private LinkedBlockingQueue<Byte> byteQueue;

	public BleUnPackageData2(UnPackageDataInterface listener) {
		ackListener = listener;
		byteQueue = new LinkedBlockingQueue<Byte>(5 * 1024);
	}

	private void reset() {
		frameLength = 0;
		frameBuffer = null;
		searchingHeader = true;
		frameOffset = 0;
	}

	public void addBleCommCallback(NewDataCallback callback) {
		this.callback = callback;
	}

	/**
	 * 解析装入的字符
	 * @throws InterruptedException 
	 */
	
	private synchronized void parseQueue() throws InterruptedException {
		if (searchingHeader) {
			int queueSize = byteQueue.size();
			if (queueSize < 6) {
				return;
			}
			for (int i = 0; i < queueSize; i++) {
				// A header with no length byte behind it is left queued for the next call.
				if (byteQueue.peek() == (byte) 0xA0 && byteQueue.size() < 2) {
					return;
				}
				byte data = byteQueue.take();
				if (data == (byte) 0xA0) {

					searchingHeader = false;
					byte dataLength = byteQueue.take();

					// +3 for header and length byte and check
					frameLength = 3 + (dataLength & 0xFF);
					frameBuffer = new byte[frameLength];
					frameOffset = 0;
					frameBuffer[frameOffset] = data;
					frameOffset++;
					frameBuffer[frameOffset] = dataLength;
					break;
				}
			}
		}
		int queueSize = byteQueue.size();
		// 存入队列后，queue的大小就是提供的byte的大小
		for (int i = 0; i < queueSize; i++) {
			byte temp = 0x00;
			// 从队列中不断取值放入buffer中
			temp = byteQueue.take().byteValue();
			// Pre-increment because frameOffset points at the last byte written, which after a
			// header is the length byte at 1.
			frameBuffer[++frameOffset] = temp;
			// 收到的最后一个字节为校验码
			if (frameOffset == (frameLength - 1)) {
				if (frameBuffer == null) {
					reset();
					return;
				} else {
					// process complete frame data
					int command = frameBuffer.length > 5 ? frameBuffer[5] & 0xFF : 0;

					getCommandFromData(frameBuffer, command);
					// 数据包处理完毕，后面直接从头开始接收数据
					reset();
					// 剩余的数据属于下一个数据包，重新从头部开始解析
					parseQueue();
					return;
				}
			}
		}
	}

	public void getCommandFromData(byte[] data, int command) {
		// Frames of six bytes or fewer, without the 0xA0 header, or with a wrong checksum are
		// ignored silently.
		if (data.length <= 6 || data[0] != (byte) 0xA0
				|| data[data.length - 1] != calculateChecksum(data))
			return;
		ByteBufferUtil.Bytes2HexString(data);
		byte frame[] = ByteBufferUtil.bytesCuttForProductProtocol(6, data);
		if (ackListener != null) {
			ackListener.ack(command);
		}

		String.format("0x%02X", command);
		ByteBufferUtil.Bytes2HexString(frame);
		callback.haveNewData(command, 0, frame);

	}

	/**
	 * 计算校验和 从第2个字节到倒数第二个字节求和
	 * 
	 * @param data
	 * @return 校验和
	 */
	private byte calculateChecksum(byte[] data) {

		byte checkSum = 0;

		// Byte addition wraps mod 256: bytes 0x10, 0x20 and 0xF0 sum to 0x120, and 0x20 is
		// returned.
		for (int i = 2; i < (data.length - 1); i++) {
			checkSum += data[i];
		}
		return checkSum;
	}

	public synchronized void unPackageData(byte[] data) {
		try {
			if (data != null && data.length > 0) {
				// Null or empty input returns before parsing; when the queue is full, put waits
				// for space.
				for (int i = 0, count = data.length; i < count; i++) {
					byteQueue.put(data[i]);
				}
			} else {
				return;
			}

			parseQueue();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
