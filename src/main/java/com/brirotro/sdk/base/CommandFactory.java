/*
 * Picks the concrete RealCommand for a request on a given device. Devices whose name starts with
 * "O2" or "BabyO2" are tagged as Checkme_O2 and handed entirely to o2Factory. All other devices
 * first try three fixed type codes that are built here. Anything else goes to vv310Factory for
 * VV310 devices and to defaultFactory for the rest.
 */
package com.brirotro.sdk.base;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.command.factory.BasicCommandFactory;
import com.brirotro.sdk.command.factory.ExtendedCommandFactory;
import com.brirotro.sdk.command.factory.FullCommandFactory;
import com.brirotro.sdk.command6.DeviceInfoCommand;
import com.brirotro.sdk.command6.ReadSnCommand;
import com.brirotro.sdk.command6.ReadVersionCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;

public class CommandFactory {

    /**
     * Each CommandFactory holds one instance of each sub-factory and reuses it for every request.
     */
    public ExtendedCommandFactory vv310Factory = new ExtendedCommandFactory();
    public FullCommandFactory defaultFactory = new FullCommandFactory();
    public BasicCommandFactory o2Factory = new BasicCommandFactory();

    public RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        RealCommand command = null;
        int commandType = request.getType();
        // The name prefix is the only test, and "O2M..." names also match "O2", so they take this
        // branch; a null name throws NullPointerException from startsWith.
        boolean isO2Device = device.getName().startsWith("O2")|| device.getName().startsWith("BabyO2");
        if (isO2Device){
            // The model is set before the factoryReset check, so it is applied even when null is
            // returned.
            device.setModel(DeviceModel.Checkme_O2);
            // factoryReset yields null for O2M and BabyO2 devices, so callers get no command.
            if (request.getType() == CommandType.factoryReset && (device.getName().startsWith("O2M") || device.getName().startsWith("BabyO2"))){
                return null;
            }
            return o2Factory.createCommand(device, request, callback);
        }
        // Only codes 1015, 1016 and 1018 are built here; any other code leaves command null and
        // falls through to the device-specific factories.
        switch (commandType) {
            case 1015:
                command = new ReadSnCommand(device, request, callback);
                break;
            case 1016:
                command = new ReadVersionCommand(device, request, callback);
                break;
            case 1018:
                command = new DeviceInfoCommand(device, request, callback);
                break;
        }
        if (command != null) {
            return command;
        }
        // The VV310 check runs only after the fixed codes, so those three codes never reach
        // vv310Factory.
        if (DeviceInfoUtils.isVV310(device)) {
            return vv310Factory.createCommand(device, request, callback);
        } else {
            return defaultFactory.createCommand(device, request, callback);
        }
    }
}
