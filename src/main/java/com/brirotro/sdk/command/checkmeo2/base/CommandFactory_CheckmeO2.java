/*
 * Routes requests for devices whose names start with O2 or BabyO2 to a BasicCommandFactory and
 * returns null for any other name.
 */
package com.brirotro.sdk.command.checkmeo2.base;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.factory.BasicCommandFactory;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;

public class CommandFactory_CheckmeO2 {

    public BasicCommandFactory checkmeO2_commandSet;


    public CommandFactory_CheckmeO2() {
        checkmeO2_commandSet = new BasicCommandFactory();
    }

    public RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        if (!device.getName().startsWith("O2") && !device.getName().startsWith("BabyO2")) {
            return null;
        }
        // The device is tagged Checkme_O2 before the reset check, so it keeps that model even when
        // null is returned.
        device.setModel(DeviceModel.Checkme_O2);
        // A factory reset is refused (null) for O2M and BabyO2 names; other requests go to the
        // shared command set.
        if (request.getType() == CommandType.factoryReset &&
                (device.getName().startsWith("O2M") || device.getName().startsWith("BabyO2"))) {
            return null;
        }
        return checkmeO2_commandSet.createCommand(device, request, callback);
    }
}
