package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.utils.ByteBufferUtil;

import java.nio.charset.StandardCharsets;

/**
 * The HS2S body scale's instruction set: the product protocol under device id 0xB1. A user is
 * sent as 16 bytes of its name (UTF-8, zero padded), then the weight x10 (2 bytes), then the
 * other values a byte each, in the order given. Commands, each answered under its id: 0x20
 * battery, 0x21 device information, 0x61 create or update a user (0x71 with heart rate), 0x62
 * read the users, 0x63 delete a user, 0x64 specify the online user (0x74 with heart rate), 0x65
 * a tourist user, 0x66 count a user's stored weighings, 0x67 read them, 0x68 delete them, 0x69
 * count the anonymous weighings, 0x6A read them, 0x6B delete them, 0x6C light, 0x6D unit, 0x6E
 * factory settings, 0x6F start heart rate, 0x70 stop it; errors 0x38. Answers carry their
 * content in hex under "data" (counts as "count").
 */
public class Hs2sInsSet extends A1InsSetCommon {

    public Hs2sInsSet(String deviceType, BaseComm comm, Context context, String mac, String clientId,
                      BaseCommCallback commCallback, InsCallback insCallback) {
        this(0xB1, context, comm, mac, deviceType, clientId, commCallback, insCallback);
    }

    protected Hs2sInsSet(int deviceId, Context context, BaseComm comm, String mac, String deviceType, String clientId,
                         BaseCommCallback commCallback, InsCallback insCallback) {
        super(deviceId, context, comm, mac, deviceType, clientId, insCallback, commCallback, false, new IdentifyIns());
    }

    /** command, then each user as 16 name bytes, then weight x10, then the values. */
    protected void sendUser(int command, String user, float weight, int... values) {
        byte[] name = (user == null ? "" : user).getBytes(StandardCharsets.UTF_8);
        int[] args = new int[18 + values.length];
        for (int i = 0; i < 16 && i < name.length; i++) {
            args[i] = name[i];
        }
        int tenths = Math.round(weight * 10);
        args[16] = tenths >> 8;
        args[17] = tenths;
        System.arraycopy(values, 0, args, 18, values.length);
        send(command, args);
    }

    public void createOrUpdateUserInfo(String user, float weight, int height, int sex, int age, int peopleType, int unit) {
        sendUser(0x61, user, weight, height, sex, age, peopleType, unit);
    }

    public void createOrUpdateUserInfoHR(String user, float weight, int height, int sex, int age, int peopleType,
                                         int unit, int heartRate) {
        sendUser(0x71, user, weight, height, sex, age, peopleType, unit, heartRate);
    }

    public void specifyOnlineUsers(String user, float weight, int height, int sex, int age, int peopleType, int unit) {
        sendUser(0x64, user, weight, height, sex, age, peopleType, unit);
    }

    public void specifyOnlineUsersHR(String user, float weight, int height, int sex, int age, int peopleType,
                                     int unit, int heartRate) {
        sendUser(0x74, user, weight, height, sex, age, peopleType, unit, heartRate);
    }

    public void specifyTouristUsers() {
        send(0x65);
    }

    public void getDeviceInfo() {
        send(0x21);
    }

    public void getUserInfo() {
        send(0x62);
    }

    public void getOfflineDataCount(String... users) {
        for (String user : users) {
            sendUser(0x66, user, 0);
        }
    }

    public void getOfflineData(String user) {
        sendUser(0x67, user, 0);
    }

    public void deleteOfflineData(String user) {
        sendUser(0x68, user, 0);
    }

    public void deleteUserInfo(String user) {
        sendUser(0x63, user, 0);
    }

    public void getAnonymousDataCount() {
        send(0x69);
    }

    public void getAnonymousData() {
        send(0x6A);
    }

    public void deleteAnonymousData() {
        send(0x6B);
    }

    public void setBleLight() {
        send(0x6C);
    }

    public void setUnit(int unit) {
        send(0x6D, unit);
    }

    public void restoreFactorySettings() {
        send(0x6E);
    }

    public void startHeartRateMode() {
        send(0x6F);
    }

    public void stopHeartRateMode() {
        send(0x70);
    }

    /** The action that answers command, or null. */
    protected String actionOf(int command) {
        switch (command) {
            case 0x21: return "action_get_device_info";
            case 0x61: case 0x71: return "action_create_or_update_user_info";
            case 0x62: return "action_get_user_info";
            case 0x63: return "action_delete_user_info";
            case 0x64: case 0x74: case 0x65: return "action_specify_users";
            case 0x66: return "action_history_data_num";
            case 0x67: return "action_history_data";
            case 0x68: return "action_delete_history_data";
            case 0x69: return "action_anonymous_data_num";
            case 0x6A: return "action_anonymous_data";
            case 0x6B: return "action_delete_anonymous_data";
            case 0x6C: return "action_set_ble_light";
            case 0x6D: return "action_set_unit_success";
            case 0x6E: return "action_restore_factory_settings";
            case 0x6F: return "action_start_heartrate_measure";
            case 0x70: return "action_stop_heartrate_measure";
            default: return null;
        }
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        identify.stopTimeout(command);
        String action = actionOf(command);
        if (command == 0x20) {
            notify("battery_hs", "battery", Math.min(100, data[0] & 0xFF));
        } else if (command == 0x38) {
            notify("action_error", "error_num", data[0] & 0xFF);
        } else if (command == 0x66 || command == 0x69) {
            notify(action, "count", data.length == 0 ? 0 : data[0] & 0xFF);
        } else if (action != null) {
            notify(action, "data", ByteBufferUtil.Bytes2HexString(data));
        } else {
            super.haveNewData(command, sequence, data);
        }
    }
}
