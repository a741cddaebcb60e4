/*
 * Reassembles a record from a run of fixed 20-byte device frames with indexes 0 to 16, checks it
 * against a CRC, and tells the device the outcome. onFrame hands each frame to FrameAssembler,
 * which decodes it, keeps it in a shared list and, once the END frame arrives, sorts the list,
 * builds a DataRecord and then empties the list. Each accepted frame with an index below 16 arms a
 * 500 ms timer on the main-looper Handler. If the next frame does not arrive in time,
 * handleMessage asks the device for that index again, up to three times, and then gives up.
 */
package com.brirotro.sdk.frame3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.arrays.ArrayUtils2;
import com.brirotro.sdk.codec.BitUtils;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.protocol3.Checksum;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.packet.Frames;
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.data.DataReceiver;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FrameParser implements DataReceiver {

    static {
        // Runs once, when the class is first initialised, not once per instance.
        HeartRateDetector.reset();
    }

    public FrameAssembler assembler = new FrameAssembler();
    /**
     * Used as both the message code and the key for removeMessages, so at most one retry is ever
     * pending per handler.
     */
    public static final int MSG_RETRY = 10024;

    @Override
    public void onFrame(Device device, byte[] data, DataReceiveListener onDataReceived) {
        // A record is returned only when the incoming frame is the END frame; every other frame
        // returns null and is just stored.
        DataRecord dataRecord = assembler.parseFrame(device, data);
        if(dataRecord == null){
            return;
        }
        // A record whose CRC fails is not passed to the listener. The device only receives a
        // type-1 command instead of the type-0 one.
        if(dataRecord.crcValid) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("data", dataRecord);
            if (onDataReceived != null) {
                onDataReceived.onReceiveData(device, resultMap);
            }

            sendCommand(device, 0, 0xff, 3000);
        }else{
            sendCommand(device, 1, 0xff, 3000);
        }
    }

    /**
     * Inner (non-static) class, so it can call the outer sendCommand and scheduleRetry. The
     * packages list is state shared across calls and is only emptied by a header or by a completed
     * END.
     */
    public class FrameAssembler implements Handler.Callback {

        public ArrayList<Frames.Frame> packages = new ArrayList<>();
        /**
         * Passing this as the callback routes MSG_RETRY messages to handleMessage on the main
         * thread.
         */
        public Handler handler = new Handler(Looper.getMainLooper(), this);

        public Handler getHandler() {
            return handler;
        }

        public DataRecord parseFrame(Device device, byte[] frame) {
            Frames.Frame pack = decodePackage(device, frame);

            if (pack == null) {
                return null;
            }
            // A new header discards any partial set, so frames from an earlier record never mix
            // into this one. A repeated index replaces the earlier frame with that index.
            if (pack.type == Frames.FrameType.HEADER) {
                if (ListUtils.isEmpty(packages) == false) {
                    packages.clear();
                }
            }
            for (int i = packages.size() - 1; i >= 0; i--) {
                if (packages.get(i).index == pack.index) {
                    packages.remove(i);
                }
            }
            // The frame is stored after pruning, so the list holds at most one frame per index,
            // and fillMissingIndexes depends on that.
            packages.add(pack);
            if (pack.type == Frames.FrameType.END) {
                DataRecord dataRecord = new DataRecord();
                dataRecord.deviceID = device.getId();
                dataRecord.deviceSN = device.getSn();
                dataRecord.deviceName = device.getName();
                dataRecord.deviceModel = device.getModel();

                dataRecord.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));

                assemble(packages, dataRecord);
                // Cleared after assembly, so an END repeated later starts from an empty list and
                // yields a record holding only that frame.
                packages.clear();
                return dataRecord;
            }
            return null;
        }

        public final void assemble(ArrayList<Frames.Frame> packages, DataRecord dataRecordFrame) {
            Collections.sort(packages, new Comparator<Frames.Frame>() {
                @Override
                public int compare(Frames.Frame o1, Frames.Frame o2) {
                    return o1.index - o2.index;
                }
            });

            // The header's last byte and BODY_1's heart-rate byte are joined into one value for
            // hr. If no header arrived, the first byte stays 0; if no BODY_1 arrived, hr is never
            // set.
            byte[] trailer = new byte[2];
            byte[] ecgData = new byte[0];
            for (Frames.Frame pkg : packages) {
                dataRecordFrame.appendRaw(pkg.frame);
                dataRecordFrame.appendPayload(pkg.payload);

                if (pkg.type == Frames.FrameType.HEADER) {
                    Frames.HeaderFrame headerPackage = (Frames.HeaderFrame) pkg;
                    dataRecordFrame.putData(DataType.DataKey.time, headerPackage.seconds * 1000L + headerPackage.millis);
                    dataRecordFrame.setTime(headerPackage.seconds * 1000L + headerPackage.millis);
                    dataRecordFrame.putData(DataType.DataKey.leadOn, headerPackage.leadOn);
                    dataRecordFrame.putData(DataType.DataKey.activity, headerPackage.activity);
                    dataRecordFrame.addRRI(headerPackage.rris);
                    trailer[0] = headerPackage.trailer;
                } else if (pkg.type == Frames.FrameType.BODY_1) {
                    Frames.BodyFrame1 bodyPackage1 = (Frames.BodyFrame1) pkg;
                    trailer[1] = bodyPackage1.heartRate;
                    dataRecordFrame.putData(DataType.DataKey.hr, ByteUtils.byte2UnsignedInt(trailer));
                    dataRecordFrame.addRWL(bodyPackage1.rwl);
                    dataRecordFrame.addACC(bodyPackage1.acc);
                } else if (pkg.type == Frames.FrameType.BODY_2) {
                    Frames.BodyFrame2 bodyPackage2 = (Frames.BodyFrame2) pkg;
                    dataRecordFrame.addACC(bodyPackage2.acc);
                    ecgData = ArrayUtils2.concatBytes(ecgData, bodyPackage2.ecg);
                } else if (pkg.type == Frames.FrameType.BODY_3) {
                    Frames.BodyFrame3 bodyPackage3 = (Frames.BodyFrame3) pkg;
                    ecgData = ArrayUtils2.concatBytes(ecgData, bodyPackage3.ecg);
                } else if (pkg.type == Frames.FrameType.END) {
                    Frames.EndFrame endPackage = (Frames.EndFrame) pkg;
                    ecgData = ArrayUtils2.concatBytes(ecgData, endPackage.tail);
                    dataRecordFrame.crc = endPackage.crc;

                    // With all frames present, ECG bytes are 15 (BODY_2) + 13 × 18 (indexes 3–15)
                    // + 7 (END) = 256, giving 128 samples. An odd trailing byte is dropped by the
                    // integer division.
                    int count = ecgData.length / 2;
                    int[] ecgData_int = new int[count];
                    for (int i = 0; i < count; i++) {
                        ecgData_int[i] = BitUtils.bytesToInt(ecgData[i * 2], ecgData[i * 2 + 1]);
                    }
                    dataRecordFrame.putData(DataType.DataKey.ecg, ecgData_int);

                    // Sorting puts END (index 16) last, so every frame's data is appended to the
                    // record before this CRC is computed over the bytes ahead of the END CRC field.
                    int crcLength = dataRecordFrame.rawBytes.length - (pkg.frame.length - 9);
                    int crc16_fw = Checksum.crc16(dataRecordFrame.rawBytes, crcLength, 0);

                    LogUtils.d("crc16_fw = " + crc16_fw + ", hexString = 0x" + Integer.toHexString(crc16_fw).toUpperCase());

                    dataRecordFrame.crcValid = (dataRecordFrame.crc == crc16_fw);
                    fillMissingIndexes(dataRecordFrame, packages);
                }
            }
        }

        /**
         * Walks indexes 0–16 in step with the sorted, duplicate-free list. For example, if frames
         * 0, 1 and 3–16 are present, missingIndexes becomes [2].
         */
        public final void fillMissingIndexes(DataRecord dataRecordFrame, ArrayList<Frames.Frame> packages) {
            dataRecordFrame.missingIndexes = new ArrayList<>();
            int packageNum = 17;
            int packIndex = 0;
            for (int i = 0; i < packageNum; i++) {
                if (packIndex < packages.size() && i == packages.get(packIndex).index) {
                    packIndex++;
                } else {
                    dataRecordFrame.missingIndexes.add(i);
                }
            }
        }

        /**
         * Throws if start + copyLength runs past the frame, so callers pass ranges that fit in 20
         * bytes.
         */
        public final byte[] copyRange(byte[] frame, int start, int copyLength) {
            byte[] result = new byte[copyLength];
            System.arraycopy(frame, start, result, 0, copyLength);
            return result;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_RETRY) {
                Bundle bundle = msg.getData();
                Device device = (Device) bundle.getSerializable("device");
                int N = bundle.getInt("subN");
                int count = bundle.getInt("count");
                int timeoutMillis = bundle.getInt("timeoutMillis");

                // A retry first posted with count 0 re-requests index N at counts 0, 1 and 2. At
                // count 3 it sends the type-0 command instead and schedules nothing more.
                if (count < 3) {
                    sendCommand(device, 1, N, timeoutMillis);
                    scheduleRetry(handler, device, N, count + 1, timeoutMillis);
                } else {
                    sendCommand(device, 0, 0xff, 3000);
                }
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }

        public final Frames.Frame decodePackage(Device device, byte[] frame) {
            // Anything other than exactly 20 bytes is ignored entirely and does not cancel a
            // pending retry.
            if (frame == null || frame.length != 20) {
                return null;
            }
            // Any frame of the right length cancels the pending retry, even one that later decodes
            // to null. An index below 16 then re-arms a timer for the following index.
            handler.removeMessages(MSG_RETRY);
            // retry
            if (frame[1] < 16) {
                scheduleRetry(handler, device, frame[1] + 1, 0, 500);
            }

            if (frame[1] == 0) {
                Frames.HeaderFrame out = new Frames.HeaderFrame();
                out.frame = frame;
                out.payload = this.copyRange(frame, 2, 18);

                out.head = frame[0];
                out.index = frame[1];
                // Header layout: bytes 2–5 give seconds, bytes 6–7 give milliseconds reduced
                // modulo 1000, byte 8 carries lead-on (bit 0) and activity (bit 1), bytes 9–18
                // hold five 16-bit RR intervals, and byte 19 is the trailer.
                out.seconds = TimeUtils.bytes2Time(frame[2], frame[3], frame[4], frame[5]);
                out.millis = ByteUtils.byte2UnsignedInt(frame[6], frame[7]) % 1000;
                out.leadOn = (frame[8] & 0x01) == 0x01;
                out.activity = (frame[8] & 0x02) == 0x02;
                out.rris = new int[5];
                for (int i = 0; i < out.rris.length; i++) {
                    // High byte first, so bytes 0x03, 0x20 give 800.
                    out.rris[i] = (frame[9 + i * 2] & 0xFF) << 8 | frame[10 + i * 2] & 0xFF;
                }
                out.trailer = frame[19];
                return out;
            }

            if (frame[1] == 1) {
                Frames.BodyFrame1 out = new Frames.BodyFrame1();
                out.frame = frame;
                out.payload = this.copyRange(frame, 2, 18);

                out.head = frame[0];
                out.index = frame[1];
                out.heartRate = frame[2];
                // Bytes 3–7 give five values, each 0–254; 0xFF is stored as −1. Bytes 8–19 then
                // give four motion samples of three bytes each.
                out.rwl = new int[]{-1, -1, -1, -1, -1};

                for (int i = 0; i < out.rwl.length; i++) {
                    out.rwl[i] = frame[3 + i] & 0xFF;
                    if (out.rwl[i] == 0xFF) {
                        out.rwl[i] = -1;
                    }
                }
                out.acc = new Motion[4];
                for (int i = 0; i < out.acc.length; i++) {
                    out.acc[i] = new Motion(frame[8 + i * 3], frame[9 + i * 3], frame[10 + i * 3]);
                }
                return out;
            }
            if (frame[1] == 2) {
                Frames.BodyFrame2 out = new Frames.BodyFrame2();
                out.frame = frame;
                out.payload = this.copyRange(frame, 2, 18);
                out.head = frame[0];
                out.index = frame[1];

                // One three-byte motion sample at bytes 2–4, followed by 15 ECG bytes at 5–19.
                out.acc = new Motion[1];
                for (int i = 0; i < out.acc.length; i++) {
                    out.acc[i] = new Motion(frame[2 + i * 3], frame[3 + i * 3], frame[4 + i * 3]);
                }
                out.ecg = new byte[15];
                System.arraycopy(frame, 5, out.ecg, 0, 15);
                return out;
            }

            // Indexes 3 through 15 share this layout: all 18 bytes after the two-byte prefix are
            // ECG.
            if (3 <= frame[1] && frame[1] <= 15) {
                Frames.BodyFrame3 out = new Frames.BodyFrame3();
                out.frame = frame;
                out.payload = this.copyRange(frame, 2, 18);
                out.head = frame[0];
                out.index = frame[1];

                out.ecg = new byte[18];
                System.arraycopy(frame, 2, out.ecg, 0, 18);

                return out;
            }

            if (frame[1] == 16) {
                Frames.EndFrame out = new Frames.EndFrame();
                out.frame = frame;
                // Only bytes 2–8 carry data. The CRC is read from bytes 9–10, and bytes 11–19 are
                // not read.
                out.payload = this.copyRange(frame, 2, 7);
                out.head = frame[0];
                out.index = frame[1];
                out.tail = new byte[7];
                System.arraycopy(frame, 2, out.tail, 0, 7);
                out.crc = ByteUtils.byte2UnsignedInt(frame[9], frame[10]);
                return out;
            }
            return null;
        }

    }

    /**
     * Replaces any pending retry before posting, so a new schedule overrides an older one rather
     * than stacking.
     */
    public void scheduleRetry(Handler handler, Device device, int subN, int retryCount, int timeoutMillis) {
        Message message = Message.obtain();
        message.what = MSG_RETRY;
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        bundle.putInt("subN", subN);
        bundle.putInt("count", retryCount);
        bundle.putInt("timeoutMillis", timeoutMillis);
        message.setData(bundle);
        handler.removeMessages(MSG_RETRY);
        handler.sendMessageDelayed(message, timeoutMillis);
    }

    /**
     * Same as the five-argument form with a 500 ms delay.
     */
    public void scheduleRetry(Handler handler, Device device, int N, int count) {
        scheduleRetry(handler, device, N, count, 500);
    }

    public void sendCommand(Device device, int type, int requestType, int timeoutMillis) {
        // A null device turns every send, including those from retries, into a no-op.
        if (device == null) {
            return;
        }
        // A new callback is made for every command.
        DefaultCallback defaultCallback = new DefaultCallback();
        AckHandler.executeCommand(device, type, requestType, timeoutMillis, true, defaultCallback);
    }

}
