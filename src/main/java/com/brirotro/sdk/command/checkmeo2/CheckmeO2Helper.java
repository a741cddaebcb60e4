/*
 * Starts a history-data fetch for a device by finding its handler in the DeviceHub singleton and
 * running a GetHistoryData job on that session's context.
 */
package com.brirotro.sdk.command.checkmeo2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.command.GetHistoryData;
import com.brirotro.sdk.device7.CheckmeO2DeviceSession;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.Device;

public class CheckmeO2Helper {

    public static void syncHistoryData(Device device, CommandRequest request, Callback callback){
        DeviceMaster master = DeviceHub.getInstance().getDeviceHandler(device);
        // If the handler is any other type, or there is none, nothing runs and the callback is
        // never called.
        if(master instanceof CheckmeO2DeviceSession) {
            CheckmeO2DeviceSession session = (CheckmeO2DeviceSession) master;
            new GetHistoryData(session.getSessionContext(), device, request, callback).doWork();
        }
    }
}
