/*
 * Turns app calls into BG1A frames and BG1A answers into JSON notifications. Each request method
 * hands a command id and its argument bytes to the inherited send. Answers come back through
 * haveNewData, which calls identify.stopTimeout for the command, parses the payload by command id
 * and reports the result to insCallback with the mac and clientId. Ids it does not handle go to
 * the superclass, and the last device-information answer is also kept in stripStatus.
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

import java.util.Locale;

/**
 * The BG1A glucose meter's instruction set: the product protocol under device id 0xA3. Commands
 * (answered under their id): 0x21 device information [strip status, battery %], 0x41 stored
 * results, 0x42 delete them, 0x23 set the time [seconds since 1970, 4 bytes], 0x24 measure mode;
 * errors 0x38. A stored result is [year-2000, month, day, hour, minute, value high, low].
 */
public class Bg1aInsSet extends A1InsSetCommon {

    private static final String TAG = "Bg1aInsSet";

    /** The strip state the meter last reported. */
    public int stripStatus;

    public Bg1aInsSet(String productMode, BaseComm comm, Context context, String mac, String productType,
                      BaseCommCallback commCallback, InsCallback insCallback) {
        // Passes device id 0xA3. The superclass takes context before comm and productType before
        // productMode, the reverse of this constructor's order.
        super(0xA3, context, comm, mac, productType, productMode, insCallback, commCallback, false, new IdentifyIns());
    }

    public void getDeviceInfo() {
        send(0x21);
    }

    public void getHistoryData() {
        send(0x41);
    }

    public void deleteHistoryData() {
        send(0x42);
    }

    public void setDeviceTime(long seconds) {
        // Splits seconds most significant byte first, with each argument holding the wanted byte
        // in its low 8 bits: 0x5F5E1000 gives arguments whose low bytes are 0x5F, 0x5E, 0x10 and
        // 0x00.
        send(0x23, (int) (seconds >>> 24), (int) (seconds >>> 16), (int) (seconds >>> 8), (int) seconds);
    }

    public void setMeasureMode(int mode) {
        send(0x24, mode);
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        // Runs for every answer id, including those handed on to the superclass.
        identify.stopTimeout(command);
        try {
            switch (command) {
                case 0x21:
                    stripStatus = data[0] & 0xFF;
                    insCallback.onNotify(mac, clientId, "action_get_device_info", new JSONObject()
                            .put("strip_status", stripStatus).put("battery", data[1] & 0xFF).toString());
                    break;
                case 0x41:
                    JSONArray results = new JSONArray();
                    // Walks whole 7-byte records only: 15 bytes give records at offsets 0 and 7
                    // and drop the last byte, and an empty payload reports an empty history array.
                    for (int i = 0; i + 7 <= data.length; i += 7) {
                        String time = String.format(Locale.US, "20%02d-%02d-%02d %02d:%02d:00", data[i] & 0xFF,
                                data[i + 1] & 0xFF, data[i + 2] & 0xFF, data[i + 3] & 0xFF, data[i + 4] & 0xFF);
                        // Big-endian value: high byte 0x01 and low byte 0x2C give 256 + 44 = 300.
                        int value = (data[i + 5] & 0xFF) * 256 + (data[i + 6] & 0xFF);
                        results.put(new JSONObject().put("measure_time", time).put("value", value)
                                .put("dataID", ByteBufferUtil.getBgDataId(mac, ByteBufferUtil.String2TS(time), value)));
                    }
                    insCallback.onNotify(mac, clientId, "action_measure_result_history",
                            new JSONObject().put("history", results).toString());
                    break;
                case 0x42:
                    // Confirmations carry no data, so the message is null.
                    insCallback.onNotify(mac, clientId, "action_delete_history_result", null);
                    break;
                case 0x23:
                    insCallback.onNotify(mac, clientId, "action_set_device_time", null);
                    break;
                case 0x24:
                    insCallback.onNotify(mac, clientId, "action_set_measure_mode", null);
                    break;
                case 0x38:
                    notify("action_error", "error_num", data[0] & 0xFF);
                    break;
                default:
                    super.haveNewData(command, sequence, data);
                    break;
            }
        } catch (JSONException e) {
            // A JSON failure only logs a warning, and no notification is sent for that answer.
            Log.w(TAG, e.getMessage());
        }
    }
}
