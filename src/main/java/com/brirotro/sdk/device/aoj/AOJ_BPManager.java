/*
 * Wraps the handler that DeviceHub keeps for one AOJ_BP device, so callers can run its commands
 * through a single object bound to that Device. The constructor rejects any other model and then
 * fetches and casts the handler from the DeviceHub singleton. Each method after that forwards its
 * Callback to the handler unchanged, and results arrive only through that Callback.
 */
package com.brirotro.sdk.device.aoj;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.command4.AojBpDeviceMaster;
import com.brirotro.sdk.device.IManager;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;

public class AOJ_BPManager implements IManager {

    /**
     * Numeric user slots sent to the device; All is 0, and it is the value the history delete and
     * history sync calls always pass.
     */
    public enum User {
        All(0), User1(1), User2(2);

        private int user;

        User(int user) {
            this.user = user;
        }

        public int getUser() {
            return user;
        }
    }

    public AojBpDeviceMaster master;
    public Device mDevice;

    public AOJ_BPManager(Device device) {
        mDevice = device;
        // The model check runs before the handler lookup, so a wrong device throws
        // RuntimeException and no cast is tried.
        if (device.getModel() != DeviceModel.AOJ_BP) {
            throw new RuntimeException("not a aoj bp device");
        }
        master = (AojBpDeviceMaster) DeviceHub.getInstance().getDeviceHandler(device);
    }

    public void deleteBPHistoryData(Callback callback){
        master.deleteHistory(User.All.getUser(),callback);
    }
    
    public void disconnect() {
        master.releaseDevice();
    }

    public void queryBPDeviceStatus(Callback callback){
        master.queryStatus(callback);
    }
    
    public void startBPMeasuring(Callback callback){
        master.startMeasurement(callback);
    }
    
    public void stopBPMeasuring(Callback callback){
        master.stopMeasurement(callback);
    }
    
    /**
     * The raw int goes to the handler as is; it is not checked against the User values here.
     */
    public void switchBPDeviceUser(int user,Callback callback){
        master.selectUser(user,callback);
    }
    
    public void syncBPDeviceTime(Callback callback){
        master.syncTime(callback);
    }
    
    public void syncBPHistoryData(Callback callback){
        master.syncHistory(User.All.getUser(),callback);
    }
    
    
}
