/*
 * Reassembles a record sent by a device as 20-byte frames, where byte 1 of each frame is a package
 * index from 0 to 16. onFrame hands each frame to FrameHandler.parseFrame, which decodes it with
 * decodePackage and collects packets in a shared list until the index-16 end packet arrives.
 * fillData then sorts the packets, builds a DataRecord and checks a CRC16. onFrame acknowledges
 * the record as accepted or rejected. While frames arrive, each one below index 16 arms a
 * main-looper timeout; if it fires, handleMessage asks the device for the next index again.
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
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.data.packet.BodyPacket1;
import com.brirotro.sdk.data.packet.BodyPacket2;
import com.brirotro.sdk.data.packet.EndPacket;
import com.brirotro.sdk.data.packet.Packet;
import com.brirotro.sdk.data.packet.HeaderPacket;
import com.brirotro.sdk.data.packet.PacketType;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.protocol3.Checksum;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DataReceiver implements com.brirotro.sdk.data.DataReceiver {

    /**
     * sendTimeout removes pending messages with this code before posting, so each handler holds at
     * most one pending timeout.
     */
    public static final int MSG_TIMEOUT = 10024;

    public FrameHandler parser;

    static {
        // Runs once when the class is loaded, before any instance exists.
        HeartRateDetector.reset();
    }

    public DataReceiver() {
        parser = new FrameHandler();
    }

    @Override
    public void onFrame(Device device, byte[] data, DataReceiveListener listener) {
        DataRecord dataRecord = parser.parseFrame(device, data);
        if (dataRecord != null) {
            if (dataRecord.crcValid) {
                Map<String, Object> result = new HashMap<>();
                result.put("data", dataRecord);
                if (listener != null) {
                    listener.onReceiveData(device, result);
                }
                sendCommand(device, 0, 0xff, 3000);
            } else {
                sendCommand(device, 1, 0xff, 3000);
            }
        }
    }

    /**
     * The Bundle carries everything handleMessage needs to re-issue the request and re-arm itself,
     * including the retry count. Removing the old message first makes each call replace, not add
     * to, the pending timeout.
     */
    public void sendTimeout(Handler mHandler, Device device, int subN, int count, int timeoutMillis) {
        Message msg = Message.obtain();
        msg.what = MSG_TIMEOUT;
        Bundle dataBundle = new Bundle();
        dataBundle.putSerializable("device", device);
        dataBundle.putInt("subN", subN);
        dataBundle.putInt("count", count);
        dataBundle.putInt("timeoutMillis", timeoutMillis);
        msg.setData(dataBundle);
        mHandler.removeMessages(MSG_TIMEOUT);
        mHandler.sendMessageDelayed(msg, timeoutMillis);
    }

    public void sendTimeoutDefault(Handler mHandler, Device device, int subN, int count) {
        sendTimeout(mHandler, device, subN, count, 500);
    }

    /**
     * A null device is ignored, so a timeout whose bundle lost its device sends nothing.
     */
    public void sendCommand(Device device, int operate, int subN, int timeOut) {
        if (device == null) {
            return;
        }
        AckHandler.executeCommand(device, operate, subN, timeOut, true, new DefaultCallback());
    }

    public class FrameHandler implements Handler.Callback {
        /**
         * Packets of the record in progress, in arrival order. parseFrame clears the list on a new
         * header and after building a record.
         */
        public ArrayList<Packet> packages = new ArrayList<>();

        /**
         * Bound to the main looper with this object as callback, so timeouts run handleMessage on
         * the main thread.
         */
        public Handler handler = new Handler(Looper.getMainLooper(), this);

        public Handler getHandler() {
            return this.handler;
        }

        public DataRecord parseFrame(Device device, byte[] data) {
            Packet pkg = this.decodePackage(device, data);
            if (pkg == null) {
                return null;
            } else {
                // a new header starts a new record, drop any incomplete one
                if (pkg.type == PacketType.HEADER && !ListUtils.isEmpty(this.packages)) {
                    this.packages.clear();
                }

                // A repeated index, such as a frame sent again after a re-request, is dropped and
                // the first copy is kept.
                for (Packet existing : this.packages) {
                    if (existing.index == pkg.index) {
                        return null;
                    }
                }
                this.packages.add(pkg);
                // An end packet completes the record even when other indexes never arrived.
                // collectMissingIndices lists those gaps, and the CRC decides acceptance.
                if (pkg.type == PacketType.END) {
                    DataRecord record = new DataRecord();
                    // device must be non-null here, because decodePackage never checks it.
                    record.deviceID = device.getId();
                    record.deviceSN = device.getSn();
                    record.deviceName = device.getName();
                    record.deviceModel = device.getModel();
                    record.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));
                    this.fillData(this.packages, record);
                    this.packages.clear();
                    return record;
                } else {
                    return null;
                }
            }
        }

        public final void fillData(ArrayList<Packet> packages, DataRecord record) {
            // Sorting by index makes the payload concatenate in protocol order whatever the
            // arrival order. Subtraction cannot overflow because indexes stay within 0..16.
            Collections.sort(packages, new Comparator<Packet>() {
                @Override
                public int compare(Packet left, Packet right) {
                    return left.index - right.index;
                }
            });
            // heart rate is split over the header (first byte) and body 1 (second byte)
            byte[] hrBytes = new byte[2];

            // Because packets are sorted, the header fills hrBytes[0] before body 1 reads both
            // bytes. Without a header, byte 0 stays 0. Without body 1, no hr value is stored.
            for (Packet pkg : packages) {
                record.appendRaw(pkg.raw);
                record.appendPayload(pkg.payload);
                if (pkg.type == PacketType.HEADER) {
                    HeaderPacket header = (HeaderPacket) pkg;
                    // startTime is scaled by 1000 and the sub-second part added; for example,
                    // startTime 1000 with millis 250 gives 1000250.
                    record.putData(DataType.DataKey.time, header.startTime * 1000L + header.millis);
                    record.setTime(header.startTime * 1000L + header.millis);
                    record.putData(DataType.DataKey.leadOn, header.leadOn);
                    record.putData(DataType.DataKey.activity, header.activity);
                    hrBytes[0] = header.hrHigh;
                    record.addRRI(header.rri);
                } else if (pkg.type == PacketType.BODY_1) {
                    BodyPacket1 body1 = (BodyPacket1) pkg;
                    hrBytes[1] = body1.hrLow;
                    record.putData(DataType.DataKey.hr, ByteUtils.byte2UnsignedInt(hrBytes));
                    record.addACC(body1.motions);
                    record.addECG(body1.ecg);
                } else if (pkg.type == PacketType.BODY_2) {
                    BodyPacket2 body2 = (BodyPacket2) pkg;
                    record.addECG(body2.ecg);
                } else if (pkg.type == PacketType.END) {
                    EndPacket end = (EndPacket) pkg;
                    record.addECG(end.ecg);
                    record.firmwareCrc = end.crc;
                    // The payload holds the packets in index order, so a complete record is 16 ×
                    // 18 + 2 = 290 bytes. The end packet sorts last, so its two bytes are already
                    // appended when this runs.
                    int crc16 = Checksum.crc16(record.payload, record.payload.length, 0);
                    LogUtils.d("crc16_fw = " + crc16 + ", hexString = 0x" + Integer.toHexString(crc16).toUpperCase());
                    record.crcValid = record.firmwareCrc == crc16;
                    this.collectMissingIndices(record, packages);
                }
            }

        }

        /**
         * Walks indexes 0..16 alongside the sorted, duplicate-free list. For example, packets [0,
         * 1, 3, 16] give missing indexes 2 and 4 through 15.
         */
        public final void collectMissingIndices(DataRecord record, ArrayList<Packet> packages) {
            record.missingIndexes = new ArrayList<>();
            int next = 0;

            // a complete record consists of the packages 0..16, in order after sorting
            for (int index = 0; index < 17; ++index) {
                if (next < packages.size() && index == packages.get(next).index) {
                    ++next;
                } else {
                    record.missingIndexes.add(index);
                }
            }

        }

        /**
         * Throws if start + length exceeds source; every caller stays within the 20-byte frame.
         */
        public final byte[] copyBytes(byte[] source, int start, int length) {
            byte[] result = new byte[length];
            System.arraycopy(source, start, result, 0, length);
            return result;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_TIMEOUT) {
                Bundle bundle = msg.getData();
                Device device = (Device) bundle.getSerializable("device");
                int subN = bundle.getInt("subN");
                int count = bundle.getInt("count");
                int timeoutMillis = bundle.getInt("timeoutMillis");
                // request the missing package again, at most three times, then give up on the record
                if (count < 3) {
                    sendCommand(device, 1, subN, timeoutMillis);
                    sendTimeout(handler, device, subN, count + 1, timeoutMillis);
                } else {
                    sendCommand(device, 0, 0xff, 3000);
                }
            }
            return false;
        }

        public final Packet decodePackage(Device device, byte[] data) {
            // Any 20-byte frame cancels the pending timeout, even one whose index matches no
            // branch below.
            if (data != null && data.length == 20) {
                handler.removeMessages(MSG_TIMEOUT);
                // wait for the next package of the record
                if (data[1] < 16) {
                    // Waits for index data[1] + 1 with a fresh retry count. The end packet, index
                    // 16, arms nothing.
                    sendTimeout(handler, device, data[1] + 1, 0, 500);
                }
                if (data[1] == 0) {
                    HeaderPacket header = new HeaderPacket();
                    header.raw = data;
                    // For indexes 0 to 15, the payload is bytes 2..19, which is everything after
                    // the marker and index.
                    header.payload = this.copyBytes(data, 2, 18);
                    header.marker = data[0];
                    header.index = data[1];
                    header.startTime = TimeUtils.bytes2Time(data[2], data[3], data[4], data[5]);
                    // The value from bytes 6 and 7 is reduced modulo 1000, so millis stays within
                    // 0..999.
                    header.millis = ByteUtils.byte2UnsignedInt(data[6], data[7]) % 1000;
                    // Bit 0 of byte 8 is lead-on and bit 1 is activity.
                    header.leadOn = (data[8] & 1) == 1;
                    header.activity = (data[8] & 2) == 2;
                    header.rri = new int[5];

                    for (int i = 0; i < header.rri.length; ++i) {
                        // Five big-endian unsigned 16-bit values from bytes 9..18; for example,
                        // 0x03 then 0x20 gives 800.
                        header.rri[i] = (data[9 + i * 2] & 255) << 8 | data[10 + i * 2] & 255;
                    }

                    // Only the first byte of heart rate fits here; body 1 carries the second.
                    header.hrHigh = data[19];
                    return header;
                }

                if (data[1] == 1) {
                    BodyPacket1 body1 = new BodyPacket1();
                    body1.raw = data;
                    body1.payload = this.copyBytes(data, 2, 18);
                    body1.marker = data[0];
                    body1.index = data[1];
                    body1.hrLow = data[2];
                    body1.motions = new Motion[5];

                    for (int i = 0; i < body1.motions.length; ++i) {
                        // Five 3-byte motion samples taken from bytes 3..17.
                        body1.motions[i] = new Motion(data[3 + i * 3], data[3 + i * 3 + 1], data[3 + i * 3 + 2]);
                    }

                    body1.ecg = new int[1];
                    body1.ecg[0] = BitUtils.bytesToInt(data[18], data[19]);
                    return body1;
                }

                if (2 <= data[1] && data[1] <= 15) {
                    BodyPacket2 body2 = new BodyPacket2();
                    body2.raw = data;
                    body2.payload = this.copyBytes(data, 2, 18);
                    body2.marker = data[0];
                    body2.index = data[1];
                    body2.ecg = new int[9];

                    // Nine 2-byte ECG samples fill bytes 2..19 exactly.
                    for (int i = 0; i < 9; ++i) {
                        body2.ecg[i] = BitUtils.bytesToInt(data[2 + i * 2], data[3 + i * 2]);
                    }

                    return body2;
                }

                if (data[1] == 16) {
                    EndPacket end = new EndPacket();
                    end.raw = data;
                    // The payload is only the ECG sample in bytes 2 and 3, so the CRC in bytes 4
                    // and 5 stays out of the checked data.
                    end.payload = this.copyBytes(data, 2, 2);
                    end.marker = data[0];
                    end.index = data[1];
                    end.ecg = new int[1];
                    end.ecg[0] = BitUtils.bytesToInt(data[2], data[3]);
                    end.crc = ByteUtils.byte2UnsignedInt(data[4], data[5]);
                    return end;
                }
            }

            // Null data, a length other than 20, or an index outside 0..16 all yield null, which
            // parseFrame treats as nothing received.
            return null;
        }
    }
}
