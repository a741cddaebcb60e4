/*
 * Starts reading a named file from the device and reports its length. The name goes out as the
 * request payload. The reply's payload begins with the length as a little-endian int, which
 * onRealParser returns under fileLength.
 */
package com.brirotro.sdk.command.checkmeo2.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.command.checkmeo2.PackageData;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.command.checkmeo2.utils.CRC8;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.ArrayUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetFileStart extends BaseCommand {

    public static final String KEY_fileName = "fileName";

    public GetFileStart(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public int getType() {
        return CommandType.getFileStart;
    }

    @Override
    public String getTypeName() {
        return "getFileStart";
    }

    @Override
    public byte[] getRequestData() {

        // Characters outside ASCII are replaced by '?' when encoded, so such names reach the
        // device altered.
        String fileName = (String) params.get(KEY_fileName);
        // file name is sent as a zero-terminated ASCII string
        byte[] nameBytes = ArrayUtils.contact(fileName.getBytes(StandardCharsets.US_ASCII), (byte) 0);

        PackageData packageData = new PackageData();
        packageData.addBytes((byte) -86);
        packageData.addBytes((byte) 3);
        packageData.addBytes((byte) -4);
        packageData.addBytes(BaseCommand.getLittleEndian(0));
        // The length counts the terminator: name a.dat gives 6 payload bytes, so this field is {6,
        // 0} and the frame is 7 + 6 + 1 = 14 bytes.
        packageData.addBytes(BaseCommand.getLittleEndian(nameBytes.length));
        packageData.addBytes(nameBytes);
        packageData.addBytes((byte) CRC8.crc8(packageData.getData()));
        return packageData.getData();
    }

    @Override
    public boolean isParameterOK() {
        // Only a String under fileName passes, which the cast in getRequestData depends on.
        return isTypeParameterOK(String.class, params.get(KEY_fileName), KEY_fileName);
    }

    @Override
    public void onRealParser(PackageData response) {
        byte[] buf = response.buf;
        Map<String, Object> data = new LinkedHashMap<>();
        // Only the first four payload bytes are read; extra bytes are ignored, and fewer than four
        // make getInt throw.
        int len = ByteBuffer.wrap(Arrays.copyOfRange(buf, 0, buf.length)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        data.put(CheckmeO2Constants.DataKeys.fileLength, len);
        onComplete(data);
    }
}
