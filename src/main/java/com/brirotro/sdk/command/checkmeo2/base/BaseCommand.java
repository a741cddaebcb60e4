/*
 * Frames and parses the request and response exchange shared by the O2 commands. A subclass
 * supplies its request through getRequestData and overrides onRealParser. Incoming chunks go to
 * parseResponse, which opens a PackageData on a valid response header, appends each chunk and
 * passes the finished packet to onResponse. onResponse cuts out the payload and either reports the
 * device's error code or hands the packet to onRealParser. The static helpers encode little-endian
 * fields and pick behaviour from the BranchCode in the device extras.
 */
package com.brirotro.sdk.command.checkmeo2.base;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.cache3.ViatomChannelCache;
import com.brirotro.sdk.command.checkmeo2.ErrorCode;
import com.brirotro.sdk.command.checkmeo2.PackageData;
import com.brirotro.sdk.command.checkmeo2.utils.CRC8;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;

public class BaseCommand extends RealCommand {

    /**
     * Packet being assembled; it stays null until a chunk passes isAckStart, and later chunks are
     * appended while it is set.
     */
    public PackageData response;

    /**
     * Keeps the low 16 bits and puts the low byte first: 300 (0x012C) gives {44, 1}. The short
     * cast drops higher bits, so 65536 encodes as {0, 0}.
     */
    public static byte[] getLittleEndian(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) value);
        return buffer.array();
    }

    /**
     * Combines values[0] and values[1] through ByteUtils.twoByteToUnsignedInt and re-encodes the
     * result as two little-endian bytes, so the array needs at least two elements.
     */
    public static byte[] getLittleEndian(byte[] values) {
        int value = ByteUtils.twoByteToUnsignedInt(values[0], values[1]);
        return getLittleEndian((short) value);
    }

    /**
     * A request frame without payload, as GetDeviceInfo builds it: start byte, the command, its
     * complement, package number 0, payload length 0, CRC8.
     */
    public static byte[] getEmptyRequest(int command) {
        // Every such frame is 8 bytes; for command 20 it is -86, 20, -21 (~20), 0, 0, 0, 0, then
        // the CRC8 of those seven bytes.
        PackageData packageData = new PackageData();
        packageData.addBytes((byte) -86);
        packageData.addBytes((byte) command);
        packageData.addBytes((byte) ~command);
        packageData.addBytes(getLittleEndian(0));
        packageData.addBytes(getLittleEndian(0));
        packageData.addBytes((byte) CRC8.crc8(packageData.getData()));
        return packageData.getData();
    }

    public BaseCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    /**
     * Gives 1000 only for BranchCode 2B010101, ignoring case; null extras, a missing key or any
     * other code give 4000.
     */
    public static long getRTSWaveFormDataIntervalTime(Map<String, Object> param) {
        if (param != null && param.containsKey("BranchCode")) {
            String branchCode = (String) param.get("BranchCode");
            if (branchCode.equalsIgnoreCase("2B010101"))
                return 1 * 1000;
        }
        return 4 * 1000;
    }

    // A response packet starts with 0x55 followed by 0x00/0xFF or 0x01/0xFE
    private boolean isAckStart(Data receiveData) {
        // A chunk of fewer than three bytes can't hold the marker, so it never opens a packet.
        if (receiveData.size() < 3) {
            return false;
        }
        int header = (0Xff) & receiveData.getByte(0);
        if (header != 0X55) {
            return false;
        }
        int second = (0Xff) & receiveData.getByte(1);
        int third = (0Xff) & receiveData.getByte(2);
        boolean startsWith00FF = second == 0 && third == 0XFF;
        boolean startsWith01FE = second == 1 && third == 0XFE;
        return startsWith00FF || startsWith01FE;
    }

    /**
     * Fallback for branch codes that isDeviceValid does not list: a match in the channel cache's
     * contents.
     */
    private static boolean isCheckChannelExists(String branchCode) {
        return ViatomChannelCache.getInstance().readCache().contains(branchCode);
    }

    /**
     * True for three fixed branch codes (ignoring case) or for a code found in the channel cache;
     * null extras or no BranchCode give false. GetRealTimeData uses it to pick its payload layout.
     */
    public static boolean isDeviceValid(Map<String, Object> params) {
        if (params == null || !params.containsKey("BranchCode")) {
            return false;
        }
        String branchCode = (String) params.get("BranchCode");
        if (branchCode.equalsIgnoreCase("21070000")) {
            return true;
        } else if (branchCode.equalsIgnoreCase("2B010101")) {
            return true;
        } else if (branchCode.equalsIgnoreCase("27012001")) {
            return true;
        } else {
            return isCheckChannelExists(branchCode);
        }
    }

    @Override
    public void doWriteCharacter() {
        // Subclasses that don't override this method write through this same fixed pair of UUIDs.
        super.doWriteCharacter(UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339"),
                UUID.fromString("8B00ACE7-EB0B-49B0-BBE9-9AEE0A26E1A3"));
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getTypeName() {
        return CommandType.getTypeName(getType());
    }

    @Override
    public byte[] getRequestData() {
        return new byte[0];
    }

    /**
     * Default hook completes with no data; subclasses override it and finish with onComplete or
     * onError.
     */
    public void onRealParser(PackageData response) {
        // sub class parser
        onComplete();
    }

    @Override
    public void onResponse(byte[] values) {
        // Rejects a negative length (a 16-bit size above 32767 read as a signed short) or a packet
        // shorter than 7 header bytes plus the payload, reporting 3200.
        if (response.bufSize < 0 || response.data == null || response.data.length < 7 + response.bufSize) {
            onError(3200, "invalid response length: " + response.bufSize);
            return;
        }
        response.buf = Arrays.copyOfRange(response.data, 7, 7 + response.bufSize);
        // CMD holds the second byte, so 1 is the 0x01/0xFE form. Its first four payload bytes are
        // a little-endian int error code, which ErrorCode maps to a message.
        if (response.CMD == 1) {
            response.buf = Arrays.copyOfRange(response.data, 7, 11);
            int errorCode = ByteBuffer.wrap(response.buf).order(ByteOrder.LITTLE_ENDIAN).getInt();
            onError(errorCode, ErrorCode.getMessage(errorCode));
        } else {
            onRealParser(response);
        }
    }

    @Override
    public void parseResponse(byte[] values) {
        Data receiveData = new Data(values);
        boolean isStart = isAckStart(receiveData);
        // Header fields are read only from the opening chunk; chunks that arrive while response is
        // null are dropped.
        if (isStart && response == null) {
            response = new PackageData();
            response.header = receiveData.getByte(0);
            response.CMD = receiveData.getByte(1);
            response.nCMD = receiveData.getByte(2);
            response.packageNumber = ByteBuffer.wrap(new byte[]{receiveData.getByte(3), receiveData.getByte(4)})
                    .order(ByteOrder.LITTLE_ENDIAN).getShort();
            response.bufSize = ByteBuffer.wrap(new byte[]{receiveData.getByte(5), receiveData.getByte(6)})
                    .order(ByteOrder.LITTLE_ENDIAN).getShort();
            // 7 header bytes, the payload and one CRC byte, so a 10-byte payload means 18 bytes in
            // all.
            response.totalSize = 8 + response.bufSize;
        }
        if (response != null) {
            // The opening chunk is appended too, which keeps the header at data[0..6] for
            // onResponse.
            response.addBytes(receiveData.getValue());
            if (response.isFull()) {
                onResponse(response.getData());
            }
        }
    }
}
