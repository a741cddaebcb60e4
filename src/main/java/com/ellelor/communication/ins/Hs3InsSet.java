/*
 * Turns the HS3 scale's answers into callback actions. Each answer first clears the timeout that
 * was waiting for it. A count answer then either reports that nothing is stored or asks for the
 * stored weighings, and the read answer is decoded into a JSON history. Commands this class does
 * not handle go on to the common product handling of its superclass.
 */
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
 * The HS3 scale's instruction set: the product protocol under device id 0xA8. createChannel()
 * identifies the scale; 0x40 counts the stored weighings, 0x46 reads them. A stored weighing is
 * [year-2000, month, day, hour, minute, weight x10 high, low].
 */
public class Hs3InsSet extends A1InsSetCommon {

    public Hs3InsSet(String packageName, BaseComm comm, Context context, String mac, String type,
                     BaseCommCallback commCallback, InsCallback insCallback) {
        super(0xA8, context, comm, mac, type, packageName, insCallback, commCallback, true, new IdentifyIns());
    }

    public void createChannel() {
        identify();
    }

    public void getOffLineDataNum() {
        getOfflineDataNum();
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        identify.stopTimeout(command);
        switch (command) {
            case 0x40:
                // An empty answer is treated like a count of zero, so data[0] is never read from
                // an empty array.
                if (data.length == 0 || data[0] == 0) {
                    insCallback.onNotify(mac, clientId, "action_no_historical_data", null);
                } else {
                    getOfflineData();
                }
                break;
            case 0x46:
                JSONArray history = new JSONArray();
                try {
                    // Each record is 7 bytes, and a trailing part shorter than 7 bytes is ignored.
                    // & 0xFF reads every byte as unsigned. Weight example: high 2 and low 238 give
                    // 2*256+238 = 750, which is reported as 75.0.
                    for (int i = 0; i + 7 <= data.length; i += 7) {
                        history.put(new JSONObject()
                                .put("date", String.format(Locale.US, "20%02d-%02d-%02d %02d:%02d:00", data[i] & 0xFF,
                                        data[i + 1] & 0xFF, data[i + 2] & 0xFF, data[i + 3] & 0xFF, data[i + 4] & 0xFF))
                                .put("weight", ((data[i + 5] & 0xFF) * 256 + (data[i + 6] & 0xFF)) / 10.0));
                    }
                    insCallback.onNotify(mac, clientId, "historical_data_hs", new JSONObject().put("history", history).toString());
                } catch (JSONException e) {
                    Log.w("Hs3InsSet", e.getMessage());
                }
                break;
            case 0x38:
                notify("error_hs", "error_num", data[0] & 0xFF);
                break;
            default:
                super.haveNewData(command, sequence, data);
                break;
        }
    }
}
