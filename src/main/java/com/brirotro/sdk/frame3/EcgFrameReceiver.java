/*
 * Reassembles 20-byte device frames into one ECG DataRecord. Each frame is decoded by its index
 * byte into a header, body or end package and kept if its index is new. When an end package
 * arrives, the held packages are sorted and merged into the record, and a CRC is checked. onFrame
 * passes every frame to the shared FrameAssembler and replies to the device according to whether
 * the CRC matched. Each accepted frame also arms one delayed retry message on a main-looper
 * Handler; if no later frame cancels it, handleMessage asks for the next index again before giving
 * up with a final command.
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
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.protocol3.Checksum;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.data.packet.BodyPackage1;
import com.brirotro.sdk.data.packet.BodyPackage2;
import com.brirotro.sdk.data.packet.BodyPackage3;
import com.brirotro.sdk.data.packet.BodyPackage4;
import com.brirotro.sdk.data.packet.EndPackage;
import com.brirotro.sdk.data.packet.HeaderPackage;
import com.brirotro.sdk.data.packet.Package;
import com.brirotro.sdk.data.packet.PackageType;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType.DataKey;
import com.brirotro.sdk.data.DataReceiver;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

//一帧：20 bytes
 public class EcgFrameReceiver implements DataReceiver {
    /**
     * A single assembler whose package list persists between onFrame calls, so all frames of one
     * record must pass through this same receiver.
     */
    public FrameAssembler assembler = new FrameAssembler();

    static {
        // Runs once, when the class is loaded, before any receiver instance exists.
        HeartRateDetector.reset();
    }


    @Override
    public void onFrame(Device device, byte[] frameData, DataReceiveListener listener) {
        DataRecord record = assembler.parseFrame(device, frameData);
        // A non-null record appears only after an END frame is accepted; every other frame returns
        // null and gets no reply here.
        if (record != null) {
            if (record.crcValid) {
                Map<String, Object> map = new HashMap<>();
                map.put("data", record);
                if (listener != null)
                    listener.onReceiveData(device, map);

                // Replies with operate 0 and subN 0xFF after delivery; when the listener is null,
                // delivery is skipped but the reply is still sent.
                sendCommand(device, 0, 0xFF, 3000);
            } else {
                // 请求重传所有的数据
                sendCommand(device, 1, 0xFF, 3000);
            }
        }
    }


    public class FrameAssembler implements Handler.Callback {
        /**
         * Packages of the record in progress, in arrival order; a HEADER frame or a completed END
         * frame empties it.
         */
        public ArrayList<Package> packages = new ArrayList<>();
        /**
         * Bound to the main looper, so retry messages and the commands they send run on the main
         * thread, whatever thread calls parseFrame.
         */
        public Handler handler = new Handler(Looper.getMainLooper(), this);

        public Handler getHandler() {
            return handler;
        }

        public DataRecord parseFrame(Device device, byte[] frameData) {
            Package p = decodeFrame(device, frameData);
            if (p == null) {
                return null;
            }

            // A HEADER (index 0) starts a new record and discards any partial one still held.
            if (p.type == PackageType.HEADER) {

                // 重置
                if (!ListUtils.isEmpty(packages)) {
                    packages.clear();
                }
            }

            // A frame whose index is already held is dropped, so a retransmitted copy never
            // replaces or doubles the first one.
            for (Package existing : packages) {
                if (existing.index == p.index) {
                    return null;
                }
            }
            packages.add(p);
            // The END frame triggers assembly even when indexes are missing; the gaps are reported
            // through missingIndexes instead.
            if (p.type == PackageType.END) {
                DataRecord record = new DataRecord();
                record.deviceID = device.getId();
                record.deviceSN = device.getSn();
                record.deviceName = device.getName();
                record.deviceModel = device.getModel();
                record.putData(DataKey.magnification, DeviceInfoUtils.getMagnification(device));
                // assemble fills the record, and then the list is cleared so that the next record
                // starts empty.
                assemble(packages, record);
                packages.clear();
                return record;
            } else {
                return null;
            }
        }


        public final void assemble(ArrayList<Package> tempPackages, DataRecord tempRecord) {
            // Sorting by index puts the END frame (30) last, so every other frame has been
            // appended and its ECG bytes collected before the END branch uses them. The
            // subtraction cannot overflow, since decoded indexes lie in 0..30.
            Collections.sort(tempPackages, new Comparator<Package>() {
                @Override
                public int compare(Package o1, Package o2) {
                    return o1.index - o2.index;
                }
            });

            // CRC bytes: the first slot comes from the BODY_4 trailing byte and the second from
            // the END value byte; a missing frame leaves its slot at 0.
            byte[] crc_c = {0, 0};
            // ECG sample bytes in index order: 15 from index 2, 18 from each of 3..28 and 17 from
            // 29, which makes 500 bytes when all of them arrive.
            byte[] data = {};
            for (Package pkg : tempPackages) {
                tempRecord.appendRaw(pkg.frame);
                tempRecord.appendPayload(pkg.payload);
                if (pkg.type == PackageType.HEADER) {
                    HeaderPackage hp = (HeaderPackage) pkg;

                    // 收到的是相对于1970-1-1 00:00的秒数
                    tempRecord.putData(DataKey.time, hp.timestamp * 1000L + hp.millis);
                    tempRecord.setTime(hp.timestamp * 1000L + hp.millis);
                    tempRecord.putData(DataKey.leadOn, hp.leadOn);
                    tempRecord.putData(DataKey.activity, hp.activity);
                    tempRecord.addRRI(hp.rri);
                    tempRecord.addRWL(hp.rwl);
                } else if (pkg.type == PackageType.BODY_1) {
                    BodyPackage1 bp1 = (BodyPackage1) pkg;
                    tempRecord.addRWL(bp1.rwl);
                    tempRecord.putData(DataKey.hr, bp1.hr);
                    tempRecord.addACC(bp1.acc);
                } else if (pkg.type == PackageType.BODY_2) {
                    BodyPackage2 bp2 = (BodyPackage2) pkg;
                    tempRecord.addACC(bp2.acc);
                    data = ArrayUtils2.concatBytes(data, bp2.data);

                } else if (pkg.type == PackageType.BODY_3) {
                    BodyPackage3 bp3 = (BodyPackage3) pkg;
                    data = ArrayUtils2.concatBytes(data, bp3.data);
                } else if (pkg.type == PackageType.BODY_4) {
                    BodyPackage4 bp4 = (BodyPackage4) pkg;
                    data = ArrayUtils2.concatBytes(data, bp4.data);
                    crc_c[0] = bp4.extra;
                } else if (pkg.type == PackageType.END) {
                    EndPackage end = (EndPackage) pkg;
                    crc_c[1] = end.value;

                    // Two bytes make one sample and an odd trailing byte is dropped; 500 bytes
                    // give 250 samples.
                    int[] ecg = new int[data.length / 2];
                    for (int i = 0; i < ecg.length; i++) {
                        ecg[i] = BitUtils.bytesToInt(data[i * 2], data[i * 2 + 1]);
                    }

                    tempRecord.putData(DataKey.ecg, ecg);
                    tempRecord.crc = ByteUtils.byte2UnsignedInt(crc_c[0], crc_c[1]);
                    // CRC-16 with initial value 0 over tempRecord.rawBytes, computed after every
                    // sorted frame, this END frame included, has been passed to appendRaw.
                    int crc16_fw = Checksum.crc16(tempRecord.rawBytes, tempRecord.rawBytes.length, 0);
                    LogUtils.d("crc16_fw = " + crc16_fw + ", hexString = 0x" + Integer.toHexString(crc16_fw).toUpperCase());
                    tempRecord.crcValid = tempRecord.crc == crc16_fw;

                    // 统计丢包
                    markMissing(tempRecord, tempPackages);
                }
            }

        }

        // 记录缺失的包
        public final void markMissing(DataRecord record, ArrayList<Package> tempPackages) {
            // 0-16
            record.missingIndexes = new ArrayList<>();
            // i walks the sorted package list while index counts 0..16; an index that matches the
            // current package advances i, and any other index is recorded as missing. Example:
            // held indexes 0, 1 and 3 give 2 and 4..16 as missing. Indexes above 16 are never
            // checked.
            for (int i = 0, index = 0; index <= 16; index++) {
                if (i < tempPackages.size() && index == tempPackages.get(i).index) {
                    i++;
                    continue;
                }
                record.missingIndexes.add(index);
            }
        }


        /**
         * Copies length bytes from position start; System.arraycopy throws if the range goes past
         * the end of src.
         */
        public final byte[] copyRange(byte[] src, int start, int length) {
            byte[] rs = new byte[length];
            System.arraycopy(src, start, rs, 0, length);
            return rs;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Each firing sends operate 1 for subN again and re-arms with count+1. Starting from
            // count 0, the request goes out three times (counts 0, 1, 2), and count 3 sends
            // operate 0 with subN 0xFF instead. Any arriving 20-byte frame cancels the chain in
            // decodeFrame.
            if (msg.what == RETRY_MESSAGE) {
                // 重试
                Bundle data = msg.getData();
                Device device = (Device) data.getSerializable("device");
                int subN = data.getInt("subN");
                int count = data.getInt("count");
                int timeoutMillis = data.getInt("timeoutMillis");
                if (count < 3) {
                    sendCommand(device, 1, subN, timeoutMillis);
                    scheduleRetry(handler, device, subN, count + 1, timeoutMillis);
                } else {
                    sendCommand(device, 0, 0xFF, 3000);
                }
            }
            // Returning false lets the Handler also run its own handleMessage.
            return false;
        }

        public final Package decodeFrame(Device device, byte[] frameData) {
            // Frames that are not exactly 20 bytes are ignored and leave the retry timer
            // untouched.
            if (frameData == null || frameData.length != 20) {
                return null;
            }

            // 收到帧时移除所有重传消息
            handler.removeMessages(RETRY_MESSAGE);

            // index < 16 时，为下一个包安排超时重传
            byte index = frameData[1];
            // The byte is signed, so 0x80..0xFF read as negative and also pass this test. The
            // retry is armed before the type check, so it is set even for frames that decode to
            // null.
            if (index < 16) {
                scheduleRetry(handler, device, index + 1, 0, 500);
            }

            Package package_ = null;
            if (frameData[1] == 0) {
                // 数据包，包括间隔
                HeaderPackage header = new HeaderPackage();
                header.frame = frameData;
                // The payload of every non-END frame is bytes 2..19.
                header.payload = copyRange(frameData, 2, 18);
                header.flag = frameData[0];
                header.index = frameData[1];
                header.timestamp = TimeUtils.bytes2Time(frameData[2],
                        frameData[3],
                        frameData[4],
                        frameData[5]);
                // Only the remainder below 1000 is kept as the millisecond part.
                header.millis = ByteUtils.byte2UnsignedInt(frameData[6], frameData[7]) % 1000;

                // Byte 8 carries flags: bit 0 is lead-on and bit 1 is activity.
                header.leadOn = (frameData[8] & 0x01) == 1;
                header.activity = (frameData[8] & 0x02) == 2;

                header.rri = new int[5];
                for (int i = 0; i < header.rri.length; i++) {
                    // Five big-endian unsigned 16-bit values from bytes 9..18; for example, 0x03,
                    // 0xE8 gives 1000.
                    header.rri[i] = ((frameData[i * 2 + 9] & 0xFF) << 8 |
                            (frameData[i * 2 + 10] & 0xFF));
                }

                // rwl
                header.rwl = new int[1];
                for (int i = 0; i < header.rwl.length; i++) {
                    int value = frameData[i + 19] & 0xFF;
                    // 0xFF marks an empty slot and becomes -1.
                    header.rwl[i] = value == 0xFF ? -1 : value;
                }

                package_ = header;
            } else if (frameData[1] == 1) {
                BodyPackage1 bp = new BodyPackage1();
                bp.frame = frameData;
                bp.payload = copyRange(frameData, 2, 18);
                bp.flag = frameData[0];
                bp.index = frameData[1];

                // rwl 盒子里没有数据时，index位 = -1(0xFF)
                bp.rwl = new int[4];
                for (int i = 0; i < bp.rwl.length; i++) {
                    int value = frameData[i + 2] & 0xFF;
                    bp.rwl[i] = value == 0xFF ? -1 : value;
                }

                // 盒子记录到的heart-rate.
                bp.hr = ByteUtils.byte2UnsignedInt(frameData[6], frameData[7]);

                bp.acc = new Motion[4];
                // Four three-byte motion samples taken from bytes 8..19.
                for (int i = 0; i < bp.acc.length; i++) {
                    bp.acc[i] = new Motion(
                            frameData[8 + i * 3],
                            frameData[9 + i * 3],
                            frameData[10 + i * 3]);
                }

                package_ = bp;
            } else if (2 == frameData[1]) {
                BodyPackage2 bp = new BodyPackage2();
                bp.frame = frameData;
                bp.payload = copyRange(frameData, 2, 18);
                bp.flag = frameData[0];
                bp.index = frameData[1];
                bp.acc = new Motion[1];
                bp.acc[0] = new Motion(
                        frameData[2],
                        frameData[3],
                        frameData[4]);
                bp.data = new byte[15];
                System.arraycopy(frameData, 5, bp.data, 0, bp.data.length);
                package_ = bp;
            } else if (3 <= frameData[1] && frameData[1] <= 28) {
                BodyPackage3 bp = new BodyPackage3();
                bp.frame = frameData;
                bp.payload = copyRange(frameData, 2, 18);
                bp.flag = frameData[0];
                bp.index = frameData[1];
                bp.data = new byte[18];
                System.arraycopy(frameData, 2, bp.data, 0, bp.data.length);
                package_ = bp;
            } else if (frameData[1] == 29) {
                BodyPackage4 bp = new BodyPackage4();
                bp.frame = frameData;
                bp.payload = copyRange(frameData, 2, 18);
                bp.flag = frameData[0];
                bp.index = frameData[1];
                bp.data = new byte[17];
                System.arraycopy(frameData, 2, bp.data, 0, bp.data.length);
                // The last frame byte is the first CRC byte, which assemble reads.
                bp.extra = frameData[19];
                package_ = bp;
            } else if (frameData[1] == 30) {
                EndPackage ep = new EndPackage();
                ep.frame = frameData;
                // Copies bytes 2 and 3; only byte 2 is used, as the second CRC byte.
                ep.payload = copyRange(frameData, 2, 2);
                ep.flag = frameData[0];
                ep.index = frameData[1];
                ep.value = frameData[2];
                package_ = ep;
            }

            return package_;
        }
    }

    /**
     * Message code used both to arm and to cancel retries.
     */
    public static final int RETRY_MESSAGE = 10024;

    /**
     * Uses the default delay of 500 ms.
     */
    public void scheduleRetry(Handler handler, Device device, int subN, int count) {
        scheduleRetry(handler, device, subN, count, 500);
    }
    public void scheduleRetry(Handler handler, Device device, int subN, int count, int timeoutMillis) {
        Message msg = Message.obtain();
        msg.what = RETRY_MESSAGE;
        Bundle data = new Bundle();
        // Device must be Serializable to travel in the Bundle; handleMessage reads it back under
        // this key.
        data.putSerializable("device", device);
        data.putInt("subN", subN);
        data.putInt("count", count);
        data.putInt("timeoutMillis", timeoutMillis);
        msg.setData(data);
        // Cancelling first keeps at most one retry pending on this handler.
        handler.removeMessages(msg.what);
        handler.sendMessageDelayed(msg, timeoutMillis);
    }

    public void sendCommand(Device device, int operate, int subN, int timeoutMs) {
        // A null device makes the call do nothing.
        if (device == null) return;
        AckHandler.executeCommand(device, operate, subN, timeoutMs, true, new DefaultCallback());
    }
}
