package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;

/**
 * The PO1 pulse oximeter's instruction set: the product protocol under device id 0xA7. The
 * battery is read with 0x20 (action_get_battery), the buzzer switched with 0x60
 * (action_set_buzzer); errors arrive as 0x38 (action_error_po1).
 */
public class Po1Prot extends A1InsSetCommon {

    public Po1Prot(String userName, Context context, BaseComm comm, String mac, String clientId, String type,
                   BaseCommCallback commCallback, InsCallback insCallback) {
        super(0xA7, context, comm, mac, type, clientId, insCallback, commCallback, false, new IdentifyIns());
    }

    public void openBuzzer(int on) {
        send(0x60, on);
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        identify.stopTimeout(command);
        switch (command) {
            case 0x20:
                notify("action_get_battery", "battery", Math.min(100, data[0] & 0xFF));
                break;
            case 0x60:
                insCallback.onNotify(mac, clientId, "action_set_buzzer", null);
                break;
            case 0x38:
                notify("action_error_po1", "error_num", data[0] & 0xFF);
                break;
            default:
                super.haveNewData(command, sequence, data);
                break;
        }
    }
}
