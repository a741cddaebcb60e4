/*
 * Adds no behaviour of its own: constructs a BP5C device master by passing context, hub and device
 * straight to Bp5sDeviceMaster.
 */
package com.brirotro.sdk.device7;

import android.content.Context;

import com.brirotro.sdk.model.Device;

public class DeviceMasterBP5C extends Bp5sDeviceMaster {

    public static final String BP5C_NAME = "DeviceMaster_BP5C";

    public DeviceMasterBP5C(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);
    }

}
