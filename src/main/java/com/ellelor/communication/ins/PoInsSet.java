/*
 * Decodes standard Bluetooth pulse-oximeter data into callback actions. The constructor creates a
 * BleCommContinueProtocol for each of five characteristics, with this object as the callback. The
 * get methods read a characteristic, except getRecord, which writes the report-all request to the
 * record access control point. Every value that comes back goes through haveNewDataUuid, which
 * builds a JSON message and reports it under mac and type.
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
 * The C-series pulse oximeters, over the Bluetooth Pulse Oximeter profile: spot-checks (0x2A5E)
 * and continuous readings (0x2A5F) arrive as indications and notifications, stored spot-checks
 * when asked for through the record access control point; the features (0x2A60) and the battery
 * level are read.
 */
public class PoInsSet implements NewDataCallback {

    private static final String SPOT_CHECK = "00002a5e-0000-1000-8000-00805f9b34fb";
    private static final String CONTINUOUS = "00002a5f-0000-1000-8000-00805f9b34fb";
    private static final String FEATURES = "00002a60-0000-1000-8000-00805f9b34fb";

    private final BaseComm comm;
    private final String mac;
    private final String type;
    private final InsCallback insCallback;

    public PoInsSet(Context context, BaseComm comm, BleComm bleComm, String userName, String mac, String type,
                    InsCallback insCallback, BaseCommCallback commCallback) {
        this.comm = comm;
        this.mac = mac;
        this.type = type;
        this.insCallback = insCallback;
        // The control point is registered too, so its replies reach the default branch of
        // haveNewDataUuid.
        for (String uuid : new String[] {SPOT_CHECK, CONTINUOUS, FEATURES, GattValues.BATTERY_LEVEL,
                GattValues.RECORD_ACCESS_CONTROL_POINT}) {
            new BleCommContinueProtocol(comm, uuid, this);
        }
    }

    public void getBattery() {
        comm.readData(mac, GattValues.BATTERY_LEVEL);
    }

    public void getRecord() {
        // Stored records come back on their own characteristic; the control point's reply is
        // reported as record_complete_cpo below.
        comm.writeData(mac, GattValues.RECORD_ACCESS_CONTROL_POINT, GattValues.REPORT_ALL_RECORDS);
    }

    public void getContinuous() {
        comm.readData(mac, CONTINUOUS);
    }

    public void getSpotCheck() {
        comm.readData(mac, SPOT_CHECK);
    }

    public void getFeatures() {
        comm.readData(mac, FEATURES);
    }

    public void destroy() {
    }

    /**
     * Data keyed by command id is not used for these devices.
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
                case SPOT_CHECK:
                // Both characteristics share this layout, so one branch decodes them and only the
                // action name tells them apart.
                case CONTINUOUS:
                    // flags, SpO2, pulse rate (both SFLOAT)
                    message.put("spo2", GattValues.sfloat(data, 1)).put("pulse", GattValues.sfloat(data, 3));
                    action = SPOT_CHECK.equals(uuid) ? "spot_check_cpo" : "continuous_cpo";
                    break;
                case FEATURES:
                    message.put("features", GattValues.uint16(data, 0));
                    action = "features_cpo";
                    break;
                case GattValues.BATTERY_LEVEL:
                    message.put("battery", data[0] & 0xFF);
                    action = "battery_po";
                    break;
                // Anything else lands here, in practice the record access control point reply.
                // Byte 3 is reported as a signed int, and a reply of 3 bytes or fewer gives 0.
                default:
                    message.put("response", data.length > 3 ? data[3] : 0);
                    action = "record_complete_cpo";
                    break;
            }
        } catch (JSONException e) {
            Log.w("PoInsSet", e.getMessage());
            // A failed put ends here without any report.
            return;
        }
        insCallback.onNotify(mac, type, action, message.toString());
    }
}
