/*
 * Binds one AOJ_O2 Device to its handler from DeviceHub after checking the model, and forwards
 * alarm-threshold reads and writes to it, with results coming back through the Callback.
 */
package com.brirotro.sdk.device.aoj;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.command4.AojO2DeviceMaster;
import com.brirotro.sdk.device.IManager;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;

public class AOJ_O2Manager implements IManager {

    public Device mDevice;
    public AojO2DeviceMaster master;

    public AOJ_O2Manager(Device device) {
        mDevice = device;
        if (device.getModel() != DeviceModel.AOJ_O2) {
            throw new RuntimeException("not a aoj O2 device");
        }
        master = (AojO2DeviceMaster) DeviceHub.getInstance().getDeviceHandler(device);
    }

    public void disconnect() {
        master.releaseDevice();
    }

    public void readSpO2AlarmValue(Callback callback){
        master.readAlarmThresholds(callback);
    }
    
    /**
     * The three limits are forwarded in the same order with no range check here.
     */
    public void setSpO2AlarmValue(int minSpo2,int minPulseRate,int maxPulseRate,Callback callback){
        master.setThresholds(minSpo2, minPulseRate, maxPulseRate,callback);
    }
}
