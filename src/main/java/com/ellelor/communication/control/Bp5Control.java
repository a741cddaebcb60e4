/*
 * Drives a BP5 monitor through A1InsSet_Bp5s. Battery and measuring requests go through a
 * CommandCacheControl that is registered under the mac in the manager's map and runs one command
 * at a time. Interrupting bypasses that queue.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.A1InsSet_Bp5s;
import com.ellelor.communication.ins.IdentifyIns;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;

/**
 * The BP5 blood pressure monitor: the A1 measuring commands of the BP5S.
 */
public class Bp5Control implements DeviceControl {

    private final BaseComm comm;
    private final String mac;
    private final CommandCacheControl commandCache;
    private A1InsSet_Bp5s insSet;

    public Bp5Control(Context context, BaseComm comm, String type, String mac, BaseCommCallback commCallback,
                      InsCallback insCallback) {
        this.comm = comm;
        this.mac = mac;
        // type fills both the type and the clientId parameters; A1InsSet_Bp5s passes its clientId
        // on as the A1 protocol string.
        this.insSet = new A1InsSet_Bp5s(context, comm, type, mac, type, insCallback, commCallback, false,
                new IdentifyIns());
        this.commandCache = new CommandCacheControl(mac, type, "error_bp");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    @Override
    public void init() {
        insSet.identify();
    }

    @Override
    public void destroy() {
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
        commandCache.commandExecuteInsSet(Arrays.asList("battery_bp", "error_bp", "action_communication_timeout"),
                4500L, () -> insSet.getBattery());
    }

    public void startMeasure() {
        // With no timeout, the measurement holds the queue until a result, an interruption or an
        // error arrives.
        commandCache.commandExecuteInsSet(Arrays.asList("online_result_bp", "interrupted_bp", "error_bp",
                "action_communication_timeout"), -1L, () -> insSet.startMeasure());
    }

    public void interruptMeasure() {
        // Sent directly instead of queued, because a queued interrupt would wait behind the
        // running measurement. The monitor's 0x37 answer reports interrupted_bp, which ends that
        // measurement.
        insSet.interruptMeasure();
    }
}
