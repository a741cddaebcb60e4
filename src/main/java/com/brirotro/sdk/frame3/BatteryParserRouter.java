/*
 * Chooses one battery parser when built, by comparing the device's firmware version, then forwards
 * destroy, parseBattery, onData and reset unchanged to it. The choice is never revisited, so any
 * state inside the delegate lasts across calls until reset or destroy reaches it.
 */
package com.brirotro.sdk.frame3;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.battery.BatteryParser;
import com.brirotro.sdk.battery.SimpleBatteryParser;
import com.brirotro.sdk.battery.SmoothBatteryParser;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

public class BatteryParserRouter implements BatteryParser {

    public BatteryParser delegate;
    public DeviceMaster deviceMaster;

    public BatteryParserRouter(DeviceMaster deviceMaster, Device device, DataReceiveListener listener) {
        this.deviceMaster = deviceMaster;

        // A comparison result of zero counts as new enough, so exactly 1.4.0 already gets
        // SimpleBatteryParser; both parsers receive the same master, device and listener.
        String fwVersion = DeviceInfoUtils.getFwVersion(device);

        // firmware 1.4.0 and later use the simple parser
        if (VersionUtils.compareVersion(fwVersion, "1.4.0") >= 0)
            delegate = new SimpleBatteryParser(deviceMaster, device, listener);
        else
            delegate = new SmoothBatteryParser(deviceMaster,device, listener);
    }

    @Override
    public void destroy() {
        delegate.destroy();
    }

    @Override
    public BatteryInfo parseBattery(byte chargeState, byte voltageLevel, byte[] voltageByteArray) {
        return delegate.parseBattery(chargeState, voltageLevel, voltageByteArray);
    }

    @Override
    public void onData(byte[] btValues) {
        delegate.onData(btValues);
    }

    @Override
    public void reset() {
        delegate.reset();
    }
}
