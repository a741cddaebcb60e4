/*
 * Writes a source string to the device in 20-slot frames and collects the signature the device
 * sends back over several replies. The write goes ahead only when isASCIIStringOK accepts the
 * source and the firmware gate passes. Each reply tagged 0x37 adds its payload to signatureBytes,
 * which accumulates across onResponse calls. The status-3 frame ends the exchange, and
 * verifySignature then checks the collected bytes against the received checksum before completing
 * with the text.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.common.utils.ArrayUtils;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignatureCommand extends RealCommand {

    public static final String SOURCE_KEY = "source";

    public static final int SIGNATURE_TYPE = 0x37;

    public String sourceValue;
    public byte[] signatureBytes = null;

    public SignatureCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public void doWriteCharacter() {
        // The minimum version is the first argument here, the reverse of
        // CheckFlashDataStatusCommand, so <= 0 means the device firmware is at or above
        // 1.2.1.0022.
        if (!ReadHelper.isOldAck(device) && VersionUtils.compareVersion("1.2.1.0022", DeviceInfoUtils.getFwVersion(device)) <= 0) {
            super.doWriteCharacter();
        } else {
            // Unsupported firmware or the old acknowledgement format ends the command with error
            // 4024, and nothing is written.
            onError(4024, "unsupported command");
        }
    }

    @Override
    public boolean isParameterOK() {
        return isASCIIStringOK(params.get(SOURCE_KEY), SOURCE_KEY, SIGNATURE_TYPE);
    }

    @Override
    public byte[] getRequestData() {
        sourceValue = (String) params.get(SOURCE_KEY);
        // The length is stored in one char that becomes the first payload element; e.g. "ABC"
        // yields the payload {3, 'A', 'B', 'C'}.
        char length = (char) sourceValue.length();
        char[] sourceData = sourceValue.toCharArray();
        char[] fullPayload = com.brirotro.sdk.arrays.ArrayUtils2.concatChars(new char[]{length}, sourceData);
        // A 14-element chunk plus the 4-slot header fills 18 of the 20 slots in each frame.
        List<char[]> commandPayload = ArrayUtils.spliceArrays(fullPayload, 14);
        List<byte[]> requestDataList = new ArrayList<>();
        for (int i = 0; i < commandPayload.size(); i++) {
            char[] payload = commandPayload.get(i);
            int index = 0;
            int[] sData = new int[20];
            // The fourth header slot is the loop index, so frames are numbered 0, 1, 2 in send
            // order.
            int[] header = new int[]{0xFF, 0xFE, 0x39, i};
            for (int h : header) sData[index++] = h;
            for (char p : payload) sData[index++] = p;
            initCheckSum(sData);
            byte[] data = ByteUtils.intArray2ByteArray(sData);
            requestDataList.add(data);
        }
        // All frames are joined in frame order into one array, starting from an empty one.
        byte[] requestData = new byte[0];
        for (byte[] data : requestDataList) {
            requestData = com.brirotro.sdk.arrays.ArrayUtils2.concatBytes(requestData, data);
        }
        return requestData;
    }

    @Override
    public int getType() {
        return CommandAllType.readSignature;
    }

    @Override
    public void onResponse(byte[] result) {
        if (result == null || result.length != 20) {
            onDataParseError(result);
            return;
        } else if ((result[0] & 0xFF) != SIGNATURE_TYPE) {
            onDataParseError(result);
            return;
        }
        int status = result[1] & 0xFF;
        // Statuses 0, 1 and 2 mark intermediate frames: bytes 2 to 19 are appended and the method
        // returns without a callback, leaving the command open for more frames.
        if (status == 0x00 || status == 0x01 || status == 0x02) {
            byte[] payload = new byte[18];
            System.arraycopy(result, 2, payload, 0, 18);
            signatureBytes = com.brirotro.sdk.arrays.ArrayUtils2.concatBytes(signatureBytes, payload);
            return;
        } else if (status == 0x03) {
            byte[] payload = new byte[10];
            System.arraycopy(result, 2, payload, 0, 10);
            signatureBytes = com.brirotro.sdk.arrays.ArrayUtils2.concatBytes(signatureBytes, payload);
            int checkSum = ((result[12] & 0xFF) << 8) | (result[13] & 0xFF);
            verifySignature(signatureBytes, checkSum);
            return;
        }
        // 其他状态不处理
    }

    /**
     * Converts each collected byte to a signed int, recomputes the checksum with getCheckSum over
     * index 0 to length - 1, and compares it with the received value.
     */
    public final void verifySignature(byte[] signatureBytes, int checkSum) {
        int[] sData = new int[signatureBytes.length];
        for (int i = 0; i < signatureBytes.length; i++) {
            sData[i] = ByteUtils.byte2SignedInt(signatureBytes[i]);
        }
        int computeCheckSum = getCheckSum(sData, 0, sData.length - 1);
        if (!(computeCheckSum == checkSum)) {
            // On a mismatch, the whole collected byte array is reported, not just the last frame.
            onDataParseError(signatureBytes);
        } else {
            Map<String, Object> map = new HashMap<>();
            StringBuilder builder = new StringBuilder();
            for (byte b : signatureBytes) {
                // Zero bytes are dropped. Each other byte is cast to char, so a negative byte
                // becomes a char from 0xFF80 to 0xFFFF.
                if (b != 0) builder.append((char) b);
            }
            map.put("signature", builder.toString());
            onComplete(map);
        }
    }

}
