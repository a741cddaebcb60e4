package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The HS2 scale's instruction set: the product protocol under device id 0xA6. The battery is read
 * with 0x20; 0x50 [mode, unit, user] ends the link in a mode: 1 weighs online (ready 0x51, result
 * 0x52 [weight x10 high, low]), 2 sends the stored weighings (0x53 [year-2000, month, day, hour,
 * minute, weight x10 high, low]..., or 0x54 when there are none). Errors arrive as 0x38.
 */
public class A6InsSet extends A1InsSetCommon {

    private int unit;
    private int userId;

    public A6InsSet(String name, Context context, BaseComm comm, String mac, String type,
                    BaseCommCallback commCallback, InsCallback insCallback) {
        super(0xA6, context, comm, mac, type, name, insCallback, commCallback, false, new IdentifyIns());
    }

    public void setUnitAndUserId(int unit, int userId) {
        this.unit = unit;
        this.userId = userId;
    }

    public void stopLink(int mode) {
        send(0x50, mode, unit, userId);
    }

    private static double weight(byte[] data, int from) {
        return ((data[from] & 0xFF) * 256 + (data[from + 1] & 0xFF)) / 10.0;
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        identify.stopTimeout(command);
        try {
            switch (command) {
                case 0x20:
                    notify("battery_hs", "battery", Math.min(100, data[0] & 0xFF));
                    break;
                case 0x50:
                    break;
                case 0x51:
                    insCallback.onNotify(mac, clientId, "ready_measure_hs", null);
                    break;
                case 0x52:
                    notify("online_result_hs", "weight", weight(data, 0));
                    break;
                case 0x53:
                    JSONArray history = new JSONArray();
                    for (int i = 0; i + 7 <= data.length; i += 7) {
                        history.put(new JSONObject().put("weight", weight(data, i + 5)).put("date",
                                String.format(Locale.US, "20%02d-%02d-%02d %02d:%02d:00", data[i] & 0xFF, data[i + 1] & 0xFF,
                                        data[i + 2] & 0xFF, data[i + 3] & 0xFF, data[i + 4] & 0xFF)));
                    }
                    notify("action_historical_data_complete_hs", "history", history);
                    break;
                case 0x54:
                    insCallback.onNotify(mac, clientId, "action_no_historical_data", null);
                    break;
                case 0x38:
                    notify("error_hs", "error_num", data[0] & 0xFF);
                    break;
                default:
                    super.haveNewData(command, sequence, data);
                    break;
            }
        } catch (JSONException e) {
            Log.w("A6InsSet", e.getMessage());
        }
    }
}
