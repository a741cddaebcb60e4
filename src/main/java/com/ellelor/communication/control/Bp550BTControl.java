/*
 * Drives a KN-550BT monitor through A1InSet_KN550BT. Each request is queued on a
 * CommandCacheControl that is registered under the mac in the manager's map. That queue sends one
 * request at a time and ends it on the listed action, on error_bp, or on the 4500 ms timeout where
 * one is set. Connection and release go straight to the instruction set and the connection.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.A1InSet_KN550BT;
import com.ellelor.communication.ins.IdentifyIns;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;

/**
 * The KN-550BT blood pressure monitor, over its A1 instruction set.
 */
public class Bp550BTControl implements DeviceControl {

    private final BaseComm comm;
    private final String mac;
    private final CommandCacheControl commandCache;
    private A1InSet_KN550BT insSet;

    public Bp550BTControl(Context context, BaseComm comm, String type, String mac, String protocolString,
                          BaseCommCallback commCallback, InsCallback insCallback) {
        this.comm = comm;
        this.mac = mac;
        // The protocol string passed in goes through unchanged, and false keeps reading stored
        // records off until getOfflineData() switches it on.
        this.insSet = new A1InSet_KN550BT(context, comm, mac, type, protocolString, insCallback, commCallback, false,
                new IdentifyIns());
        // error_bp is the error action, so any monitor error ends the command that is running.
        this.commandCache = new CommandCacheControl(mac, type, "error_bp");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    @Override
    public void init() {
        insSet.identify();
    }

    @Override
    public void destroy() {
        // Clearing insSet makes a repeated destroy() do nothing.
        if (insSet != null) {
            insSet.destroy();
            insSet = null;
        }
    }

    @Override
    public void disconnect() {
        comm.disconnect(mac);
    }

    public void getBattery() {
        // The command ends on battery_bp, on error_bp, or 4500 ms after it is sent.
        commandCache.commandExecuteInsSet(Arrays.asList("battery_bp", "error_bp", "action_communication_timeout"),
                4500L, () -> insSet.getBattery());
    }

    public void getFunctionInfo() {
        commandCache.commandExecuteInsSet(Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout"),
                4500L, () -> insSet.getFunctionInfo());
    }

    /** Counts the stored records, then reads them. */
    public void getOfflineData() {
        // -1 sets no queue timeout, so the queue waits for historicaldata_bp or error_bp however
        // long reading the records takes.
        commandCache.commandExecuteInsSet(Arrays.asList("historicaldata_bp", "error_bp", "action_communication_timeout"),
                -1L, () -> {
                    // The flag is set inside the queued lambda, so it changes only when this
                    // command's turn comes, not while an earlier command is still running.
                    insSet.getOfflineData = true;
                    insSet.getOfflineDataNum();
                });
    }
}
