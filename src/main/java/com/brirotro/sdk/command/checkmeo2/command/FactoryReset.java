package com.brirotro.sdk.command.checkmeo2.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.PackageData;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.utils.CRC8;
import com.brirotro.sdk.model.Device;

/**
 * Resets the device to its factory settings.
 * Request frame as GetDeviceInfo's: start byte, command 24, its complement, package number 0,
 * payload length 0, CRC8. The answer carries no data.
 */
public class FactoryReset extends BaseCommand {

    public FactoryReset(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        PackageData packageData = new PackageData();
        packageData.addBytes((byte) -86);
        packageData.addBytes((byte) 24);
        packageData.addBytes((byte) ~24);
        packageData.addBytes(BaseCommand.getLittleEndian(0));
        packageData.addBytes(BaseCommand.getLittleEndian(0));
        packageData.addBytes((byte) CRC8.crc8(packageData.getData()));
        return packageData.getData();
    }

    @Override
    public int getType() {
        return 24;
    }

    @Override
    public String getTypeName() {
        return "factoryReset";
    }
}
