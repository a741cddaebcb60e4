/*
 * Wraps a Po1Prot instruction set and queues its commands through a per-device
 * CommandCacheControl. The constructor builds the protocol object and the cache, and registers the
 * cache in the manager's map under the MAC. Requests check that prot exists. If it does, they
 * queue an anonymous sender under a result action plus "action_error_po1" with a 4500 ms timeout.
 * If it does not, they report error 101 at once. init() starts identification, and disconnect()
 * goes straight to BaseComm.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.Po1Prot;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Po1Control implements DeviceControl {
    private static final String TAG = "Po1Control";
    private BaseComm baseComm;
    private String deviceMac;
    private final String deviceType;
    private InsCallback insCallback;
    private CommandCacheControl commandCacheControl = null;
    private Po1Prot prot = null;

    /**
     * Static accessor that lets anonymous senders such as the one in getBattery reach the private
     * prot field.
     */
    public static Po1Prot getProt(Po1Control po1Control) {
        return po1Control.prot;
    }

    public void openBuzzer(final boolean on) {
        if (this.prot != null) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // The protocol takes an int flag, so true is sent as 1 and false as 0.
                    if (on) {
                        Po1Control.this.prot.openBuzzer(1);
                    } else {
                        Po1Control.this.prot.openBuzzer(0);
                    }
                }
            }, "action_set_buzzer", "action_error_po1");
        } else {
            notifyInvalidState();
        }
    }

    public void getBattery() {
        if (this.prot != null) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    Po1Control.getProt(Po1Control.this).getBattery();
                }
            }, "action_get_battery", "action_error_po1");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * Puts the primary action first and then the extras, so ("action_get_battery",
     * "action_error_po1") gives a two-entry list. The initial capacity of 1 just grows as needed.
     */
    private void executeCommand(CommandCacheInterface commandCacheInterface, String action, String... otherActions) {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(action);
        arrayList.addAll(Arrays.asList(otherActions));
        this.commandCacheControl.commandExecuteInsSet(arrayList, 4500L, commandCacheInterface);
    }

    /**
     * Uses the keys "error_id" and "error_description", which differ from the "error_num" and
     * "description" keys in the Po3 and Po controls. If a put fails, the stack trace is printed
     * and whatever was built is still sent.
     */
    private void notifyInvalidState() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("error_id", 101);
            jSONObject.put("error_description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.insCallback.onNotify(this.deviceMac, this.deviceType, "action_error_po1", jSONObject.toString());
    }

    public Po1Control(String userName, Context context, String clientId, BaseComm baseComm, String mac, String type, BaseCommCallback baseCommCallback, InsCallback insCallback) {
        this.baseComm = baseComm;
        this.deviceMac = mac;
        this.deviceType = type;
        this.insCallback = insCallback;
        this.prot = new Po1Prot(userName, context, this.baseComm, this.deviceMac, clientId, this.deviceType, baseCommCallback, this.insCallback);
        this.commandCacheControl = new CommandCacheControl(this.deviceMac, this.deviceType, "action_error_po1");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(this.deviceMac, this.commandCacheControl);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void disconnect() {
        this.baseComm.disconnect(this.deviceMac);
    }

    @Override
    public void init() {
        // Requires prot, which the constructor always sets and nothing here clears.
        this.prot.identify();
    }
}
