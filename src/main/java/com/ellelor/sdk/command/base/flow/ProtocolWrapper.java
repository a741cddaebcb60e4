/*
 * Turns outgoing payloads into frames for the device and feeds incoming bytes to a ProtocolParser.
 * A frame is 0xB0, a length field, a sequence byte, the payload and a checksum, and a frame longer
 * than maxFrameSize is cut into chunks. Frames wait in frameQueue and are written one at a time:
 * sending stays true until packageDataFinish finds the queue empty.
 */
package com.ellelor.sdk.command.base.flow;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.command.base.CommonBaseProtocol;
import com.ellelor.sdk.command.callback.CommandParseCallback;
import com.ellelor.sdk.controller.CommonDevice;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 作用：把应用层的数据包装到{@link CommonDevice}
 */
public class ProtocolWrapper implements CommonBaseProtocol {

    private static final String TAG = "ProtocolWrapper";

    /**
     * 硬件设备数据发送接口
     */
    private CommonDevice device;

    /**
     * 协议解析者
     */
    private ProtocolParser parser;

    /**
     * 每次写的最大长度
     */
    private int maxFrameSize;

    /**
     * 序列号
     */
    private int sequence = 1;

    /**
     * 帧队列，数据被拆包后的帧
     */
    private Queue<Frame> frameQueue = new LinkedList<Frame>();

    /**
     * 待发送数据
     */
    private Queue<Byte> pendingData = new LinkedList<Byte>();

    /**
     * 是否在发送帧数据中
     */
    private boolean sending = false;

    private boolean longLength = false;

    /**
     * 构造函数
     *
     * @param device       设备
     * @param maxFrameSize 单包发送最大长度
     */
    public ProtocolWrapper(CommonDevice device, int maxFrameSize, CommandParseCallback callback,
                           boolean longLength) {
        this.device = device;
        this.maxFrameSize = maxFrameSize;
        this.parser = new ProtocolParser(callback, longLength);
        this.longLength = longLength;
    }

    /**
     * 清空缓存buffer
     */
    public synchronized void clearBuffer() {
        parser.clearBuffer();
    }

    /**
     * 封装协议数据
     */
    @Override
    public synchronized void packageData(byte[] bytes) {
        // A payload of up to maxFrameSize - 5 bytes fits one frame with its four header bytes and
        // checksum; with maxFrameSize 20 that is 15 bytes.
        pendingData.clear();
        for (byte b : bytes) {
            pendingData.offer(b);
        }
        // 单包发送
        if (pendingData.size() <= maxFrameSize - 5) packageSingleFrame();
        // 多包发送
        else packageMultiFrame();
    }

    /**
     * 完成数据打包
     */
    @Override
    public void packageDataFinish() {
        // Each call writes the next queued frame. With none left it clears sending, so the next
        // packaged frame is written at once.
        if (frameQueue.size() > 0) {
            sendNextFrame();
        } else {
            setSending(false);
        }

    }

    /**
     * 空实现
     */
    @Override
    public void packageDataAsk(byte[] data) {
    }

    /**
     * 解析协议数据
     */
    @Override
    public synchronized void unPackageData(byte[] bytes) {
        parser.parseCommand(bytes);
    }

    /**
     * 解析特殊协议数据，目前不用解析
     */
    @Override
    public void unPackageDataUuid(String uuid, byte[] value) {
    }

    private void packageSingleFrame() {
        int length = pendingData.size();
        byte[] frame = new byte[5 + length];
        int len = length;
        // The length field is the payload plus 2 in narrow mode (one byte, then 0x00) or the
        // payload plus 1 in long mode (two bytes, high byte first); a 10-byte narrow payload gives
        // frame[1] = 12.
        if (longLength) {
            len += 1;
        } else {
            len += 2;
        }

        frame[0] = (byte) (0xB0 & 0xFF);
        if (longLength) {
            frame[1] = (byte) ((len & 0xFF00) >> 8);
            frame[2] = (byte) (len & 0xFF);
        } else {
            frame[1] = (byte) (len & 0xFF);
            frame[2] = 0x00;
        }
        // sequence starts at 1 and advances by 2 per packet, so packets carry 1, 3, 5 and so on,
        // wrapping when cast to byte.
        frame[3] = nextSequence();
        for (int i = 0; i < length; i++) {
            frame[4 + i] = pendingData.poll();
        }
        frame[4 + length] = checksum(frame);

        byte sequence = frame[3];
        Frame f = new Frame();
        f.bytes = frame;
        f.sequence = sequence;
        frameQueue.offer(f);

        advanceSequence(2);
        // While a frame is in flight, the new one only waits in the queue.
        if (!isSending()) {
            sendNextFrame();
        }
    }

    private void packageMultiFrame() {
        int length = pendingData.size();
        int[] sizes = splitSizes(length);

        int len = length;
        if (longLength) {
            len += 1;
        } else {
            len += 2;
        }

        byte[] frame = new byte[5 + length];
        frame[0] = (byte) (0xB0 & 0xFF);
        if (longLength) {
            frame[1] = (byte) ((len & 0xFF00) >> 8);
            frame[2] = (byte) (len & 0xFF);
        } else {
            frame[1] = (byte) (len & 0xFF);
            frame[2] = 0x00;
        }
        frame[3] = nextSequence();
        for (int i = 0; i < length; i++) {
            frame[4 + i] = pendingData.poll();
        }
        frame[4 + length] = checksum(frame);
        advanceSequence(2);

        byte sequence = frame[3];
        // Every chunk of one packet carries the same sequence byte. Chunk i starts at maxFrameSize
        // * i because every chunk but the last is full size.
        for (int i = 0; i < sizes.length; i++) {
            byte[] temp = new byte[sizes[i]];
            for (int j = 0; j < sizes[i]; j++) {
                temp[j] = frame[maxFrameSize * i + j];
            }

            Frame f = new Frame();
            f.sequence = sequence;
            f.bytes = temp;
            this.frameQueue.offer(f);
        }

        if (!isSending()) {
            sendNextFrame();
        }

    }

    /**
     * The returned sizes always add up to the frame length, payload + 5. With maxFrameSize 20 and
     * a 30-byte payload, remaining = 30 - 16 = 14, there are no middle chunks, and the sizes are
     * 20 and 15. A 16-byte payload gives 20 and 1.
     */
    private int[] splitSizes(int length) {
        int forthPart = maxFrameSize - 4;
        int remaining = length - forthPart;

        int middleSize = remaining / maxFrameSize;
        int leastSize = remaining % maxFrameSize;

        int[] sizes = new int[2 + middleSize];
        // 首帧包含4字节帧头
        sizes[0] = maxFrameSize;
        for (int i = 1; i < 1 + middleSize; i++) {
            sizes[i] = maxFrameSize;
        }
        sizes[1 + middleSize] = leastSize + 1;

        return sizes;
    }

    private void sendNextFrame() {
        setSending(true);
        // Every caller here queues a frame or checks the queue first, so poll finds one.
        Frame frame = frameQueue.poll();
        byte[] bytes = frame.bytes;
        Log.i(TAG, "sendData()" + ByteBufferUtil.Bytes2HexString(bytes));
        device.write(bytes);
    }

    private synchronized byte nextSequence() {
        return (byte) (sequence & 0xFF);
    }

    private synchronized void advanceSequence(int step) {
        sequence = sequence + step;
    }

    /**
     * Covers the sequence byte and the payload (index 3 up to the last byte) but not the length
     * bytes, and keeps the low 8 bits.
     */
    private byte checksum(byte[] frame) {
        int checksum = 0;
        for (int i = 3; i < frame.length - 1; i++) {
            checksum = checksum + frame[i];
        }
        return (byte) checksum;
    }

    private boolean isSending() {
        return this.sending;
    }

    private void setSending(boolean sending) {
        this.sending = sending;
    }


    /**
     * One chunk written to the device in a single call, tagged with its packet's sequence byte.
     */
    public class Frame {
        byte sequence;
        byte[] bytes;

    }

    private ProtocolWrapper() {
        maxFrameSize = 20;
        sending = false;
        longLength = false;
    }

}
