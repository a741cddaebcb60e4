/*
 * Turns a stream of 20-byte device frames into one DataRecord per batch and acknowledges each
 * completed batch to the device. FrameAssembler classifies each frame by its second byte and
 * buffers the packets until an END packet arrives. It then sorts them by sequence and rebuilds the
 * byte payload, ECG samples and motion samples with per-sample times. Last, it checks a CRC16 over
 * the payload against the one sent in END. handleFrame passes CRC-valid records to the listener
 * and acknowledges either way, while retries run as delayed messages on a main-looper Handler,
 * resent up to three times before a final acknowledgement.
 */
package com.brirotro.sdk.frame3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.packet.Packets.Body1Packet;
import com.brirotro.sdk.packet.Packets.Body2Packet;
import com.brirotro.sdk.packet.Packets.Body3Packet;
import com.brirotro.sdk.packet.Packets.Body4Packet;
import com.brirotro.sdk.packet.Packets.Body5Packet;
import com.brirotro.sdk.packet.Packets.EndPacket;
import com.brirotro.sdk.packet.Packets.HeaderPacket;
import com.brirotro.sdk.packet.Packets.Packet;
import com.brirotro.sdk.packet.Packets.PacketType;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.protocol3.Checksum;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.arrays.ArrayUtils2;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one device and one assembler; handleFrame and the static helpers take their device as a
 * parameter rather than reading the field.
 */
public class PacketParser {

    public Device device;
    /**
     * Shared by scheduleRetry and FrameAssembler.handleMessage; since scheduleRetry first removes
     * pending messages with this code, a handler holds at most one queued retry.
     */
    public static final int MSG_RETRY_COMMAND = 10024;
    /**
     * One assembler and its packet buffer for each PacketParser, so each device's frames and
     * retries stay apart.
     */
    public FrameAssembler assembler = new FrameAssembler();

    public PacketParser(Device device) {
        this.device = device;
    }

    /**
     * Frames before END make collectFrame return null and nothing happens; a completed record is
     * acknowledged with subcommand 255 and 3000 ms whether or not its CRC matched, but only a
     * matching record reaches the listener, under the key data.
     */
    public void handleFrame(Device device, byte[] frame, DataReceiveListener listener) {
        DataRecord dataRecord = assembler.collectFrame(device, frame);
        if (dataRecord != null) {
            // Stays 1 when crcValid is false, which covers both a CRC mismatch and a wrong motion
            // byte count; 0 only when the record was delivered.
            int opSucc = 1;
            if (dataRecord.crcValid) {
                opSucc = 0;
                Map<String, Object> data = new HashMap<>();
                data.put("data", dataRecord);
                listener.onReceiveData(device, data);
            }
            sendCommand(device, opSucc, 255, 3000);
        }

    }

    /**
     * Device, subcommand, attempt count and timeout travel in the Bundle so handleMessage can
     * repeat the call; the timeout doubles as the delay before the message fires.
     */
    public static void scheduleRetry(Handler mHandler, Device device, int subCommand, int count, int timeoutMillis) {
        Message message = Message.obtain();
        message.what = MSG_RETRY_COMMAND;

        Bundle data = new Bundle();
        data.putSerializable("device", device);
        data.putInt("subN", subCommand);
        data.putInt("count", count);
        data.putInt("timeoutMillis", timeoutMillis);
        message.setData(data);

        mHandler.removeMessages(MSG_RETRY_COMMAND);
        mHandler.sendMessageDelayed(message, timeoutMillis);
    }

    public static void scheduleRetry(Handler mHandler, Device device, int subCommand, int count) {
        scheduleRetry(mHandler, device, subCommand, count, 500);
    }

    public static void sendCommand(Device device, int success, int subCommand, int timeoutMillis) {
        if (device == null) {
            return;
        }
        // A null device returns above without sending; every acknowledgement from here uses true
        // and a DefaultCallback.
        AckHandler.executeCommand(device, success, subCommand, timeoutMillis, true, new DefaultCallback());
    }

    public static class FrameAssembler implements Handler.Callback {

        /**
         * Packets of the batch being collected, kept across collectFrame calls and cleared on a
         * new HEADER and after assembly.
         */
        public ArrayList<Packet> packets = new ArrayList<Packet>();
        public Handler handler;

        public FrameAssembler() {
            // Bound to the main looper, so retry messages are handled on the main thread whichever
            // thread schedules them.
            handler = new Handler(Looper.getMainLooper(), this);
        }

        public Handler getHandler() {
            return handler;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Trace from count 0: counts 0, 1 and 2 each resend with success 1 and reschedule with
            // count plus one; count 3 instead sends a final acknowledgement with 0, subcommand 255
            // and 3000 ms. Returning false lets the Handler's own handleMessage run too.
            if (msg.what == MSG_RETRY_COMMAND) {
                Bundle data = msg.getData();
                Device device = (Device) data.getSerializable("device");
                int subCommand = data.getInt("subN");
                int count = data.getInt("count");
                int timeoutMillis = data.getInt("timeoutMillis");
                if (count < 3) {
                    sendCommand(device, 1, subCommand, timeoutMillis);
                    scheduleRetry(handler, device, subCommand, count + 1, timeoutMillis);
                } else {
                    sendCommand(device, 0, 255, 3000);
                }
            }
            return false;
        }

        //将高字节在前的以无符号short保存的字节转换为有符号short
        public final int bytesToSignedShort(byte hi, byte low) {
            // Example: hi 0xFF, low 0xFE gives 65534, above 32767, so it becomes -2; hi 0x7F, low
            // 0xFF stays 32767.
            int a = ((hi & 0xff) << 8) | low & 0xff;
            if (a > 32767) {
                a = a - 65536;
            }
            return a;
        }

        public DataRecord collectFrame(Device device, byte[] frame) {
            // Frames not exactly 20 bytes, or with sequence byte 224 or more, give null and leave
            // the buffer untouched.
            Packet p = parsePacket(device, frame);
            if (p == null) return null;

            // A HEADER starts a new batch, so packets left from an unfinished one are dropped
            // rather than mixed in.
            if (p.type == PacketType.HEADER && !packets.isEmpty()) {
                packets.clear();
            }

            packets.add(p);
            // Only END triggers assembly; a batch whose header never arrived is still assembled
            // from whatever was buffered.
            if (p.type == PacketType.END) {
                DataRecord dataRecord = new DataRecord();

                dataRecord.deviceID = device.getId();
                dataRecord.deviceSN = device.getSn();
                dataRecord.deviceName = device.getName();
                dataRecord.deviceModel = device.getModel();
                dataRecord.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));

                assemblePackets(packets, dataRecord);
                packets.clear();
                return dataRecord;
            }
            return null;
        }

        public final Packet parsePacket(Device device, byte[] frame) {
            // Byte 0 is kept as id and byte 1 as the sequence number, which alone selects the
            // kind: 0 header, 1 body 1, 2 to 166 body 2, 167 body 3, 168 to 195 body 4, 196 to 222
            // body 5, 223 end.
            if (frame == null || frame.length != 20) return null;

            int id = ByteUtils.toUnsignedInt(frame[0]);
            int p = ByteUtils.toUnsignedInt(frame[1]);

            Packet o = null;
            if (p == 0x00) { // header
                HeaderPacket packet = new HeaderPacket();
                packet.frame = frame;
                packet.id = id;
                packet.sequence = p;

                // Seconds from bytes 2 to 5 and milliseconds from bytes 6 and 7 combine into one
                // millisecond time, e.g. s 100 and ms 250 give 100250.
                long s = TimeUtils.bytes2Time(frame[2], frame[3], frame[4], frame[5]);
                long ms = ByteUtils.byte2UnsignedInt(frame[6], frame[7]);

                byte b8 = frame[8];
                // Bit 0 of byte 8 sets leadOn and bit 1 sets activity; other bits are ignored.
                packet.leadOn = (b8 & 0x01) == 1;
                packet.activity = (b8 & 0x02) == 2;

                packet.time = s * 1000L + ms;

                int[] rri = new int[5];

                // Five unsigned big-endian 16-bit values from bytes 9 to 18, e.g. 0x03 then 0x20
                // gives 800.
                rri[0] = ((frame[9] & 0xFF) << 8) | (frame[10] & 0xFF);
                rri[1] = ((frame[11] & 0xFF) << 8) | (frame[12] & 0xFF);
                rri[2] = ((frame[13] & 0xFF) << 8) | (frame[14] & 0xFF);
                rri[3] = ((frame[15] & 0xFF) << 8) | (frame[16] & 0xFF);
                rri[4] = ((frame[17] & 0xFF) << 8) | (frame[18] & 0xFF);
                packet.rri = rri;
                o = packet;
            } else if (p == 0x01) { // body 1
                Body1Packet packet = new Body1Packet();
                packet.frame = frame;
                packet.sequence = p;
                packet.id = id;

                byte[] payload = new byte[16];
                // Bytes 2 and 3 hold the sample count, so only bytes 4 to 19 are motion payload.
                System.arraycopy(frame, 4, payload, 0, payload.length);
                packet.payload = payload;
                packet.sampleCount = ByteUtils.byte2UnsignedInt(frame[2], frame[3]);
                o = packet;
            } else if (2 <= p && p <= 166) { // body 2
                Body2Packet packet = new Body2Packet();
                packet.frame = frame;
                packet.sequence = p;
                packet.id = id;
                byte[] payload = new byte[18];
                System.arraycopy(frame, 2, payload, 0, payload.length);
                packet.payload = payload;
                o = packet;
            } else if (p == 167) { //body 3
                Body3Packet packet = new Body3Packet();
                packet.frame = frame;
                packet.sequence = p;
                packet.id = id;
                byte[] payload = new byte[14];
                // Bytes 2 to 15 are the last 14 motion bytes and bytes 16 to 19 are the first four
                // per-sample time values, one unsigned byte each.
                System.arraycopy(frame, 2, payload, 0, payload.length);
                packet.payload = payload;

                int[] extra = new int[4];
                extra[0] = ByteUtils.toUnsignedInt(frame[16]);
                extra[1] = ByteUtils.toUnsignedInt(frame[17]);
                extra[2] = ByteUtils.toUnsignedInt(frame[18]);
                extra[3] = ByteUtils.toUnsignedInt(frame[19]);
                packet.extra = extra;
                o = packet;
            } else if (168 <= p && p <= 195) { //body 4
                Body4Packet packet = new Body4Packet();
                packet.frame = frame;
                packet.sequence = p;
                packet.id = id;

                int len = 18;

                // Sequence 195 carries 10 time values instead of 18; 27 full packets plus this one
                // give 496, and the four from body 3 make 500.
                if (p == 195) len = 10;

                packet.samples = new int[len];

                for (int i = 0; i < len; i++) {
                    packet.samples[i] = ByteUtils.toUnsignedInt(frame[i + 2]);
                }
                o = packet;
            } else if (196 <= p && p <= 222) { //body 5  ECG
                Body5Packet packet = new Body5Packet();
                packet.frame = frame;
                packet.sequence = p;
                packet.id = id;
                int size = 9;
                int[] samples = new int[size];
                for (int i = 0; i < size; i++) {
                    samples[i] = bytesToSignedShort(frame[i * 2 + 2], frame[i * 2 + 3]);
                }
                packet.samples = samples;
                o = packet;
            } else if (p == 223) { //end
                EndPacket packet = new EndPacket();
                packet.frame = frame;
                packet.sequence = p;
                packet.id = id;
                int size = 7;
                int samples[] = new int[size];
                for (int i = 0; i < size; i++) {
                    samples[i] = bytesToSignedShort(frame[i * 2 + 2], frame[i * 2 + 3]);
                }
                packet.ecg = samples;
                // Seven ECG samples use bytes 2 to 15; bytes 16 and 17 hold the CRC compared later
                // with the computed one.
                packet.crc = ByteUtils.byte2UnsignedInt(frame[16], frame[17]);
                o = packet;
            }
            return o;
        }

        public final void assemblePackets(final ArrayList<Packet> packages, DataRecord data) {
            // Restores send order; the subtraction cannot overflow since sequences lie between 0
            // and 223.
            Collections.sort(packages, new Comparator<Packet>() {
                @Override
                public int compare(Packet o1, Packet o2) {
                    return o1.sequence - o2.sequence;
                }
            });

            int size = packages.size();
            int sampleCount = 0;
            byte[] accBytes = new byte[0];
            ArrayList<Integer> timeList = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                Packet packet = packages.get(i);
                byte[] payload;

                // Slice lengths follow list position, which equals the sequence number only when
                // all 224 packets are present; then the header gives bytes 2 to 18, END gives 2 to
                // 15 (before the CRC), sequence 195 gives 10 bytes and the rest 18, 4019 bytes in
                // total.
                if (i == 0) {
                    payload = new byte[17];
                } else if (i <= 194) {
                    payload = new byte[18];
                } else if (i == 195) {
                    payload = new byte[10];
                } else if (i < size - 1) {
                    payload = new byte[18];
                } else {
                    payload = new byte[14];
                }

                System.arraycopy(packet.frame, 2, payload, 0, payload.length);
                data.appendPayload(payload);
                data.appendRaw(packages.get(i).frame);

                PacketType type = packet.type;
                if (type == PacketType.HEADER) {
                    HeaderPacket headerPacket = (HeaderPacket) packet;
                    data.putData(DataType.DataKey.time, headerPacket.time);
                    data.setTime(headerPacket.time);
                    data.putData(DataType.DataKey.leadOn, headerPacket.leadOn);
                    data.putData(DataType.DataKey.activity, headerPacket.activity);
                    data.putData(DataType.DataKey.rri, headerPacket.rri);
                } else if (type == PacketType.BODY_1) {
                    Body1Packet body1Packet = (Body1Packet) packet;
                    sampleCount = body1Packet.sampleCount;
                    accBytes = ArrayUtils2.concatBytes(accBytes, body1Packet.payload);
                } else if (type == PacketType.BODY_2) {
                    Body2Packet body2Packet = (Body2Packet) packet;
                    accBytes = ArrayUtils2.concatBytes(accBytes, body2Packet.payload);
                } else if (type == PacketType.BODY_3) {
                    Body3Packet body3Packet = (Body3Packet) packet;
                    accBytes = ArrayUtils2.concatBytes(accBytes, body3Packet.payload);
                    for (int j = 0; j < body3Packet.extra.length; j++) {
                        timeList.add(body3Packet.extra[j]);
                    }
                } else if (type == PacketType.BODY_4) {
                    Body4Packet body4 = (Body4Packet) packet;
                    for (int sample : body4.samples) {
                        timeList.add(sample);
                    }
                } else if (type == PacketType.BODY_5) {
                    Body5Packet body5Packet = (Body5Packet) packet;
                    data.addECG(body5Packet.samples);
                } else if (type == PacketType.END) {
                    EndPacket endPacket = (EndPacket) packet;
                    data.addECG(endPacket.ecg);
                    data.firmwareCrc = endPacket.crc;
                }
            }

            // Motion bytes come from body 1 (16), 165 body 2 packets (2970) and body 3 (14), 3000
            // for a full batch; any other length marks the record invalid and returns before
            // motions or the CRC are computed.
            if (accBytes.length != 3000) {
                LogUtils.e("0x35: error accBytes collecting, accBytes.length = " + accBytes.length);
                data.crcValid = false;
                return;
            }

            List<Motion> acc = new ArrayList<>();
            if (sampleCount > 0) {
                // Each sample uses 6 bytes, so 500 samples fill the 3000 bytes exactly; the cap
                // and the toX check keep reads inside accBytes if sampleCount is larger.
                int len = Math.min(sampleCount, 500);
                int accBytesSize = accBytes.length;

                for (int i = 0; i < len; i++) {
                    int fromX = i * 6;
                    int toX = fromX + 5;
                    if (toX >= accBytesSize) break;

                    // Each axis passes its second stored byte as b1, so that byte decides the sign
                    // in toAccAxis.
                    int x = toAccAxis(accBytes[fromX + 1], accBytes[fromX]);
                    int y = toAccAxis(accBytes[fromX + 3], accBytes[fromX + 2]);
                    int z = toAccAxis(accBytes[fromX + 5], accBytes[fromX + 4]);

                    Motion motion = new Motion(x, y, z, getTimeAt(data, timeList, i));
                    acc.add(motion);
                }
            }

            Motion[] motions = new Motion[acc.size()];
            acc.toArray(motions);

            data.addACC(motions);

            // Compared against the CRC sent in END; this covers data.payload as built by the
            // appends above, which stops before the CRC.
            int crc16 = Checksum.crc16(data.payload, data.payload.length, 0);
            // A mismatch sets crcValid false, which makes handleFrame acknowledge with 1 and
            // withhold the record from the listener.
            data.crcValid = data.firmwareCrc == crc16;

            LogUtils.d("crc16_fw = " + crc16 + ", hexString = 0x" + Integer.toHexString(crc16).toUpperCase() +
                    ", fwCRC = 0x" + Integer.toHexString(data.firmwareCrc).toUpperCase() + ", success = " + data.crcValid);
        }

        public final int getTimeAt(DataRecord dataTime, List<Integer> timeList, int index) {
            // Past the end the last time value is reused and an error logged; an empty list makes
            // get(-1) throw IndexOutOfBoundsException.
            if (index < timeList.size()) {
                return timeList.get(index);
            } else {
                LogUtils.e("Error time index: " + index + ", length = " + timeList.size() + ", dataTime = " + dataTime.getData(DataType.DataKey.time));
                return timeList.get(timeList.size() - 1);
            }
        }

        public final int toAccAxis(byte b1, byte b2) {
            int unsignedShort = ByteUtils.byte2UnsignedInt(b1, b2);
            // When b1 is 0x20 or more the reading is treated as negative: the value is subtracted
            // from the constant built from 3FFF, one is added and the result is negated.
            if (ByteUtils.toUnsignedInt(b1) >= 0x20) { //读到有符号值
                return -1 * (ByteUtils.byte2UnsignedInt(ByteUtils.stringToBytes("3FFF")) - unsignedShort + 1);
            }
            return unsignedShort;
        }
    }
}
