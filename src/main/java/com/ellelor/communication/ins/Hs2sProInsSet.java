package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;

/**
 * The HS2S Pro body scale's instruction set: the HS2S commands under device id 0xB2, its user
 * values in its own order with the heart rate flag last, and the broadcast switch 0x72.
 */
public class Hs2sProInsSet extends Hs2sInsSet {

    public Hs2sProInsSet(String packageName, BaseComm comm, Context context, String mac, String deviceType,
                         BaseCommCallback commCallback, InsCallback insCallback) {
        super(0xB2, context, comm, mac, deviceType, packageName, commCallback, insCallback);
    }

    public void createOrUpdateUserInfo(String user, float weight, int age, int gender, int height, int unit,
                                       int peopleType, int heartRate) {
        sendUser(0x61, user, weight, age, gender, height, unit, peopleType, heartRate);
    }

    public void specifyOnlineUsers(String user, float weight, int age, int gender, int height, int unit,
                                   int peopleType, int heartRate) {
        sendUser(0x64, user, weight, age, gender, height, unit, peopleType, heartRate);
    }

    public void setBroadcast(int on) {
        send(0x72, on);
    }

    @Override
    protected String actionOf(int command) {
        return command == 0x72 ? "action_set_broadcast" : super.actionOf(command);
    }
}
