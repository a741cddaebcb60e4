/*
 * Drives a BG5 meter through the private Bg5InsSet, which frames commands under device id 0xA5 and
 * turns the meter's answers into notifications. Each public command is queued on a
 * CommandCacheControl that is registered under the mac in the manager's map. That control runs one
 * command at a time. A command ends on one of its listed actions, or on action_error, or on the
 * 4500 ms timeout where one is set. The battery level decoded by the inner class is kept in the
 * outer battery field.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.A1InsSetCommon;
import com.ellelor.communication.ins.IdentifyIns;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;

/**
 * The BG5 glucose meter, over the product protocol under device id 0xA5: battery 0x20
 * (action_battery), start measuring 0x30 with the measure type, then the result 0x35 [value high,
 * value low] (action_measurement_result) and its context 0x36 [meal flag]
 * (action_measurement_context); errors 0x38 (action_error).
 */
public class Bg5Control implements DeviceControl {

    private final BaseComm comm;
    private final String mac;
    private final CommandCacheControl commandCache;
    private Bg5InsSet insSet;
    /**
     * -1 until the first 0x20 answer arrives; after that it holds 0 to 100.
     */
    private int battery = -1;

    /**
     * An inner class, not static, so haveNewData can write the outer battery field.
     */
    private final class Bg5InsSet extends A1InsSetCommon {

        Bg5InsSet(Context context, BaseComm comm, String mac, String type, BaseCommCallback commCallback,
                  InsCallback insCallback) {
            // Passes an empty protocol string, and false so reading stored records is not switched
            // on.
            super(0xA5, context, comm, mac, type, "", insCallback, commCallback, false, new IdentifyIns());
        }

        void startMeasure(int measureType) {
            // send() keeps only the low 8 bits of measureType, so 256 goes out as 0.
            send(0x30, measureType);
        }

        @Override
        public void haveNewData(int command, int sequence, byte[] data) {
            // Cancels the timeout that send() armed for this command id before the answer is
            // decoded.
            identify.stopTimeout(command);
            switch (command) {
                case 0x20:
                    // The byte is read unsigned and capped, so 0xC8 (200) is stored as 100.
                    battery = Math.min(100, data[0] & 0xFF);
                    notify("action_battery", "battery", battery);
                    break;
                // The acknowledgement of start measuring carries nothing to report; the measuring
                // command waits for 0x35.
                case 0x30:
                    break;
                case 0x35:
                    // Big-endian 16-bit value: bytes 0x00 0x78 give 0*256 + 120 = 120.
                    notify("action_measurement_result", "result_value", (data[0] & 0xFF) * 256 + (data[1] & 0xFF));
                    break;
                case 0x36:
                    notify("action_measurement_context", "meal", data[0] & 0xFF);
                    break;
                // Handled here, so the base class's error_bp is never sent for this meter.
                case 0x38:
                    notify("action_error", "error_num", data[0] & 0xFF);
                    break;
                default:
                    // Authentication answers (0xFB, 0xFD, 0xFE) and unknown ids go to the shared
                    // handling.
                    super.haveNewData(command, sequence, data);
                    break;
            }
        }
    }

    public Bg5Control(Context context, BaseComm comm, String type, String mac, BaseCommCallback commCallback,
                      InsCallback insCallback) {
        this.comm = comm;
        this.mac = mac;
        this.insSet = new Bg5InsSet(context, comm, mac, type, commCallback, insCallback);
        // The error action is action_error, so an error ends whatever command is running.
        this.commandCache = new CommandCacheControl(mac, type, "action_error");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    @Override
    public void init() {
        // Only starts the authentication exchange; the meter counts as connected once it accepts
        // (0xFD).
        insSet.identify();
    }

    @Override
    public void destroy() {
        // The null check and the reset make a second destroy() do nothing.
        if (insSet != null) {
            insSet.destroy();
            insSet = null;
        }
    }

    @Override
    public void disconnect() {
        comm.disconnect(mac);
    }

    /** Asks the meter for its battery (reported as action_battery); returns the last level known, -1 before. */
    public int getBattery() {
        // Queues the request and returns at once, so the value returned is the level from an
        // earlier answer, not the one now requested.
        commandCache.commandExecuteInsSet(Arrays.asList("action_battery", "action_error", "action_communication_timeout"),
                4500L, () -> insSet.getBattery());
        return battery;
    }

    public void startMeasure(int measureType) {
        // -1 arms no queue timeout, so later commands wait until a result or an error arrives.
        commandCache.commandExecuteInsSet(Arrays.asList("action_measurement_result", "action_error",
                "action_communication_timeout"), -1L, () -> insSet.startMeasure(measureType));
    }
}
