/*
 * Decodes 20-byte frames into header, body and end packets, gathers them per stream into a record,
 * and hands each new record to the listener on the main thread. onFrameReceived routes each frame
 * by its byte 2 to one of two PackageBuffers. A buffer's decodeFrame runs parseFrame; on an end
 * packet, addPackage merges the gathered packets through buildSampleData and fillSampleData and
 * sends the device an acknowledge or re-request command. A record is delivered only if its time is
 * later than the last accepted record of the same kind (flash or normal), and resetTimes clears
 * those two times.
 */
package com.brirotro.sdk.battery2;

import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.codec.BitUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.log.VitalLog;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.WorkMode;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.packet.PacketData;
import com.brirotro.sdk.packet.PacketData.BodyPacket;
import com.brirotro.sdk.packet.PacketData.EndPacket;
import com.brirotro.sdk.packet.PacketData.HeaderPacket;
import com.brirotro.sdk.packet.PacketData.Packet;
import com.brirotro.sdk.packet.PacketData.PacketType;
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.receiver.DataReceiver;
import com.brirotro.sdk.utils.BleParserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ModeOneReceiver implements DataReceiver {

    public static final int PACKET_CODE = 0x2728;
    public static final String KEY_DEVICE = "device";
    public static final String KEY_SUB_N = "subN";
    public static final String KEY_COUNT = "count";
    public static final String KEY_IS_FLASH = "isFlash";
    public static final String KEY_TIMEOUT_MILLIS = "timeoutMillis";

    /**
     * Time of the last delivered record whose flash flag is set. A new flash record must be
     * strictly later to be delivered, so while this is 0 a record whose header time fell back to 0
     * is still dropped.
     */
    public long flashTime;
    /**
     * Same rule as flashTime, for records whose flash flag is clear.
     */
    public long normalTime;

    /**
     * Collects frames whose byte 2 is 0x02, while altPackageBuffer takes 0x01; each buffer has its
     * own packet list and retry count, so the two streams never mix.
     */
    public PackageBuffer packageBuffer = new PackageBuffer();
    public PackageBuffer altPackageBuffer = new PackageBuffer();
    /**
     * Listener callbacks are posted here so they run on the main thread rather than on the thread
     * that delivered the frame.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void sendCommand(Device device, int operate, boolean isFlash, int subN, int timeoutMillis) {
        // Forwards to AckHandler with the fixed arguments 2 and true and a new DefaultCallback;
        // addPackage reaches it with operate 0 or 1, subN 0xff and a 3000 ms timeout.
        AckHandler.executeCommandWithMode(device, operate, subN, timeoutMillis, isFlash, 2, true, new DefaultCallback());
    }

    public static void dispatchCommand(Device device, int operate, boolean isFlash, int subN, int timeoutMillis) {
        // Only forwards to sendCommand; addPackage sends its commands through this method.
        sendCommand(device, operate, isFlash, subN, timeoutMillis);
    }

    @Override
    public void onFrameReceived(final Device device, final byte[] frame, final DataReceiveListener listener) {
        // Any other length is ignored, which keeps every fixed byte offset read by parseFrame
        // inside the array.
        if (frame == null || frame.length != 20) {
            return;
        }
        SampleData data = null;
        // Any byte 2 other than 0x01 or 0x02 leaves data null and drops the frame. decodeFrame
        // returns non-null only for an end packet that closes a record.
        if (frame[2] == 0x02) {
            data = packageBuffer.decodeFrame(device, frame);
        } else if (frame[2] == 0x01) {
            data = altPackageBuffer.decodeFrame(device, frame);
        }

        if (data != null) {
            Object timeValue = data.getData(DataType.DataKey.time);
            // A null time ends the call without delivery, so a record that never had a time put
            // into it is never passed on.
            if (timeValue == null) {
                return;
            }
            // The value is the header time in milliseconds from Date.getTime, or 0 when its time
            // bytes did not parse.
            long time = (long) timeValue;
            // drop records that are not newer than the last one of the same kind
            if ((boolean) data.getData(DataType.DataKey.flash)) {
                // Example: with flashTime at 5000, a flash record at 5000 is dropped as a repeat,
                // while one at 6000 is delivered and raises flashTime to 6000.
                if (flashTime < time) {
                    flashTime = time;
                } else {
                    return;
                }
            } else {
                if (normalTime < time) {
                    normalTime = time;
                } else {
                    return;
                }
            }
            VitalLog.printI("handleDataReceived -- onReceiveModeData: mode one");
            LogUtils.v(data.toString());

            // The listener receives the record under "data" and the work mode under "type".
            final Map<String, Object> map = new HashMap<>();
            map.put("data", data);
            map.put("type", WorkMode.ONE_RRIACC);
            if (listener != null) {
                // The runnable captures the finished map and the final listener and device, and
                // the listener is called from the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceiveData(device, map);
                    }
                });
            }
        }
    }

    /**
     * Holds one stream's packets from its header up to its end packet, and counts re-requests for
     * the current record.
     */
    public static class PackageBuffer {

        /**
         * Set back to 0 when a record is acknowledged or after the third re-request.
         */
        public int retryCount = 0;
        public ArrayList<PacketData.Packet> packages = new ArrayList<>();

        /**
         * Returns null for frames that do not parse and for every packet except an end packet.
         */
        public SampleData decodeFrame(Device device, byte[] frame) {
            Packet pkt = toPackage(device, frame);
            if (pkt == null) {
                return null;
            } else {
                return addPackage(device, pkt, packages);
            }
        }

        public final SampleData addPackage(Device device, Packet mPackage, ArrayList<Packet> mList) {
            SampleData data = null;

            // A header starts a new record, so packets left from an unfinished earlier record are
            // discarded.
            if (mPackage.type == PacketType.HEADER) {
                mList.clear();
            }
            mList.add(mPackage);

            // Device identity and sampling settings go into the record first; buildSampleData then
            // adds the packet contents and sets complete.
            if (mPackage.type == PacketType.END) {
                DataRecord d = new DataRecord();
                d.deviceID = device.getId();
                d.deviceSN = device.getSn();
                d.deviceName = device.getName();
                d.deviceModel = device.getModel();
                d.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));
                d.putData(DataType.DataKey.accAccuracy, DeviceInfoUtils.getAccSamplingAccuracy(device));
                data = buildSampleData(mList, d);
                // a complete record is acknowledged; an incomplete one is requested again up to three times
                if (d.complete) {
                    retryCount = 0;
                    dispatchCommand(device, 0, (boolean)d.getData(DataType.DataKey.flash), 0xff, 3000);
                } else if (retryCount < 3) {
                    dispatchCommand(device, 1, (boolean)d.getData(DataType.DataKey.flash), 0xff, 3000);
                    retryCount++;
                } else {
                    retryCount = 0;
                    dispatchCommand(device, 0, (boolean)d.getData(DataType.DataKey.flash), 0xff, 3000);
                }
                // Emptied after every end packet, complete or not, so the next record starts from
                // an empty list even if its header is lost.
                mList.clear();
            }
            return data;
        }

        public final Packet toPackage(Device device, byte[] frame) {
            Packet packet = null;
            // Same length check as onFrameReceived; parseFrame reads no byte past index 17.
            if (frame == null || frame.length != 20) {
                return packet;
            }
            return parseFrame(frame);
        }

    }

    /**
     * Byte 3 is the packet kind and byte 2 is stored as its index. Bytes are signed, so codes 0x80
     * to 0xFF are negative and take the body branch. Codes 0x04 to 0x7F return null, which makes
     * decodeFrame drop the frame.
     */
    public static Packet parseFrame(final byte[] frame) {
        Packet packet = null;
        final byte frameCode = frame[3];
        if (frameCode == 0x00) {
            HeaderPacket headerPkg = new HeaderPacket();
            headerPkg.rawFrame = frame;
            headerPkg.index = frame[2];
            headerPkg.code = frame[3];
            headerPkg.leadOn = frame[10] == 1;
            byte[] bt = new byte[6];
            System.arraycopy(frame, 4, bt, 0, 6);
            Date date = BitUtils.parseTime(bt);
            // A time that does not parse becomes 0, which onFrameReceived never delivers while the
            // stored times are 0 or higher.
            headerPkg.time = date != null ? date.getTime() : 0;
            int[] rriArr = new int[3];
            // Three big-endian unsigned 16-bit values: i = 6 reads bytes 11 and 12, i = 7 bytes 13
            // and 14, and i = 8 bytes 15 and 16.
            for (int i = 6; i < 9; i++){
                rriArr[i - 6] = ((frame[i * 2 - 1] & 0xFF) << 8) | (frame[i * 2] & 0xFF);
            }
            headerPkg.rri = rriArr;
            packet = headerPkg;
        } else if (frameCode < 0x03) {
            BodyPacket bodyPkg = new BodyPacket();
            bodyPkg.rawFrame = frame;
            bodyPkg.index = frame[2];
            bodyPkg.code = frame[3];
            int[] rri = new int[1];
            // One big-endian unsigned value from bytes 4 and 5; for example, 0x03 and 0x20 give
            // 800.
            rri[0] = ((frame[4] & 0xFF) << 8)  | (frame[5] & 0xFF);
            bodyPkg.rri = rri;
            Motion[] aList = new Motion[4];
            // Four x, y, z triples from bytes 6 to 17: i = 2 reads bytes 6, 7 and 8, and i = 5
            // reads bytes 15, 16 and 17. Each byte is made unsigned before checkOneByteValue.
            for (int i = 2; i < 6; i++) {
                final int x = BleParserUtils.checkOneByteValue(frame[i * 3] & 0xFF);
                final int y = BleParserUtils.checkOneByteValue(frame[i * 3 + 1] & 0xFF);
                final int z = BleParserUtils.checkOneByteValue(frame[i * 3 + 2] & 0xFF);
                Motion a = new Motion(x, y, z);
                aList[i - 2] = a;
            }
            bodyPkg.acc = aList;
            packet = bodyPkg;
        } else if (frameCode == 0x03) {
            EndPacket endPkg = new EndPacket();
            endPkg.rawFrame = frame;
            endPkg.index = frame[2];
            endPkg.code = frame[3];
            int[] row = new int[5];
            // Five unsigned bytes, 12 to 16, become the end packet's rwl values.
            for (int i = 12; i < 17; i++) {
                row[i - 12] = frame[i] & 0xFF;
            }
            Motion[] aList = new Motion[2];
            // Two triples from bytes 6 to 11 only, since bytes 12 to 16 hold the rwl values.
            for (int i = 2; i < 4; i++) {
                final int x = BleParserUtils.checkOneByteValue(frame[i * 3] & 0xFF);
                final int y = BleParserUtils.checkOneByteValue(frame[i * 3 + 1] & 0xFF);
                final int z = BleParserUtils.checkOneByteValue(frame[i * 3 + 2] & 0xFF);
                Motion a = new Motion(x, y, z);
                aList[i-2] = a;
            }
            endPkg.acc = aList;
            endPkg.rwl = row;
            packet = endPkg;
        }
        return packet;
    }

    /**
     * Only forwards to fillSampleData; the raw ArrayList parameter is passed on unchanged.
     */
    public static DataRecord buildSampleData(ArrayList packages, DataRecord d) {

        return fillSampleData(packages, d);
    }

    public static DataRecord fillSampleData(ArrayList<Packet> packages, DataRecord d) {
        // Sorts the caller's list in place by code, so the header (0) comes first, then the
        // bodies, then the end (3), whatever order the frames arrived in. Raw frames and RRI and
        // ACC values are appended in this sorted order.
        Collections.sort(packages, new Comparator<Packet>() {
            @Override
            public int compare(Packet p1, Packet p2) {
                return p1.code - p2.code;
            }
        });
        boolean complete = true;
        boolean isFrameValid = true;
        for (Packet packet : packages) {
            d.appendRaw(packet.rawFrame);
            isFrameValid = !isFrameValid ? false : BitUtils.isValid(packet.rawFrame);
            if (packet.type == PacketType.HEADER) {
                HeaderPacket headerPkg = (HeaderPacket) packet;
                d.putData(DataType.DataKey.time, headerPkg.time);
                d.setTime(headerPkg.time);
                d.putData(DataType.DataKey.leadOn, headerPkg.leadOn);
                d.addRRI(headerPkg.rri);
            } else if (packet.type == PacketType.BODY) {
                BodyPacket bodyPkg = (BodyPacket) packet;
                d.addRRI(bodyPkg.rri);
                d.addACC(bodyPkg.acc);
            } else if (packet.type == PacketType.END) {
                EndPacket endPkg = (EndPacket) packet;
                d.addACC(endPkg.acc);
                d.addRWL(endPkg.rwl);
                // The flash flag comes only from the end packet, which addPackage always includes
                // because it calls this method on an end packet.
                d.putData(DataType.DataKey.flash, endPkg.isFlash());
            }
        }
        // a record is complete when it has four packets with consecutive indexes
        if (packages.size() == 4) {
            final Packet first = packages.get(0);
            final Packet second = packages.get(1);
            final Packet three = packages.get(2);
            final Packet end = packages.get(3);
            // Indexes are taken from byte 2 of each frame.
            int diff1 = second.getIndex() - first.getIndex();
            int diff2 = three.getIndex() - second.getIndex();
            int diff3 = end.getIndex() - three.getIndex();
            complete = diff1 == 1 && diff2 == 1 && diff3 == 1;
        } else {
            complete = false;
            // Any other count, such as three packets after a lost body frame or five after a
            // duplicate, marks the record incomplete, so addPackage asks for it again.
            LogUtils.w("package size error, size = " + packages.size());
        }
        d.complete = complete;
        return d;
    }

    /**
     * After this, the next flash and the next normal record with a time above 0 are delivered.
     */
    public void resetTimes() {
        normalTime = 0;
        flashTime = 0;
    }

}
