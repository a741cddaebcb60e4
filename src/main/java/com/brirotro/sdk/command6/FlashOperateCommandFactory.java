/*
 * Picks the RealCommand used for a flash operation on a given device, and holds the request
 * parameter key names mode, isFlash, operate and subN as shared constants. createCommand is static
 * and keeps no state, so callers use it without an instance.
 */
package com.brirotro.sdk.command6;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.commands.FlashOperateCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

public abstract class  FlashOperateCommandFactory {
    public static final String MODE_KEY = "mode";
    public static final String IS_FLASH_KEY = "isFlash";
    public static final String OPERATE_KEY = "operate";
    public static final String SUB_N_KEY = "subN";


    /**
     * VV310 devices get FlashOperateCommand; every other model, including unrecognised ones, gets
     * FlashOperateCommand too.
     */
    public static RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        // The model is checked through DeviceInfoUtils. Both branches are built from the same
        // device, request and callback, so the callback gets the results whichever branch runs.
        if (DeviceInfoUtils.isVV310(device)) {
            return new FlashOperateCommand(device, request, callback);
        }
        return new FlashOperateCommand(device, request, callback);
    }
}
