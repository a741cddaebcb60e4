/*
 * Reads glucose meters through standard GATT characteristics rather than a framed command
 * protocol. The constructor registers a BleCommContinueProtocol for each of five characteristic
 * uuids, with this object as its callback. The get methods issue reads, and getRecord writes the
 * report-all request to the record access control point. Incoming values are decoded in
 * haveNewDataUuid, keyed by uuid, into one action and a JSON message, which go to insCallback with
 * the mac and type. A JSONException sends nothing.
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
 * The C-series glucose meters, over the Bluetooth Glucose profile: measurements (0x2A18) and
 * their context (0x2A34) arrive as notifications, also when the stored records are asked for
 * through the record access control point; the feature (0x2A51) and the battery level are read.
 */
public class BgInsSet implements NewDataCallback {

    private static final String MEASUREMENT = "00002a18-0000-1000-8000-00805f9b34fb";
    private static final String CONTEXT = "00002a34-0000-1000-8000-00805f9b34fb";
    private static final String FEATURE = "00002a51-0000-1000-8000-00805f9b34fb";

    private final BaseComm comm;
    private final String mac;
    private final String type;
    private final InsCallback insCallback;

    public BgInsSet(Context context, BaseComm comm, BleComm bleComm, String audioPath, String mac, String type,
                    InsCallback insCallback, BaseCommCallback commCallback) {
        this.comm = comm;
        this.mac = mac;
        this.type = type;
        this.insCallback = insCallback;
        // Builds one protocol for each characteristic, each constructed with comm, the uuid and
        // this as its NewDataCallback.
        for (String uuid : new String[] {MEASUREMENT, CONTEXT, FEATURE, GattValues.BATTERY_LEVEL,
                GattValues.RECORD_ACCESS_CONTROL_POINT}) {
            new BleCommContinueProtocol(comm, uuid, this);
        }
    }

    public void getFeature() {
        comm.readData(mac, FEATURE);
    }

    public void getBattery() {
        comm.readData(mac, GattValues.BATTERY_LEVEL);
    }

    public void getMeasurement() {
        comm.readData(mac, MEASUREMENT);
    }

    public void getMeasurementContext() {
        comm.readData(mac, CONTEXT);
    }

    public void getRecord() {
        // Writes opcode 0x01 (report stored records) with operator 0x01 (all records).
        comm.writeData(mac, GattValues.RECORD_ACCESS_CONTROL_POINT, GattValues.REPORT_ALL_RECORDS);
    }

    public void destroy() {
    }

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
                    // flags, sequence, base time, [time offset], [concentration, type and location]
                    int flags = data[0];
                    // Flags, sequence and base time fill 10 bytes. Flag bit 0 adds a 2-byte time
                    // offset before the concentration, so it then starts at 12.
                    int at = 10 + ((flags & 0x01) != 0 ? 2 : 0);
                    message.put("sequence", GattValues.uint16(data, 1)).put("time", GattValues.dateTime(data, 3));
                    // Bit 1 marks the concentration and type-location fields. Without it, only the
                    // sequence and time are sent.
                    if ((flags & 0x02) != 0) {
                        float concentration = GattValues.sfloat(data, at);
                        // kg/L converts to mg/dL by 10^5, mol/L to mmol/L by 10^3
                        message.put("result_value", (flags & 0x04) == 0 ? Math.round(concentration * 100000)
                                : concentration * 1000);
                        message.put("unit", (flags & 0x04) == 0 ? "mg/dL" : "mmol/L");
                    }
                    action = "action_measurement_result";
                    break;
                case CONTEXT:
                    int contextFlags = data[0];
                    // The meal byte follows the flags and sequence (3 bytes), an extended-flags
                    // byte when bit 7 is set, and the 3 carbohydrate bytes when bit 0 is set.
                    // Flags 0x83 put it at 3 + 1 + 3 = 7.
                    int offset = 3 + ((contextFlags & 0x80) != 0 ? 1 : 0) + ((contextFlags & 0x01) != 0 ? 3 : 0);
                    message.put("sequence", GattValues.uint16(data, 1));
                    if ((contextFlags & 0x02) != 0) {
                        message.put("meal", data[offset]);
                    }
                    action = "action_measurement_context";
                    break;
                case FEATURE:
                    message.put("feature", GattValues.uint16(data, 0));
                    action = "action_feature";
                    break;
                case GattValues.BATTERY_LEVEL:
                    message.put("battery", data[0] & 0xFF);
                    action = "action_battery";
                    break;
                default:
                    // Any other uuid lands here; among the registered ones, that is the control
                    // point. Its response holds the response code at index 3, and shorter data
                    // reports 0.
                    message.put("response", data.length > 3 ? data[3] : 0);
                    action = "action_record_complete";
                    break;
            }
        } catch (JSONException e) {
            Log.w("BgInsSet", e.getMessage());
            return;
        }
        insCallback.onNotify(mac, type, action, message.toString());
    }
}
