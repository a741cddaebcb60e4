/*
 * Controls a KD723 blood-pressure monitor in one of two modes fixed by the constructor used. The
 * BLE constructor keeps the old protocol, where the overridden commands defer to BPControl. The
 * other constructor selects the new protocol, with an A1InSet_KD723 built on IdentifyIns2 and a
 * command cache registered per MAC. Each command first checks the mode and answers error 101
 * "Invalid state." when it does not belong to the current one.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.A1InSet_KD723;
import com.ellelor.communication.ins.IdentifyIns2;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Bp723Control extends BPControl {
    /**
     * Set once in each constructor, false for the BLE path and true for the other, and every
     * command branches on it.
     */
    private Boolean isNewProtocol;
    /**
     * Assigned only in the new-protocol constructor. It stays null on the BLE path, where it is
     * reached only behind isNewProtocol checks that are false.
     */
    private A1InSet_KD723 insSet;

    public Bp723Control(Context context, BaseComm comm, BleComm bleComm, String type, String mac, String clientId, InsCallback insCallback, BaseCommCallback commCallback) {
        super(context, comm, bleComm, type, mac, clientId, insCallback, commCallback);
        // This path leaves insSet null, so all device work goes through BPControl.
        this.isNewProtocol = false;
    }

    /**
     * Does not call the parent's full constructor. The implicit super() runs first, and the
     * inherited fields are filled in here.
     */
    public Bp723Control(Context context, BaseComm comm, String type, String mac, String clientId, InsCallback insCallback, BaseCommCallback commCallback) {
        this.comm = comm;
        this.context = context;
        this.mac = mac;
        this.clientId = clientId;
        this.commCallback = commCallback;
        this.insCallback = insCallback;
        this.isNewProtocol = true;
        this.insSet = new A1InSet_KD723(context, comm, mac, type, clientId, insCallback, commCallback, this.isNewProtocol, new IdentifyIns2());
        this.commandCache = new CommandCacheControl(mac, clientId, null);
        // Keyed by MAC, so this replaces any cache already registered for the same device.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, this.commandCache);
    }

    /**
     * Every call in this class passes code 101 and "Invalid state."; the notice goes out under the
     * "error_bp" action.
     */
    private void notifyError(int code, String description) {
        JSONObject data = new JSONObject();
        try {
            data.put("error", code);
            data.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.insCallback.onNotify(this.mac, this.clientId, "error_bp", data.toString());
    }

    @Override
    public void init() {
        // The new protocol identifies through the KD723 instruction set; the old one falls back to
        // the parent's init.
        if (this.isNewProtocol.booleanValue()) {
            this.insSet.identify();
        } else {
            super.init();
        }
    }

    @Override
    public void getData() {
        if (this.isNewProtocol.booleanValue()) {
            // getData, getFeature, getBattery, commandSetUser and the no-argument setTime are
            // old-protocol only and are refused in new-protocol mode.
            notifyError(101, "Invalid state.");
        } else {
            super.getData();
        }
    }

    @Override
    public void getFeature() {
        if (this.isNewProtocol.booleanValue()) {
            notifyError(101, "Invalid state.");
        } else {
            super.getFeature();
        }
    }

    @Override
    public void getBattery() {
        if (this.isNewProtocol.booleanValue()) {
            notifyError(101, "Invalid state.");
            return;
        }
        super.getBattery();
    }

    @Override
    public void commandSetUser(int user) {
        if (this.isNewProtocol.booleanValue()) {
            notifyError(101, "Invalid state.");
        } else {
            super.commandSetUser(user);
        }
    }

    @Override
    public void setTime() {
        if (this.isNewProtocol.booleanValue()) {
            notifyError(101, "Invalid state.");
            return;
        }
        super.setTime();
    }

    private void queryFunctionInfo() {
        this.insSet.getFunctionInfo();
    }

    /**
     * getFunctionInfo, setTime(boolean) and the memory commands are new-protocol only; each queues
     * its call in the command cache with a 4500 time limit.
     */
    public void getFunctionInfo() {
        if (this.isNewProtocol.booleanValue()) {
            List<String> list = Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, () -> queryFunctionInfo());
            return;
        }
        notifyError(101, "Invalid state.");
    }

    private void setTimeOnDevice(boolean twelveHourBool) {
        this.insSet.setTime(twelveHourBool);
    }

    /**
     * The boolean overload serves the new protocol, while the no-argument setTime above serves
     * only the old one; the flag is passed to the instruction set unchanged.
     */
    public void setTime(final boolean twelveHourBool) {
        if (this.isNewProtocol.booleanValue()) {
            List<String> list = Arrays.asList("action_set_time", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, () -> setTimeOnDevice(twelveHourBool));
            return;
        }
        notifyError(101, "Invalid state.");
    }

    private void queryMemoryCount() {
        // User ID 0 is fixed for memory count, memory data and memory delete alike.
        this.insSet.getMemoryCountWithUserID(0);
    }

    public void getMemoryCount() {
        if (this.isNewProtocol.booleanValue()) {
            List<String> list = Arrays.asList("action_get_memory_count", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, () -> queryMemoryCount());
            return;
        }
        notifyError(101, "Invalid state.");
    }

    private void queryMemoryData() {
        this.insSet.getMemoryDataWithUserID(0);
    }

    public void getMemoryData() {
        if (this.isNewProtocol.booleanValue()) {
            List<String> list = Arrays.asList("action_get_memory_data", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, () -> queryMemoryData());
            return;
        }
        notifyError(101, "Invalid state.");
    }

    private void deleteMemory() {
        this.insSet.deleteMemoryData(0);
    }

    public void deleteMemoryData() {
        if (this.isNewProtocol.booleanValue()) {
            List<String> list = Arrays.asList("action_delete_memory_data", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, () -> deleteMemory());
            return;
        }
        notifyError(101, "Invalid state.");
    }
}
