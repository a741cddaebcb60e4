/*
 * Decodes standard Bluetooth weight-scale data into callback actions. The constructor creates one
 * BleCommContinueProtocol per characteristic, with this object as its data callback, and the get
 * methods ask comm to read a characteristic. What comes back is handed to haveNewDataUuid, which
 * builds a JSON message and reports it under the device's mac and type. The command-based
 * haveNewData and destroy do nothing here.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommContinueProtocol;
import com.ellelor.communication.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The C-series scales, over the Bluetooth Weight Scale profile: weighings (0x2A9D) arrive as
 * indications; the feature (0x2A9E) and the battery level are read.
 */
public class HsInsSet implements NewDataCallback {

    private static final String MEASUREMENT = "00002a9d-0000-1000-8000-00805f9b34fb";
    private static final String FEATURE = "00002a9e-0000-1000-8000-00805f9b34fb";

    private final BaseComm comm;
    private final String mac;
    private final String type;
    private final InsCallback insCallback;

    public HsInsSet(Context context, BaseComm comm, BleComm bleComm, String headModel, String mac, String type,
                    InsCallback insCallback, BaseCommCallback commCallback) {
        this.comm = comm;
        this.mac = mac;
        this.type = type;
        this.insCallback = insCallback;
        for (String uuid : new String[] {MEASUREMENT, FEATURE, GattValues.BATTERY_LEVEL}) {
            new BleCommContinueProtocol(comm, uuid, this);
        }
    }

    public void getMeasurement() {
        comm.readData(mac, MEASUREMENT);
    }

    public void getFeature() {
        comm.readData(mac, FEATURE);
    }

    public void getBattery() {
        comm.readData(mac, GattValues.BATTERY_LEVEL);
    }

    public void destroy() {
    }

    /**
     * Answers keyed by command id are not used for these devices; all data comes through
     * haveNewDataUuid.
     */
    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
        JSONObject message = new JSONObject();
        String action;
        try {
            switch (uuid) {
                case MEASUREMENT:
                    // flags, weight (SI: 0.005 kg steps, imperial: 0.01 lb), [time stamp]
                    boolean imperial = (data[0] & 0x01) != 0;
                    int raw = GattValues.uint16(data, 1);
                    // Bit 0 of the flags picks the unit. Example: raw 15000 in SI gives
                    // 15000*5/1000.0 = 75.0 kg, and raw 16500 in imperial gives 165.0 lb.
                    message.put("weight", imperial ? raw / 100.0 : raw * 5 / 1000.0).put("unit", imperial ? "lb" : "kg");
                    // Bit 1 says a time stamp follows the two weight bytes, so it is read from
                    // offset 3.
                    if ((data[0] & 0x02) != 0) {
                        message.put("time", GattValues.dateTime(data, 3));
                    }
                    action = "com.msg.chs.measurement";
                    break;
                case FEATURE:
                    message.put("feature", GattValues.uint16(data, 0));
                    action = "com.msg.chs.feature";
                    break;
                // Any UUID other than the two above lands in this branch, which here means the
                // battery level.
                default:
                    message.put("battery", data[0] & 0xFF);
                    action = "battery_chs";
                    break;
            }
        } catch (JSONException e) {
            Log.w("HsInsSet", e.getMessage());
            // A failed put sends nothing at all rather than a partial message.
            return;
        }
        insCallback.onNotify(mac, type, action, message.toString());
    }
}
