package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The ECG3 recorder's instruction set (over its USB link): the product protocol under device id
 * 0xAE. Commands, answered under their id: 0x80 read the cached recording, 0x81 delete it, 0x82
 * format the SD card, 0x83 delete all, 0x84 splice files (names as text, separated by ';'), 0x85
 * synchronise the offline recordings, 0x86 the recordings between two file names, 0x87 the
 * recorder's identity; errors 0x38. File lists and identities come back as text, recordings as
 * bytes (reported in hex).
 */
public class ECG3USBInsSet extends A1InsSetCommon {

    public ECG3USBInsSet(String type, BaseComm comm, Context context, String mac, String clientId,
                         BaseCommCallback commCallback, InsCallback insCallback) {
        super(0xAE, context, comm, mac, type, clientId, insCallback, commCallback, false, new IdentifyIns());
    }

    private void sendText(int command, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] args = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            args[i] = bytes[i];
        }
        send(command, args);
    }

    public void getCacheData() {
        send(0x80);
    }

    public void deleteCacheData() {
        send(0x81);
    }

    public void formatSDCard() {
        send(0x82);
    }

    public void deleteAll() {
        send(0x83);
    }

    public void spliceWithFileNames(String[] fileNames) {
        sendText(0x84, String.join(";", fileNames));
    }

    public void syncData() {
        send(0x85);
    }

    public void getFilterDataByFileName(String startFileName, String endFileName) {
        sendText(0x86, startFileName + ";" + endFileName);
    }

    public void getIdps() {
        send(0x87);
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        identify.stopTimeout(command);
        String text = new String(data, StandardCharsets.UTF_8);
        try {
            switch (command) {
                case 0x80:
                    notify("action_get_cache_data", "data", ByteBufferUtil.Bytes2HexString(data));
                    break;
                case 0x81:
                    insCallback.onNotify(mac, clientId, "action_delete_cache_data", null);
                    break;
                case 0x82:
                    insCallback.onNotify(mac, clientId, "action_format_sdcard", null);
                    break;
                case 0x83:
                    insCallback.onNotify(mac, clientId, "action_delete_data", null);
                    break;
                case 0x84:
                    notify("action_splicing_data", "data", ByteBufferUtil.Bytes2HexString(data));
                    break;
                case 0x85:
                    notify("action_sync_offline_data", "files",
                            new JSONArray(text.isEmpty() ? new String[0] : text.split(";")));
                    break;
                case 0x86:
                    notify("action_get_filter_files", "data", ByteBufferUtil.Bytes2HexString(data));
                    break;
                case 0x87:
                    insCallback.onNotify(mac, clientId, "action_get_idps", new JSONObject().put("idps", text).toString());
                    break;
                case 0x38:
                    notify("action_error", "error_number", data[0] & 0xFF);
                    break;
                default:
                    super.haveNewData(command, sequence, data);
                    break;
            }
        } catch (JSONException e) {
            Log.w("ECG3USBInsSet", e.getMessage());
        }
    }
}
