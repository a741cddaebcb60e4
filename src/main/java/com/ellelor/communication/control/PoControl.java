/*
 * Controls a PO device through a PoInsSet instruction set and a per-device CommandCacheControl.
 * The constructor builds both and registers the cache in the manager's map under the MAC. Each
 * read request checks that poInsSet still exists, because destroy() sets it to null. If it exists,
 * the request queues an anonymous sender under its result action plus "error_po". If not, it sends
 * a 101 "Invalid state." JSON error to the InsCallback. Most requests pass a 4500 ms timeout and
 * battery passes -1; getFeatures calls the instruction set directly. init() runs no identify step
 * of its own and only reports a connection-state change to the comm callback.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.PoInsSet;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PoControl implements DeviceControl {
    private BaseComm baseComm;
    private BaseCommCallback commCallback;
    private CommandCacheControl commandCacheControl = null;
    private String deviceMac;
    private final String deviceType;
    private InsCallback insCallback;
    private PoInsSet poInsSet;

    /**
     * Static accessor used by the anonymous senders to reach the private poInsSet.
     */
    public static PoInsSet getPoInsSet(PoControl poControl) {
        return poControl.poInsSet;
    }

    /**
     * Builds [action, extras...] and always passes 4500 ms. The capacity of 1 just grows.
     */
    private void commandExecutor(CommandCacheInterface commandCacheInterface, String action, String... otherActions) {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(action);
        arrayList.addAll(Arrays.asList(otherActions));
        this.commandCacheControl.commandExecuteInsSet(arrayList, 4500L, commandCacheInterface);
    }

    @Override
    @Deprecated
    public void destroy() {
        // Reads the field into a local, destroys it and then clears the field, so later requests
        // report invalid state. disconnect() still works because it uses baseComm.
        PoInsSet poInsSet = this.poInsSet;
        if (poInsSet != null) {
            poInsSet.destroy();
            this.poInsSet = null;
        }
    }

    @Override
    public void disconnect() {
        this.baseComm.disconnect(this.deviceMac);
    }

    public void getBattery() {
        if (this.poInsSet != null) {
            // The battery request is the only one here routed through the -1 variant instead of
            // the 4500 ms one.
            executeCommandNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    PoControl.getPoInsSet(PoControl.this).getBattery();
                }
            }, "battery_po", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    public void getRecord() {
        if (this.poInsSet != null) {
            commandExecutor(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Record reads wait on the same "continuous_cpo" action as getContinuous
                    // below.
                    PoControl.getPoInsSet(PoControl.this).getRecord();
                }
            }, "continuous_cpo", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    public void getContinuous() {
        if (this.poInsSet != null) {
            commandExecutor(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    PoControl.getPoInsSet(PoControl.this).getContinuous();
                }
            }, "continuous_cpo", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    public void getSpotCheck() {
        if (this.poInsSet != null) {
            commandExecutor(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    PoControl.getPoInsSet(PoControl.this).getSpotCheck();
                }
            }, "spot_check_cpo", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    public void getFeatures() {
        // Runs at once on poInsSet, without the command cache used by the other requests.
        if (this.poInsSet != null) {
            this.poInsSet.getFeatures();
        } else {
            notifyInvalidState();
        }
    }

    /**
     * Same list building as commandExecutor, with -1 passed in place of 4500 ms.
     */
    private void executeCommandNoTimeout(CommandCacheInterface commandCacheInterface, String action, String... otherActions) {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(action);
        arrayList.addAll(Arrays.asList(otherActions));
        this.commandCacheControl.commandExecuteInsSet(arrayList, -1L, commandCacheInterface);
    }

    /**
     * Uses the same "error_num"/"description" keys as Po3Control. If a put fails, the stack trace
     * is printed and the partial object is still sent.
     */
    private void notifyInvalidState() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("error_num", 101);
            jSONObject.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.insCallback.onNotify(this.deviceMac, this.deviceType, "error_po", jSONObject.toString());
    }

    @Override
    public void init() {
        // Calls onConnectionStateChange directly with fixed arguments and a null last argument,
        // rather than asking poInsSet to identify.
        this.commCallback.onConnectionStateChange(this.deviceMac, this.deviceType, 1, 0, null);
    }

    public PoControl(Context context, BaseComm baseComm, BleComm bleComm, String userName, String mac, String type, InsCallback insCallback, BaseCommCallback baseCommCallback) {
        this.baseComm = baseComm;
        this.deviceMac = mac;
        this.deviceType = type;
        this.insCallback = insCallback;
        // Kept only for init(), while the same callback is also handed to PoInsSet.
        this.commCallback = baseCommCallback;
        // The instruction set receives both the generic comm and the BLE comm. The MAC is also the
        // map key below.
        this.poInsSet = new PoInsSet(context, this.baseComm, bleComm, userName, mac, this.deviceType, this.insCallback, baseCommCallback);
        this.commandCacheControl = new CommandCacheControl(this.deviceMac, this.deviceType, "error_po");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(this.deviceMac, this.commandCacheControl);
    }
}
