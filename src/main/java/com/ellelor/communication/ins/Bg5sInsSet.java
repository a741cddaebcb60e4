/*
 * Drives the BG5S meter. Request methods send a command id with byte arguments, and haveNewData
 * turns each answer or measuring event into an action name and a JSON message for insCallback
 * through report. The getOfflineData flag, set by getStatusInfo, is shared state that decides how
 * the later 0x50 answer is parsed. It must therefore be set before that answer arrives, and a
 * second call made before the first answer comes changes how that answer is read. Stored records
 * are decoded by offlineData, and unknown ids go to the superclass.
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
import java.util.Date;
import java.util.Locale;

/**
 * The BG5S glucose meter's instruction set: the product protocol under device id 0xA4. Commands
 * (each answered under its own id): 0x50 status (argument 1 also reads the stored results),
 * 0x51 close Bluetooth, 0x52 delete the stored results, 0x53 delete the used strip count, 0x54
 * display mode, 0x55 offline measuring, 0x56 time, 0x57 unit, 0x58 start measuring. While
 * measuring the meter reports strip in 0x59, blood applied 0x5A, strip out 0x5B and the result
 * 0x5C [value high, value low]. The status is [battery %, used strips high, low, stored results];
 * a stored result is [year-2000, month, day, hour, minute, value high, value low, time checked].
 */
public class Bg5sInsSet extends A1InsSetCommon {

    private static final String TAG = "Bg5sInsSet";

    public Bg5sInsSet(String objectId, BaseComm comm, Context context, String mac, String type,
                      BaseCommCallback commCallback, InsCallback insCallback, boolean isBackground) {
        super(0xA4, context, comm, mac, type, objectId, insCallback, commCallback, false, new IdentifyIns());
    }

    public void getStatusInfo(boolean withOfflineData) {
        // Set before sending because the meter answers both variants under 0x50, and haveNewData
        // reads this flag to choose the parser.
        getOfflineData = withOfflineData;
        send(0x50, withOfflineData ? 1 : 0);
    }

    public void closeBluetooth() {
        send(0x51);
    }

    public void deleteOfflineData() {
        send(0x52);
    }

    public void deleteUsedStrip() {
        send(0x53);
    }

    public void setDisplayMode(boolean flipScreen) {
        send(0x54, flipScreen ? 1 : 0);
    }

    public void enableOfflineMeasurementMode(int mode) {
        send(0x55, mode);
    }

    /** timeZone in hours from UTC, sent as quarter hours. */
    public void setTime(Date date, float timeZone) {
        // Calendar.getInstance uses the default time zone, so the fields sent are the date's
        // wall-clock time in that zone, not UTC.
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        // MONTH is zero-based, hence the + 1. The zone goes in quarter hours, so 5.5 hours gives
        // 22 and -3.5 gives -14.
        send(0x56, time.get(Calendar.YEAR) - 2000, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND),
                Math.round(timeZone * 4));
    }

    public void setUnit(int unit) {
        send(0x57, unit);
    }

    public void startMeasure(int measureType) {
        send(0x58, measureType);
    }

    private void report(String action, JSONObject message) {
        // A null message is passed on as null rather than as the text of an empty JSON object.
        insCallback.onNotify(mac, clientId, action, message == null ? null : message.toString());
    }

    private JSONArray offlineData(byte[] data, int from) throws JSONException {
        JSONArray records = new JSONArray();
        // Reads 8-byte records starting at from, up to the last whole one. A trailing partial
        // record is ignored, and a payload too short for any record gives an empty array.
        for (int i = from; i + 8 <= data.length; i += 8) {
            String time = String.format(Locale.US, "20%02d-%02d-%02d %02d:%02d:00", data[i] & 0xFF,
                    data[i + 1] & 0xFF, data[i + 2] & 0xFF, data[i + 3] & 0xFF, data[i + 4] & 0xFF);
            int value = (data[i + 5] & 0xFF) * 256 + (data[i + 6] & 0xFF);
            records.put(new JSONObject().put("data_value", value).put("data_measure_time", time)
                    .put("data_time_proof", data[i + 7] != 0)
                    .put("dataID", ByteBufferUtil.getBgDataId(mac, ByteBufferUtil.String2TS(time), value)));
        }
        return records;
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        identify.stopTimeout(command);
        try {
            switch (command) {
                case 0x50:
                    if (getOfflineData) {
                        // Offset 4 skips the four status bytes, so a 20-byte answer yields records
                        // at offsets 4 and 12. In this branch the status values themselves are not
                        // reported.
                        report("action_get_offline_data", new JSONObject().put("offline_data", offlineData(data, 4)));
                    } else {
                        report("action_get_status_info", new JSONObject().put("info_battery_level", data[0] & 0xFF)
                                .put("info_used_strip", (data[1] & 0xFF) * 256 + (data[2] & 0xFF))
                                .put("info_offline_data_num", data[3] & 0xFF));
                    }
                    break;
                case 0x51:
                    report("action_close_bluetooth", null);
                    break;
                case 0x52:
                    report("action_delete_offline_data", null);
                    break;
                case 0x53:
                    report("action_delete_used_strip", null);
                    break;
                case 0x54:
                    report("action_set_display_mode", null);
                    break;
                case 0x55:
                    report("action_set_offline_measurement_mode", null);
                    break;
                case 0x56:
                    report("action_set_time", null);
                    break;
                case 0x57:
                    report("action_set_unit", null);
                    break;
                case 0x58:
                    report("action_start_measure", null);
                    break;
                case 0x59:
                    report("action_strip_in", null);
                    break;
                case 0x5A:
                    report("action_get_blood", null);
                    break;
                case 0x5B:
                    report("action_strip_out", null);
                    break;
                case 0x5C:
                    int value = (data[0] & 0xFF) * 256 + (data[1] & 0xFF);
                    report("action_result", new JSONObject().put("result_value", value)
                            .put("dataID", ByteBufferUtil.getBgDataId(mac, System.currentTimeMillis() / 1000, value)));
                    break;
                case 0x38:
                    report("action_error", new JSONObject().put("error_num", data[0] & 0xFF)
                            .put("error_description", getErrorDescription(data[0] & 0xFF)));
                    break;
                default:
                    super.haveNewData(command, sequence, data);
                    break;
            }
        } catch (JSONException e) {
            // Logs only, and nothing is reported for that answer.
            Log.w(TAG, e.getMessage());
        }
    }
}
