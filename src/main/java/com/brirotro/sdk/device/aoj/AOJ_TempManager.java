/*
 * Binds one AOJ_TEMP Device to the AojTempDevice handler held by DeviceHub and passes each request
 * and its Callback straight to it. The constructor throws RuntimeException for any other model
 * before the lookup, so every later call can rely on the cast handler.
 */
package com.brirotro.sdk.device.aoj;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.command4.AojTempDevice;
import com.brirotro.sdk.device.IManager;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;

public class AOJ_TempManager implements IManager {

    /**
     * Integer mode codes the device receives, from Unknown as 0 to Material as 4.
     */
    public enum Mode {
        Unknown(0), Adult(1), Children(2),Ear(3),Material(4);

        private int mode;

        Mode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }


    public AojTempDevice master;
    public Device mDevice;

    public AOJ_TempManager(Device device) {
        mDevice = device;
        if (device.getModel() != DeviceModel.AOJ_TEMP) {
            throw new RuntimeException("not a aoj temp device");
        }
        master = (AojTempDevice) DeviceHub.getInstance().getDeviceHandler(device);
    }

    public void deleteAllTempData(Callback callback){
        master.requestClearData(callback);
    }

    public void disconnect() {
        master.releaseDevice();
    }

    public void queryTempDeviceInfo(Callback callback){
        master.requestStatus(callback);
    }

    public void readHistoryTempData(Callback callback){
        master.requestHistory(callback);
    }

    /**
     * Only the enum's code is sent, so Ear goes out as 3; a null mode throws NullPointerException
     * before the handler is called.
     */
    public void setTempMeasureMode(Mode mode, Callback callback){
        master.setMode(mode.getMode(),callback);
    }

    public void startTempMeasuring(Callback callback){
        master.requestStartMeasuring(callback);
    }

    public void syncTempDeviceTime(Callback callback){
        master.requestTimeSync(callback);
    }

}
