/*
 * Requests one package of a file's contents and returns its raw bytes. The caller passes the index
 * under packageNumber. It travels in the frame's package-number field with a zero-length payload,
 * and the payload of the reply is passed back undecoded.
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

import java.util.LinkedHashMap;
import java.util.Map;

public class GetFileData extends BaseCommand {

    public static final String KEY_packageNumber = "packageNumber";

    public GetFileData(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public int getType() {
        return CommandType.getFileData;
    }

    @Override
    public String getTypeName() {
        return "getFileData";
    }

    @Override
    public byte[] getRequestData() {

        // The unboxing relies on isParameterOK having accepted the value; only its low 16 bits are
        // sent.
        int packageNumber = (Integer) params.get(KEY_packageNumber);

        PackageData packageData = new PackageData();
        packageData.addBytes((byte) -86);
        packageData.addBytes((byte) 4);
        packageData.addBytes((byte) -5);
        // Package number 2 gives the frame -86, 4, -5 (~4), 2, 0, 0, 0, then the CRC8.
        packageData.addBytes(BaseCommand.getLittleEndian(packageNumber));
        packageData.addBytes(BaseCommand.getLittleEndian(0));
        packageData.addBytes((byte) CRC8.crc8(packageData.getData()));
        return packageData.getData();
    }

    @Override
    public boolean isParameterOK() {
        // Fails only when both the Integer check and the int check reject the value.
        if (!isTypeParameterOK(Integer.class, params.get(KEY_packageNumber), KEY_packageNumber)) {
            if (!isTypeParameterOK(int.class, params.get(KEY_packageNumber), KEY_packageNumber)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRealParser(PackageData response) {
        // Returned under the payload key exactly as received, with no length or CRC check here.
        byte[] payload = response.buf;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(CheckmeO2Constants.DataKeys.payload, payload);
        onComplete(data);
    }
}
