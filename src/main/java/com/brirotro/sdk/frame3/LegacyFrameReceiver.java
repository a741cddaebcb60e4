/*
 * Handles the older ECG frame format, where the end packet has no heart rate and its CRC sits two
 * bytes earlier. 20-byte notifications enter through onFrame and are decoded by
 * LegacyFrameParser.decodePacket, then kept one per index in the parser's list until index 29
 * arrives. At that point assemble builds a DataRecord, checks its CRC16 and records missing
 * indexes. A matching record goes to the listener and operate 0 is sent; a mismatch sends operate
 * 1, both for sub-number 0xFF. Between packets, a single retry message on the main-looper handler
 * asks for the next index every 500 ms, up to three times.
 */
package com.brirotro.sdk.frame3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.codec.BitUtils;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.protocol3.Checksum;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.data.legacy.LegacyBodyOnePacket;
import com.brirotro.sdk.data.legacy.LegacyBodyTwoPacket;
import com.brirotro.sdk.data.legacy.LegacyEndPacket;
import com.brirotro.sdk.data.legacy.LegacyHeaderPacket;
import com.brirotro.sdk.data.legacy.LegacyPacket;
import com.brirotro.sdk.data.legacy.LegacyPacketType;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.data.DataReceiver;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 旧版数据格式（结束包不含心率）
 */
public class LegacyFrameReceiver implements DataReceiver {

    /**
     * The parser keeps its packet list and handler for the receiver's lifetime, and destroy clears
     * that handler's queue.
     */
    public LegacyFrameParser parser = new LegacyFrameParser();

    @Override
    public void onFrame(Device device, byte[] value, DataReceiveListener listener) {
        // A record comes back only when an end packet completes a frame; every other packet,
        // whether invalid, a duplicate or a body packet, yields null.
        DataRecord dataRecord = parser.parse(device, value);
        if (dataRecord != null) {
            if (dataRecord.crcValid) { // 校验成功，
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("data", dataRecord);
                listener.onReceiveData(device, dataMap);// 回调出去

                // The acknowledgement follows delivery to the listener and matches the command
                // handleMessage sends after its last retry.
                sendOperate(device, 0, 0xFF, 3 * 1000);
            } else { // 校验失败，请求补发所有包
                // Nothing reaches the listener on a CRC mismatch; the collected packets are
                // already cleared by parse.
                sendOperate(device, 1, 0xFF, 3 * 1000);
            }
        }
    }

    @Override
    public void destroy() {
        // Drops the pending resend request.
        parser.handler.removeCallbacksAndMessages(null);
    }

    /**
     * This is the what value that handleMessage, scheduleRetry and decodePacket use to find or
     * drop the retry message.
     */
    public static final int RETRY_MESSAGE = 10024;

    /**
     * @param mHandler      retry handler
     * @param device        current device
     * @param targetSubN    求取 操作数据
     * @param retry         重试次数
     * @param delayTime     延迟毫秒
     */
    public void scheduleRetry(Handler mHandler, Device device, int targetSubN, int retry,
                              int delayTime) {
        // Device, sub-number, retry count and delay all travel in the bundle, so handleMessage
        // needs no other state to repeat the request.
        Message message = Message.obtain();
        message.what = RETRY_MESSAGE;
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        bundle.putInt("subN", targetSubN);
        bundle.putInt("count", retry);
        bundle.putInt("timeoutMillis", delayTime);

        message.setData(bundle);
        // Clearing earlier retry messages first keeps at most one queued, so a later schedule
        // supersedes rather than stacks.
        mHandler.removeMessages(RETRY_MESSAGE);
        mHandler.sendMessageDelayed(message, delayTime);
    }

    /**
     * @param mHandler      retry handler
     * @param device        current device
     * @param targetSubN    求取 操作数据
     * @param retry         重试次数
     */
    public void scheduleRetryDefault(Handler mHandler, Device device, int targetSubN, int retry) {
        // The delay is fixed at 500 ms and carried forward by handleMessage, so the whole chain
        // keeps that spacing.
        scheduleRetry(mHandler, device, targetSubN, retry, 500);
    }

    /**
     * This is static because it uses no receiver state. A null device returns without sending, and
     * results go only to a new DefaultCallback.
     */
    public static void sendOperate(final Device device, final int operate, int subN,
                                   final int timeoutMillis) {
        if (device == null) {
            return;
        }
        AckHandler.executeCommand(device, operate, subN, timeoutMillis, true, new DefaultCallback());
    }

    /**
     * Being an inner class lets handleMessage reach the receiver's sendOperate and scheduleRetry.
     */
    public class LegacyFrameParser implements Handler.Callback {

        /**
         * Holds the packets of the frame in progress, unique by index. It is sorted in place by
         * assemble and emptied by parse on a header or after an end packet.
         */
        public ArrayList<LegacyPacket> packets = new ArrayList<>();

        /**
         * The handler uses the main looper with this parser as its callback, so retry messages are
         * handled on the main thread.
         */
        public Handler handler = new Handler(Looper.getMainLooper(), this);

        public Handler getHandler() {
            return handler;
        }

        public DataRecord parse(final Device device, byte[] value) {
            final LegacyPacket packet = decodePacket(device, value);
            if (packet == null) {
                return null;
            }

            // Index 0 begins a new frame, so packets from an unfinished earlier frame are thrown
            // away.
            if (packet.type == LegacyPacketType.HEADER) {
                if (!ListUtils.isEmpty(packets)) {
                    packets.clear();
                }
            }
            // A resent index is ignored and the copy already stored wins; for example, a second
            // packet 7 returns null.
            for (LegacyPacket existing : packets) {
                if (existing.index == packet.index) {
                    return null;
                }
            }
            packets.add(packet);

            // Index 29 ends the frame whether or not all 30 packets arrived; missing ones show up
            // in missingIndexes and in the CRC result.
            if (packet.type == LegacyPacketType.END) {
                final DataRecord dataRecord = new DataRecord();
                dataRecord.deviceID = device.getId();
                dataRecord.deviceSN = device.getSn();
                dataRecord.deviceName = device.getName();
                dataRecord.deviceModel = device.getModel();
                dataRecord.putData(DataType.DataKey.magnification,
                                   DeviceInfoUtils.getMagnification(device));
                assemble(packets, dataRecord);
                // After this, packets arriving before the next header start a new, headerless
                // list.
                packets.clear();
                return dataRecord;
            }
            return null;
        }

        public final void assemble(ArrayList<LegacyPacket> packages, DataRecord dataRecord) {
            // Resends can reorder arrival, and the CRC depends on byte order, so sorting by index
            // must come before appending payload.
            Collections.sort(packages, new Comparator<LegacyPacket>() {
                @Override
                public int compare(LegacyPacket o1, LegacyPacket o2) {
                    return o1.index - o2.index;
                }
            });
            // This is left at 0 when no header was collected, so the record time then holds only
            // the end packet's milliseconds.
            long time_sec = 0;
            for (LegacyPacket packet : packages) {
                dataRecord.appendRaw(packet.raw);// 原始值

                if (packet.type != LegacyPacketType.END) {
                    // Command and index bytes are skipped, so each packet other than the end
                    // packet adds 18 bytes.
                    byte[] utc = new byte[packet.raw.length - 2];
                    System.arraycopy(packet.raw, 2, utc, 0, utc.length);
                    dataRecord.appendPayload(utc);
                } else { // 结束包只取CRC字段之前的数据
                    // Bytes 2–11 hold four ECG samples and the milliseconds, stopping before the
                    // CRC in bytes 12–13. A full frame yields 29 × 18 + 10 = 532 CRC bytes.
                    byte[] utc = new byte[10];
                    System.arraycopy(packet.raw, 2, utc, 0, utc.length);
                    dataRecord.appendPayload(utc);
                }

                if (packet.type == LegacyPacketType.HEADER) {
                    LegacyHeaderPacket headerPacket = (LegacyHeaderPacket) packet;
                    time_sec = headerPacket.startTime; // 开始时间，秒

                    dataRecord.putData(DataType.DataKey.leadOn, headerPacket.leadOn);// on/off
                    dataRecord.putData(DataType.DataKey.activity, headerPacket.activity);

                    dataRecord.addRRI(headerPacket.rri);// RRI 值组
                    dataRecord.addACC(new Motion[]{headerPacket.acc});// ACC一个点
                } else if (packet.type == LegacyPacketType.BODY_1) {
                    LegacyBodyOnePacket bodyOnePacket = (LegacyBodyOnePacket) packet;
                    dataRecord.addACC(bodyOnePacket.acc);// ACC 4个点
                    dataRecord.addECG(bodyOnePacket.ecg);// ECG 3个点
                } else if (packet.type == LegacyPacketType.BODY_2) {
                    LegacyBodyTwoPacket bodyTwoPacket = (LegacyBodyTwoPacket) packet;
                    dataRecord.addECG(bodyTwoPacket.ecg);// ECG 9个点
                } else if (packet.type == LegacyPacketType.END) {
                    LegacyEndPacket endPacket = (LegacyEndPacket) packet;
                    dataRecord.addECG(endPacket.ecg);// ECG 4个点
                    dataRecord.firmwareCrc = endPacket.crc; // CRC16

                    boolean crcValid = false;// 是否校验成功
                    // The CRC is computed with start value 0 over all appended payload and
                    // compared with the CRC carried in the end packet.
                    int crc16 = Checksum.crc16(dataRecord.payload, dataRecord.payload.length, 0);
                    LogUtils.d("crc16_fw = " + crc16 + ", hexString = 0x" +
                               Integer.toHexString(crc16).toUpperCase());
                    if (dataRecord.firmwareCrc == crc16) {
                        crcValid = true;
                    }
                    dataRecord.crcValid = crcValid;

                    recordMissingIndexes(dataRecord, packages);// 缺失的包索引

                    // The header start time in seconds times 1000, plus the end packet's 0–999
                    // milliseconds, gives the record time; for example, 500 and 40 give 500040. No
                    // heart rate is stored in this format.
                    dataRecord.putData(DataType.DataKey.time, time_sec * 1000 + endPacket.millis);
                    dataRecord.setTime(time_sec * 1000 + endPacket.millis);
                }
            }
        }

        /**
         * Pairs each expected index 0–29 with the next stored packet. For example, stored indexes
         * 0, 2 and 29 give missing 1 and 3 through 28.
         */
        public final void recordMissingIndexes(DataRecord dataRecord, ArrayList<LegacyPacket> packages) {
            dataRecord.missingIndexes = new ArrayList<>();
            // Expects sorted indexes 0–29, each at most once, as parse keeps them.
            for (int i = 0, j = 0; i < 30; i++) {
                if (j < packages.size() && i == packages.get(j).index) {
                    j++;
                } else {
                    dataRecord.missingIndexes.add(i);
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == RETRY_MESSAGE) {
                Bundle bundle = msg.getData();
                Device device = (Device) bundle.getSerializable("device");
                int subN = bundle.getInt("subN");
                int count = bundle.getInt("count");
                int timeoutMillis = bundle.getInt("timeoutMillis");
                // Each retry at count 0, 1 or 2 sends operate 1 for the same subN and queues the
                // next count; count 3 stops the chain.
                if (count < 3) {
                    sendOperate(device, 1, subN, timeoutMillis);
                    scheduleRetry(handler, device, subN, count + 1, timeoutMillis);
                } else {
                    sendOperate(device, 0, 255, 3 * 1000);
                }
            }
            // False also lets the Handler's default handleMessage run, and for a plain Handler
            // that does nothing.
            return false;
        }

        public final LegacyPacket decodePacket(Device device, byte[] bytes) {
            // Anything that is not 20 bytes, or that starts with a byte other than 0x30 or 0x31,
            // is rejected before the pending retry is touched.
            if (bytes == null || bytes.length != 20 || !(bytes[0] == 0x30 || bytes[0] == 0x31)) {
                return null;
            }

            // A valid packet cancels the waiting retry, so requests go out only after 500 ms of
            // silence.
            handler.removeMessages(RETRY_MESSAGE);

            // For example, index 12 arms a request for index 13 with count 0. The end packet at
            // index 29 arms nothing.
            if (bytes[1] < 29) { // 计时开始，超时时若队列中无retry指令执行，就重发
                scheduleRetryDefault(handler, device, bytes[1] + 1, 0);
            }

            LegacyPacket packet = null;
            // Bytes 2–5 hold the start time, byte 6 bit 0 is lead-on and bit 1 is activity, bytes
            // 7–16 hold five RRI values and bytes 17–19 hold one ACC point.
            if (bytes[1] == 0) {
                LegacyHeaderPacket headerPacket = new LegacyHeaderPacket();
                packet = headerPacket;
                packet.raw = bytes;
                packet.command = bytes[0];
                packet.index = bytes[1];
                headerPacket.startTime = TimeUtils.bytes2Time(bytes[2], bytes[3], bytes[4], bytes[5]);
                headerPacket.leadOn = (bytes[6] & 0x1) == 0x1;
                headerPacket.activity = (bytes[6] & 0x2) == 0x2;
                // Each pair is read high byte first, unsigned; for example, 0x02 and 0x58 give
                // 600.
                headerPacket.rri =
                        new int[]{((bytes[7] & 0xFF) << 8) | (bytes[8] & 0xFF), ((bytes[9] & 0xFF) << 8) |
                                (bytes[10] & 0xFF), ((bytes[11] & 0xFF) << 8) | (bytes[12] & 0xFF),
                                ((bytes[13] & 0xFF) << 8) | (bytes[14] & 0xFF),
                                ((bytes[15] & 0xFF) << 8) | (bytes[16] & 0xFF)};
                headerPacket.acc = new Motion(bytes[17],bytes[18],bytes[19]);
            } else if (bytes[1] == 1) {
                LegacyBodyOnePacket bodyOnePacket = new LegacyBodyOnePacket();
                packet = bodyOnePacket;
                packet.raw = bytes;
                packet.command = bytes[0];
                packet.index = bytes[1];
                // Four ACC points take three bytes each in bytes 2–13, followed by three 2-byte
                // ECG samples in bytes 14–19.
                bodyOnePacket.acc = new Motion[4];
                bodyOnePacket.acc[0] = new Motion(bytes[2], bytes[3], bytes[4]);
                bodyOnePacket.acc[1] = new Motion(bytes[5], bytes[6], bytes[7]);
                bodyOnePacket.acc[2] = new Motion(bytes[8], bytes[9], bytes[10]);
                bodyOnePacket.acc[3] = new Motion(bytes[11], bytes[12], bytes[13]);
                bodyOnePacket.ecg = new int[3];
                for (int i = 0; i < 3; i++) {
                    bodyOnePacket.ecg[i] = BitUtils.bytesToInt(bytes[i * 2 + 14], bytes[i * 2 + 15]);
                }
            } else if (1 < bytes[1] && bytes[1] < 29) {
                LegacyBodyTwoPacket bodyTwoPacket = new LegacyBodyTwoPacket();
                packet = bodyTwoPacket;
                packet.raw = bytes;
                packet.command = bytes[0];
                packet.index = bytes[1];
                bodyTwoPacket.ecg = new int[9];
                for (int i = 0; i < 9; i++) {
                    bodyTwoPacket.ecg[i] = BitUtils.bytesToInt(bytes[i * 2 + 2], bytes[i * 2 + 3]);
                }
            } else if (bytes[1] == 29) {
                LegacyEndPacket endPacket = new LegacyEndPacket();
                packet = endPacket;
                packet.raw = bytes;
                packet.command = bytes[0];
                packet.index = bytes[1];
                endPacket.ecg = new int[4];
                for (int i = 0; i < 4; i++) {
                    endPacket.ecg[i] = BitUtils.bytesToInt(bytes[i * 2 + 2], bytes[i * 2 + 3]);
                }
                // Taking the value modulo 1000 keeps the milliseconds below one second before they
                // are added to the header time.
                endPacket.millis = ByteUtils.byte2UnsignedInt(bytes[10], bytes[11]) % 1000;
                // The CRC sits in bytes 12–13 here, which is why assemble copies only 10
                // end-packet bytes.
                endPacket.crc = ByteUtils.byte2UnsignedInt(bytes[12], bytes[13]);
            }
            // An index byte outside 0–29 matches no branch and gives null; because the byte is
            // signed, values from 0x80 up read as negative and have already armed a retry.
            return packet;
        }
    }
}
