/*
 * Forwards requests for a blood-glucose style device (feature, battery, measurement, measurement
 * context, records) to a BgInsSet built in the constructor from the same context, comm links, MAC,
 * type and callbacks. Each request runs only while that instruction set exists. After destroy()
 * clears it, every request instead reports an error through the InsCallback. disconnect() goes
 * straight to BaseComm, so it does not depend on destroy() having run or not.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.BgInsSet;
import com.ellelor.communication.ins.InsCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class BgControl implements DeviceControl {

    private final String className = this.getClass().getName();
    private BaseComm baseComm;
    private InsCallback insCallback;
    private BaseCommCallback commCallback;
    private Context context;
    private BgInsSet insSet;
    private String deviceMac;
    private String deviceType;

    public BgControl(Context context, BaseComm baseComm, BleComm bleComm,
                     String audioPath,
                     String deviceMac, String deviceType,
                     InsCallback insCallback, BaseCommCallback commCallback) {
        this.baseComm = baseComm;
        this.context = context;
        this.deviceMac = deviceMac;
        this.deviceType = deviceType;
        this.insCallback = insCallback;
        this.commCallback = commCallback;
        // BgInsSet gets the same callbacks, so its replies reach the caller through the same
        // listeners that this class uses for errors.
        this.insSet = new BgInsSet(context,
                baseComm,
                bleComm,
                audioPath,
                deviceMac, deviceType,
                insCallback, commCallback);
    }

    @Override
    public void init() {
        // Only reports a connection state change, with fixed arguments 1, 0 and null. It sends no
        // instruction to the device.
        commCallback.onConnectionStateChange(deviceMac, deviceType, 1, 0, null);
    }

    @Override
    public void destroy() {
        if (insSet != null) {
            insSet.destroy();
            // Clearing the field makes a second destroy() do nothing. It also sends later get
            // calls to notifyInvalidState().
            insSet = null;
        }
    }

    @Override
    public void disconnect() {
        // Uses baseComm rather than insSet, so it still works after destroy().
        baseComm.disconnect(deviceMac);
    }

    public void getFeature() {
        if (insSet != null) {
            insSet.getFeature();
        } else {
            // Each request method shares this same fallback when insSet is null.
            notifyInvalidState();
        }
    }

    public void getBattery() {
        if (insSet != null) {
            insSet.getBattery();
        } else {
            notifyInvalidState();
        }
    }

    public void getMeasurement() {
        if (insSet != null) {
            insSet.getMeasurement();
        } else {
            notifyInvalidState();
        }
    }

    public void getMeasurementContext() {
        if (insSet != null) {
            insSet.getMeasurementContext();
        } else {
            notifyInvalidState();
        }
    }

    public void getRecord() {
        if (insSet != null) {
            insSet.getRecord();
        } else {
            notifyInvalidState();
        }
    }

    // Reports an "invalid state" error when the instruction set has already been destroyed.
    private void notifyInvalidState() {
        JSONObject result = new JSONObject();
        // With string keys and plain int or string values, org.json does not throw here, so the
        // catch is a formality required by the checked exception.
        try {
            result.put("error_num", 101);
            result.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The error goes to insCallback with the fixed action "action_error_cbg" and a JSON body
        // such as {"error_num":101,"description":"Invalid state."}.
        insCallback.onNotify(deviceMac, deviceType, "action_error_cbg",
                result.toString());
    }

}
