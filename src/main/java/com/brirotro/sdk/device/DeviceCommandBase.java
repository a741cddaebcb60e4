/*
 * Abstract base for device commands that keeps a DeviceContext and the FrameDispatcher taken from
 * it at construction, while subclasses still implement onPayload. enable and disable only switch
 * the context's active flag, and enable ignores its options here.
 */
package com.brirotro.sdk.device;

import com.zendatro.utils.KeepNotProguard;
import com.brirotro.sdk.entity.DeviceConfig;
import com.brirotro.sdk.entity.DeviceOption;
import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.protocol3.FrameDispatcher;

@KeepNotProguard
public abstract class DeviceCommandBase extends DataReceiver {

    public final FrameDispatcher bleWriter;
    public final DeviceContext bleDevice;

    public DeviceCommandBase(DeviceContext bleDevice) {
        this.bleDevice = bleDevice;
        bleWriter = bleDevice.getFrameDispatcher();
    }

    public DeviceContext getBleDevice() {
        return bleDevice;
    }

    /**
     * The configuration is whatever the context's getListener returns.
     */
    public DeviceConfig getDeviceConfig() {
        return bleDevice.getListener();
    }

    @KeepNotProguard
    public void enable(DeviceOption... options) {
        bleDevice.setActive(true);
    }

    @KeepNotProguard
    public void disable() {
        bleDevice.setActive(false);
    }
}
