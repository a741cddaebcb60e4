/*
 * Sends the PT3SBT thermometer's commands through the superclass's send and turns each answer into
 * a callback action under mac and clientId. haveNewData first clears the timeout waiting for the
 * answer. It then handles the battery, time, unit, history, factory and error answers, and the
 * rest go to the superclass. Replies that only confirm a command carry a null message, and the
 * history answer is decoded into a JSON array of readings.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * The PT3SBT thermometer's instruction set: the product protocol under device id 0xAF. Commands
 * (answered under their id): 0x20 battery, 0x23 set the time, 0x25 read the unit, 0x26 set it
 * (1 Celsius, 2 Fahrenheit), 0x40 count the stored readings, 0x41 read them, 0x42 delete them,
 * 0x48 factory data; errors 0x38. A stored reading is [year-2000, month, day, hour, minute,
 * temperature x100 high, low].
 */
public class Pt3sbtInsSet extends A1InsSetCommon {

    public Pt3sbtInsSet(String clientIdA, Context context, BaseComm comm, String mac, String keyId, String type,
                        BaseCommCallback commCallback, InsCallback insCallback) {
        super(0xAF, context, comm, mac, type, keyId, insCallback, commCallback, false, new IdentifyIns());
    }

    public void setTime() {
        // Calendar months start at 0, hence the +1, and the year goes out as its offset from 2000.
        Calendar now = Calendar.getInstance();
        send(0x23, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    public void getUnit() {
        send(0x25);
    }

    public void setUnit(int unit) {
        send(0x26, unit);
    }

    public void getHistoryCount() {
        send(0x40);
    }

    public void getHistoryData() {
        send(0x41);
    }

    public void deleteHistory() {
        send(0x42);
    }

    public void getFactoryData() {
        send(0x48);
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        identify.stopTimeout(command);
        try {
            switch (command) {
                case 0x20:
                    // The device's battery byte is capped at 100 before it is reported.
                    notify("action_get_battery", "battery", Math.min(100, data[0] & 0xFF));
                    break;
                case 0x23:
                    insCallback.onNotify(mac, clientId, "action_set_time", null);
                    break;
                case 0x25:
                    notify("action_get_unit", "unit", data[0] & 0xFF);
                    break;
                case 0x26:
                    insCallback.onNotify(mac, clientId, "action_set_unit", null);
                    break;
                case 0x40:
                    // The count is a single unsigned byte, so at most 255 readings can be counted.
                    notify("action_get_history_count", "history_count", data[0] & 0xFF);
                    break;
                case 0x41:
                    JSONArray readings = new JSONArray();
                    // Each reading is 7 bytes, and a shorter tail is ignored. Temperature example:
                    // high 14 and low 116 give 14*256+116 = 3700, which is reported as 37.0.
                    for (int i = 0; i + 7 <= data.length; i += 7) {
                        readings.put(new JSONObject()
                                .put("ts", String.format(Locale.US, "20%02d-%02d-%02d %02d:%02d:00", data[i] & 0xFF,
                                        data[i + 1] & 0xFF, data[i + 2] & 0xFF, data[i + 3] & 0xFF, data[i + 4] & 0xFF))
                                .put("Tbody", ((data[i + 5] & 0xFF) * 256 + (data[i + 6] & 0xFF)) / 100.0));
                    }
                    // Passes the JSONArray itself, not its string.
                    notify("action_get_history_data", "history", readings);
                    break;
                case 0x42:
                    insCallback.onNotify(mac, clientId, "action_delete_history_data", null);
                    break;
                case 0x48:
                    // The factory answer is passed on as a hex string of all its bytes.
                    notify("action_get_factory_data", "data", ByteBufferUtil.Bytes2HexString(data));
                    break;
                case 0x38:
                    notify("action_error_pt3sbt", "error_number", data[0] & 0xFF);
                    break;
                default:
                    super.haveNewData(command, sequence, data);
                    break;
            }
        } catch (JSONException e) {
            // A JSON failure while building the readings is logged, and nothing is reported for
            // that answer.
            Log.w("Pt3sbtInsSet", e.getMessage());
        }
    }
}
