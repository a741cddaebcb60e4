package com.brirotro.sdk.command6;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.commands.PatchStatusCommand;

public class PatchStatusCommandFactory {

    /**
     * VV310 devices always get PatchStatusCommand, whatever their firmware. All other devices are
     * routed by firmware version below.
     */
    public static RealCommand createCommand(Device device, CommandRequest commandRequest, Callback callback) {
        if (DeviceInfoUtils.isVV310(device)) {
            return new PatchStatusCommand(device, commandRequest, callback);
        }

        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        // The bounds are tested in ascending order, so each branch covers versions from the
        // previous bound up to its own. For example, 2.2.5 falls to the branch below 2.3.0.
        if (VersionUtils.compareVersion(fwVersion, "2.0.0") < 0) { // 固件版本低于 2.0.0
            return new PatchStatusCommand(device, commandRequest, callback);
        } else if (VersionUtils.compareVersion(fwVersion, "2.2.0") < 0) { // 固件版本低于 2.2.0
            return new PatchStatusCommand(device, commandRequest, callback);
        } else if (VersionUtils.compareVersion(fwVersion, "2.3.0") < 0) { // 固件版本低于 2.3.0
            return new PatchStatusCommand(device, commandRequest, callback);
        } else { // 固件版本 2.3.0 及以上
            return new PatchStatusCommand(device, commandRequest, callback);
        }
    }

}
