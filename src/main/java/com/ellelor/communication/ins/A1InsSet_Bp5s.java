package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BP5S monitor: the KN-550BT command set of the A1 protocol plus measuring. Measuring
 * starts with 0x30 (optionally with the values of the last measurement and the unit); the monitor
 * reports zeroing 0x31, zeroing over 0x32, the cuff pressure 0x33, the pulse wave 0x34 and the
 * result 0x35, and an interrupted measurement 0x37 (also the command that interrupts it). The
 * unit shown is set with 0x26, storing measurements offline with 0x27, and the stored records
 * are deleted with 0x42.
 */
public class A1InsSet_Bp5s extends A1InSet_KN550BT {

    public A1InsSet_Bp5s(Context context, BaseComm comm, String type, String mac, String clientId, InsCallback insCallback,
                         BaseCommCallback commCallback, boolean getOfflineData, IdentifyInterface identify) {
        super(context, comm, mac, type, clientId, insCallback, commCallback, getOfflineData, identify);
    }

    public void startMeasure() {
        send(0x30, 0, 0, 0);
    }

    public void startMeasure(int sys, int dia, int pulse, int unit) {
        send(0x30, sys, dia, pulse, unit);
    }

    public void interruptMeasure() {
        send(0x37);
    }

    public void getFunctionInfoNew() {
        send(0x21, 1, 0, 0);
    }

    public void setOffLineDataOpen(boolean open) {
        send(0x27, open ? 1 : 0);
    }

    public void setUnitDisplay(int unit) {
        send(0x26, unit);
    }

    public void setMemory_Size(int userId) {
        this.userId = userId - 1;
    }

    public void deleteMemoryData() {
        send(0x42, userId);
    }

    /** A result: systolic, diastolic, pulse, flags (bit 0: irregular heartbeat). */
    private void reportResult(byte[] data) {
        int sys = data[0] & 0xFF;
        int dia = data[1] & 0xFF;
        int pulse = data[2] & 0xFF;
        JSONObject result = new JSONObject();
        try {
            result.put("sys", sys);
            result.put("dia", dia);
            result.put("heartRate", pulse);
            result.put("arrhythmia", data.length > 3 && (data[3] & 0x01) != 0);
            result.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, "" + (sys + dia + pulse),
                    System.currentTimeMillis() / 1000)));
        } catch (JSONException e) {
            Log.w("A1InsSet_Bp5s", e.getMessage());
        }
        insCallback.onNotify(mac, clientId, "online_result_bp", result.toString());
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        identify.stopTimeout(command);
        switch (command) {
            case 0x30:
                break;
            case 0x31:
                insCallback.onNotify(mac, clientId, "zoreing_bp", null);
                break;
            case 0x32:
                insCallback.onNotify(mac, clientId, "zoreover_bp", null);
                break;
            case 0x33:
                notify("online_pressure_bp", "pressure", (data[0] & 0xFF) * 256 + (data[1] & 0xFF));
                break;
            case 0x34:
                notify("online_pulsewave_bp", "pressure", (data[0] & 0xFF) * 256 + (data[1] & 0xFF));
                break;
            case 0x35:
                reportResult(data);
                break;
            case 0x37:
                insCallback.onNotify(mac, clientId, "interrupted_bp", null);
                break;
            case 0x26:
                insCallback.onNotify(mac, clientId, "action_show_unit_display", null);
                break;
            case 0x27:
                insCallback.onNotify(mac, clientId, "action_set_mode", null);
                break;
            case 0x42:
                insCallback.onNotify(mac, clientId, "action_delete_all_memory_success", null);
                break;
            default:
                super.haveNewData(command, sequence, data);
                break;
        }
    }
}
