/*
 * Chooses the command for device time. createCommand returns a SetTimeCommand, while
 * createLegacyCommand returns a PatchClockCommand from the vv330 package.
 */
package com.brirotro.sdk.command6;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.commands.SetTimeCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.vv330.PatchClockCommand;

public class SetTimeCommandFactory {


    /**
     * VV310 devices get SetTimeCommand; every other model falls back to SetTimeCommand too.
     */
    public static RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        if (DeviceInfoUtils.isVV310(device)) {
            return new SetTimeCommand(device, request, callback);
        }

        return new SetTimeCommand(device, request, callback);
    }

    /**
     * Ignores the device model here; the returned PatchClockCommand runs its own firmware checks
     * before writing.
     */
    public static RealCommand createLegacyCommand(Device device, CommandRequest request, Callback callback) {
        return new PatchClockCommand(device, request, callback);
    }
}
