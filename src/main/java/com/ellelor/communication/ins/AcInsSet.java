/*
 * Frames the PO3's commands under device id 0xAC and decodes its answers in haveNewData, which
 * reports each answer as JSON through insCallback under its own action. The helpers reading() and
 * time() parse the shared layouts, and report() sends a finished message. Answers it does not
 * know, including the authentication steps, go to A1InsSetCommon. A JSONException in any case is
 * logged, and that answer is then not reported.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * The PO3 pulse oximeter's instruction set: the product protocol under device id 0xAC. Its
 * commands carry their instruction names: 0xA2 sets the time, 0xA5 starts measuring (answered
 * ready 0xA5, then live readings 0xA6 and the result 0xA7), 0xA9 reads the stored readings; the
 * time is read with 0xA3, the battery with 0x20 and the device information with 0x21. A reading
 * is [SpO2, heart rate, perfusion index x10, pulse wave...]; a stored one is [year-2000, month,
 * day, hour, minute, SpO2, heart rate, perfusion index x10].
 */
public class AcInsSet extends A1InsSetCommon {

    private static final String TAG = "AcInsSet";

    public AcInsSet(String userName, Context context, BaseComm comm, String mac, String clientId, String type,
                    BaseCommCallback commCallback, InsCallback insCallback) {
        // The type goes up as the device type reported with each notification, and clientId goes
        // up as the protocol string.
        super(0xAC, context, comm, mac, type, clientId, insCallback, commCallback, false, new IdentifyIns());
    }

    public void a2Ins() {
        Calendar now = Calendar.getInstance();
        // Year minus 2000 and month plus 1, because Calendar months count from 0. A MONTH of 0 is
        // sent as 1.
        send(0xA2, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    public void a5Ins() {
        send(0xA5);
    }

    public void a9Ins() {
        send(0xA9);
    }

    public void getTime() {
        send(0xA3);
    }

    public void getBatteryLevel() {
        send(0x20);
    }

    public void getDeviceInfo() {
        send(0x21);
    }

    /**
     * Reads length bytes starting at from. The first three are fixed, so length must be at least
     * 3. For example [98, 72, 35] gives bloodoxygen 98, heartrate 72, pi 3.5, and the bytes after
     * those form the pulse wave, which is empty when length is 3.
     */
    private JSONObject reading(byte[] data, int from, int length) throws JSONException {
        JSONObject reading = new JSONObject();
        reading.put("bloodoxygen", data[from] & 0xFF);
        reading.put("heartrate", data[from + 1] & 0xFF);
        reading.put("pi", (data[from + 2] & 0xFF) / 10.0);
        JSONArray wave = new JSONArray();
        for (int i = from + 3; i < from + length; i++) {
            wave.put(data[i] & 0xFF);
        }
        reading.put("pulseWave", wave);
        return reading;
    }

    private static String time(byte[] data, int from) {
        // Each field is printed as at least two zero-padded digits after a literal 20 for the
        // year. The seconds are always 00, since the record has no seconds byte.
        return String.format(Locale.US, "20%02d-%02d-%02d %02d:%02d:00", data[from] & 0xFF, data[from + 1] & 0xFF,
                data[from + 2] & 0xFF, data[from + 3] & 0xFF, data[from + 4] & 0xFF);
    }

    private void report(String action, JSONObject message) {
        insCallback.onNotify(mac, clientId, action, message.toString());
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        // Cancels the command timeout first, including for answers handed on to the base class.
        identify.stopTimeout(command);
        try {
            switch (command) {
                case 0xA5:
                    // Repeats the id of start measuring, and is read as the meter being ready.
                    insCallback.onNotify(mac, clientId, "ready_measure_po", null);
                    break;
                case 0xA6:
                    report("liveData_po", reading(data, 0, data.length));
                    break;
                case 0xA7:
                    JSONObject result = reading(data, 0, data.length);
                    // The id is built from the SpO2 and heart rate digits joined as text, so 98
                    // and 72 give "9872", with the current time in seconds.
                    result.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac,
                            "" + (data[0] & 0xFF) + (data[1] & 0xFF), System.currentTimeMillis() / 1000)));
                    report("resultData_po", result);
                    break;
                case 0xA9:
                    // Fewer than 8 bytes cannot hold one stored record, so the meter is reported
                    // as having none.
                    if (data.length < 8) {
                        insCallback.onNotify(mac, clientId, "noOfflineData_po", null);
                        break;
                    }
                    JSONArray records = new JSONArray();
                    // 8 bytes per record; a trailing partial record is skipped, so 17 bytes give
                    // two records.
                    for (int i = 0; i + 8 <= data.length; i += 8) {
                        // A length of 3 reads only SpO2, heart rate and perfusion index, so the
                        // stored records carry an empty wave.
                        JSONObject record = reading(data, i + 5, 3);
                        record.put("measureTime", time(data, i));
                        record.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac,
                                "" + (data[i + 5] & 0xFF) + (data[i + 6] & 0xFF), ByteBufferUtil.String2TS(time(data, i)))));
                        records.put(record);
                    }
                    report("offlineData_po", new JSONObject().put("offlineData", records));
                    break;
                case 0xA2:
                    insCallback.onNotify(mac, clientId, "po3_action_set_time", null);
                    break;
                case 0xA3:
                    report("po3_action_get_time", new JSONObject().put("time", time(data, 0)));
                    break;
                case 0x20:
                    // Unsigned and capped, so a byte of 0xC8 reports 100.
                    report("battery_po", new JSONObject().put("battery", Math.min(100, data[0] & 0xFF)));
                    break;
                case 0x21:
                    // The information payload is passed on undecoded, as a hex string.
                    report("action_get_device_info", new JSONObject().put("info", ByteBufferUtil.Bytes2HexString(data)));
                    break;
                case 0x38:
                    // Handled here as error_po, so the base class's error_bp is not sent for this
                    // meter.
                    report("error_po", new JSONObject().put("error_num", data[0] & 0xFF)
                            .put("description", getErrorDescription(data[0] & 0xFF)));
                    break;
                default:
                    super.haveNewData(command, sequence, data);
                    break;
            }
        } catch (JSONException e) {
            // Only JSON failures are caught here; the notification for this answer is dropped
            // after the warning.
            Log.w(TAG, e.getMessage());
        }
    }
}
