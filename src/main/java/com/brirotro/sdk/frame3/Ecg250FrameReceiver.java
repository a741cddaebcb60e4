/*
 * Rebuilds a 30-packet ECG frame from 20-byte notifications and hands it out only when its CRC16
 * matches, otherwise asking the device to send it again. onFrame passes each notification to
 * FrameParser.parse. parse decodes it with decodePacket, stores it by index and, when the end
 * packet (index 29) arrives, builds a DataRecord through assemble and recordMissingIndexes. Each
 * accepted packet below index 29 arms a 500 ms retry on the parser's main-looper handler, and the
 * next accepted packet cancels it; handleMessage sends up to three resend requests before sending
 * operate 0 with 255. After a complete frame, onFrame sends operate 0 on a CRC match and operate 1
 * on a mismatch, both with sub-number 0xFF and a 3000 ms timeout.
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
import com.brirotro.sdk.data.packet.BodyOnePacket;
import com.brirotro.sdk.data.packet.BodyTwoPacket;
import com.brirotro.sdk.data.packet.EndPacket;
import com.brirotro.sdk.data.packet.HeaderPacket;
import com.brirotro.sdk.data.packet.Packet;
import com.brirotro.sdk.data.packet.PacketType;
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

public class Ecg250FrameReceiver implements DataReceiver {

    /**
     * There is one parser per receiver, so its packet list and retry handler last across onFrame
     * calls; destroy reaches into that handler directly.
     */
    public FrameParser parser = new FrameParser();

    @Override
    public void onFrame(Device device, byte[] value, DataReceiveListener listener) {
        // parse returns null for invalid packets, duplicate packets and every packet except the
        // end packet, so this branch runs only once per finished frame.
        DataRecord dataRecord = parser.parse(device, value);
        if (dataRecord != null) {
            if (dataRecord.crcValid) { // 校验成功，
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("data", dataRecord);
                listener.onReceiveData(device, dataMap);// 回调出去

                // This is sent only after the listener has been called, and it is the same command
                // handleMessage sends once its retries run out.
                sendOperate(device, 0, 0xFF, 3*1000);
            } else { // 校验失败，请求补发所有包
                // The record is discarded here, so the listener never receives a frame whose CRC
                // failed.
                sendOperate(device, 1, 0xFF, 3*1000);
            }
        }
    }

    @Override
    public void destroy() {
        // Drops the pending resend request.
        parser.handler.removeCallbacksAndMessages(null);
    }

    /**
     * scheduleRetry, decodePacket and handleMessage all key on this value, and handleMessage
     * ignores messages with any other what.
     */
    public static final int RETRY_MESSAGE = 10024;

    /**
     *
     * @param mHandler retry handler
     * @param device current device
     * @param targetSubN 求取 操作数据
     * @param retry 重试次数
     * @param delayTime 延迟毫秒
     */
    public void scheduleRetry(Handler mHandler, Device device, int targetSubN, int retry,
                              int delayTime) {
        // All retry state rides in the bundle, so handleMessage can rebuild the request from the
        // message alone.
        Message message = Message.obtain();
        message.what = RETRY_MESSAGE;
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        bundle.putInt("subN", targetSubN);
        bundle.putInt("count", retry);
        bundle.putInt("timeoutMillis", delayTime);

        message.setData(bundle);
        // Removing first keeps at most one retry pending on this handler, so each new schedule
        // replaces the old one instead of adding to it.
        mHandler.removeMessages(RETRY_MESSAGE);
        mHandler.sendMessageDelayed(message, delayTime);
    }

    /**
     *
     * @param mHandler retry handler
     * @param device current device
     * @param targetSubN 求取 操作数据
     * @param retry 重试次数
     */
    public void scheduleRetryDefault(Handler mHandler, Device device, int targetSubN, int retry) {
        // The 500 ms delay is stored in the bundle and reused by handleMessage, so every retry in
        // a chain started here is 500 ms apart.
        scheduleRetry(mHandler, device, targetSubN, retry, 500);
    }

    /**
     * A null device skips the command silently; otherwise AckHandler runs it with a fresh
     * DefaultCallback, so nothing in this class sees the result.
     */
    public void sendOperate(final Device device, final int operate, int subN, final int timeoutMillis) {
        if (device == null) {
            return;
        }
        AckHandler.executeCommand(device, operate, subN, timeoutMillis, true, new DefaultCallback());
    }

    /**
     * This is an inner (non-static) class so that handleMessage can call the receiver's
     * sendOperate and scheduleRetry.
     */
    public class FrameParser implements Handler.Callback {

        /**
         * Holds the packets of the current frame in arrival order, at most one per index. assemble
         * sorts it in place, and parse clears it after an end packet or a new header.
         */
        public ArrayList<Packet> packets = new ArrayList<>();

        /**
         * The handler is bound to the main looper with this parser as its callback, so retries
         * fire on the main thread whichever thread calls parse.
         */
        public Handler handler = new Handler(Looper.getMainLooper(), this);

        public Handler getHandler() {
            return handler;
        }

        public DataRecord parse(final Device device, byte[] value) {
            final Packet packet = decodePacket(device, value);
            if (packet == null) {
                return null;
            }

            // A header (index 0) starts a new frame and discards whatever was left from an
            // unfinished one.
            if (packet.type == PacketType.HEADER) {
                if (!ListUtils.isEmpty(packets)) {
                    packets.clear();
                }
            }
            // A repeated index is dropped and the first copy is kept; for example, a resent packet
            // 5 arriving after the original 5 returns null and changes nothing.
            for (Packet existing : packets) {
                if (existing.index == packet.index) {
                    return null;
                }
            }
            packets.add(packet);

            // The end packet closes the frame even when indexes are missing. assemble then
            // computes the CRC over whatever payload was collected, and recordMissingIndexes lists
            // the gaps.
            if (packet.type == PacketType.END) {
                final DataRecord dataRecord = new DataRecord();
                dataRecord.deviceID = device.getId();
                dataRecord.deviceSN = device.getSn();
                dataRecord.deviceName = device.getName();
                dataRecord.deviceModel = device.getModel();
                dataRecord.putData(DataType.DataKey.magnification,
                                   DeviceInfoUtils.getMagnification(device));
                assemble(packets, dataRecord);
                // Clearing here means a late duplicate or stray body packet starts a fresh list
                // instead of joining the finished frame.
                packets.clear();
                return dataRecord;
            }
            return null;
        }

        public final void assemble(ArrayList<Packet> packages, DataRecord dataRecord) {
            // Packets can arrive out of order after resends, so sorting by index puts the payload
            // bytes in device order before the CRC is computed.
            Collections.sort(packages, new Comparator<Packet>() {
                @Override
                public int compare(Packet o1, Packet o2) {
                    return o1.index - o2.index;
                }
            });
            // This stays 0 when the frame has no header, and then the record time is just the end
            // packet's milliseconds.
            long time_sec = 0;
            for (Packet packet : packages) {
                dataRecord.appendRaw(packet.raw);// 原始值

                if (packet.type != PacketType.END) {
                    // Each non-end packet drops its command and index bytes, which leaves 18
                    // payload bytes.
                    byte[] utc = new byte[packet.raw.length - 2];
                    System.arraycopy(packet.raw, 2, utc, 0, utc.length);
                    dataRecord.appendPayload(utc);
                } else { // 结束包只取CRC字段之前的数据
                    // Only bytes 2–13 are taken: four ECG samples, the milliseconds and the heart
                    // rate, leaving out the CRC in bytes 14–15. A complete frame gives 29 × 18 +
                    // 12 = 534 CRC bytes.
                    byte[] utc = new byte[12];
                    System.arraycopy(packet.raw, 2, utc, 0, utc.length);
                    dataRecord.appendPayload(utc);
                }

                if (packet.type == PacketType.HEADER) {
                    HeaderPacket headerPacket = (HeaderPacket) packet;
                    time_sec = headerPacket.startTime; // 开始时间，秒

                    dataRecord.putData(DataType.DataKey.leadOn, headerPacket.leadOn);// on/off
                    dataRecord.putData(DataType.DataKey.activity, headerPacket.activity);

                    dataRecord.addRRI(headerPacket.rri);// RRI 值组
                    dataRecord.addACC(new Motion[]{headerPacket.acc});// ACC一个点
                } else if (packet.type == PacketType.BODY_1) {
                    BodyOnePacket bodyOnePacket = (BodyOnePacket) packet;
                    dataRecord.addACC(bodyOnePacket.acc);// ACC 4个点
                    dataRecord.addECG(bodyOnePacket.ecg);// ECG 3个点
                } else if (packet.type == PacketType.BODY_2) {
                    BodyTwoPacket bodyTwoPacket = (BodyTwoPacket) packet;
                    dataRecord.addECG(bodyTwoPacket.ecg);// ECG 9个点
                } else if (packet.type == PacketType.END) {
                    EndPacket endPacket = (EndPacket) packet;
                    dataRecord.addECG(endPacket.ecg);// ECG 4个点
                    dataRecord.firmwareCrc = endPacket.crc; // CRC16

                    boolean crcValid = false;// 是否校验成功
                    // The CRC is computed with start value 0 over the payload collected so far,
                    // and it is compared with the value the device put in the end packet.
                    int crc16 = Checksum.crc16(dataRecord.payload, dataRecord.payload.length, 0);
                    LogUtils.d("crc16_fw = " + crc16 + ", hexString = 0x" +
                               Integer.toHexString(crc16).toUpperCase());
                    if (dataRecord.firmwareCrc == crc16) {
                        crcValid = true;
                    }
                    dataRecord.crcValid = crcValid;

                    recordMissingIndexes(dataRecord, packages);// 缺失的包索引

                    // Header seconds are scaled to milliseconds and the end packet's part is
                    // added; for example, startTime 1000 and millis 250 give 1000250.
                    dataRecord.putData(DataType.DataKey.time, time_sec * 1000 + endPacket.millis);
                    dataRecord.setTime(time_sec * 1000 + endPacket.millis);
                    dataRecord.putData(DataType.DataKey.hr, endPacket.hr); // hr
                }
            }
        }

        /**
         * Walks the expected indexes 0–29 with a second pointer into the sorted list. For example,
         * stored indexes 0, 1, 3 and 29 give missing 2 and 4 through 28.
         */
        public final void recordMissingIndexes(DataRecord dataRecord, ArrayList<Packet> packages) {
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
                // Counts 0, 1 and 2 each send operate 1 for subN and reschedule, so a chain
                // started at count 0 sends at most three resend requests before reaching count 3.
                if (count < 3) {
                    sendOperate(device, 1, subN, timeoutMillis);
                    scheduleRetry(handler, device, subN, count + 1, timeoutMillis);
                } else {
                    sendOperate(device, 0, 255, 3*1000);
                }
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // for a plain Handler.
            return false;
        }

        public final Packet decodePacket(Device device, byte[] bytes) {
            // Only 20-byte notifications whose first byte is 0x30 or 0x31 are accepted; anything
            // else returns null and leaves any pending retry in place.
            if (bytes == null || bytes.length != 20 || !(bytes[0] == 0x30 || bytes[0] == 0x31)) {
                return null;
            }

            // Every accepted notification cancels the pending retry, so a retry fires only after
            // 500 ms with no valid packet.
            handler.removeMessages(RETRY_MESSAGE);

            // For example, packet 5 schedules a request for 6 after 500 ms with count 0. Index 29
            // arms nothing because the end packet closes the frame.
            if (bytes[1] < 29) { // 计时开始，超时时若队列中无retry指令执行，就重发
                scheduleRetryDefault(handler, device, bytes[1] + 1, 0);
            }

            Packet packet = null;
            // Header layout: bytes 2–5 hold the start time, byte 6 holds the flags (bit 0 lead-on,
            // bit 1 activity), bytes 7–16 hold five RRI values and bytes 17–19 hold one ACC point.
            if (bytes[1] == 0) {
                HeaderPacket headerPacket = new HeaderPacket();
                packet = headerPacket;
                packet.raw = bytes;
                packet.command = bytes[0];
                packet.index = bytes[1];
                headerPacket.startTime = TimeUtils.bytes2Time(bytes[2], bytes[3], bytes[4], bytes[5]);
                headerPacket.leadOn = (bytes[6] & 0x1) == 0x1;
                headerPacket.activity = (bytes[6] & 0x2) == 0x2;
                // Each RRI is an unsigned big-endian 16-bit value; for example, 0x03 followed by
                // 0x20 gives 800.
                headerPacket.rri =
                        new int[]{((bytes[7] & 0xFF) << 8) | (bytes[8] & 0xFF), ((bytes[9] & 0xFF) << 8) |
                                (bytes[10] & 0xFF), ((bytes[11] & 0xFF) << 8) | (bytes[12] & 0xFF),
                                ((bytes[13] & 0xFF) << 8) | (bytes[14] & 0xFF),
                                ((bytes[15] & 0xFF) << 8) | (bytes[16] & 0xFF)};
                headerPacket.acc = new Motion(bytes[17],bytes[18],bytes[19]);
            } else if (bytes[1] == 1) {
                BodyOnePacket bodyOnePacket = new BodyOnePacket();
                packet = bodyOnePacket;
                packet.raw = bytes;
                packet.command = bytes[0];
                packet.index = bytes[1];
                // Index 1 packs four 3-byte ACC points into bytes 2–13 and three 2-byte ECG
                // samples into bytes 14–19.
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
                BodyTwoPacket bodyTwoPacket = new BodyTwoPacket();
                packet = bodyTwoPacket;
                packet.raw = bytes;
                packet.command = bytes[0];
                packet.index = bytes[1];
                bodyTwoPacket.ecg = new int[9];
                for (int i = 0; i < 9; i++) {
                    bodyTwoPacket.ecg[i] = BitUtils.bytesToInt(bytes[i * 2 + 2], bytes[i * 2 + 3]);
                }
            } else if (bytes[1] == 29) {
                EndPacket endPacket = new EndPacket();
                packet = endPacket;
                packet.raw = bytes;
                packet.command = bytes[0];
                packet.index = bytes[1];
                endPacket.ecg = new int[4];
                for (int i = 0; i < 4; i++) {
                    endPacket.ecg[i] = BitUtils.bytesToInt(bytes[i * 2 + 2], bytes[i * 2 + 3]);
                }
                // The % 1000 keeps this in 0–999, so it can be added to the header seconds.
                endPacket.millis = ByteUtils.byte2UnsignedInt(bytes[10], bytes[11]) % 1000;
                endPacket.hr = ByteUtils.byte2UnsignedInt(bytes[12], bytes[13]);
                endPacket.crc = ByteUtils.byte2UnsignedInt(bytes[14], bytes[15]);
            }
            // Index bytes outside 0–29 match no branch and return null; bytes are signed, so
            // values from 0x80 up read as negative and have already armed a retry above.
            return packet;
        }
    }
}
