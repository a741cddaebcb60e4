/*
 * Drives a BG5A meter over a BleDevice. identify registers the GATT callback, builds the frame
 * protocol and sends the challenge. Notifications pass through the protocol, which hands each
 * complete command to parseCommand. parseCommand either moves authentication forward or turns the
 * answer into a JSON report for the CommandCallback. identify must run before any command method,
 * because send, report and the callbacks use the device and protocol that it sets.
 */
package com.ellelor.sdk.command.bg5a;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.command.AuthCommand;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.CommonCommand;
import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandParseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BG5A glucose meter commands, framed like the other devices of the direct GATT stack: the meter
 * is authenticated with the challenge of {@link AuthCommand} (0xFA out, 0xFB in, 0xFC out, 0xFD
 * accepted or 0xFE refused), then each command is [device id, command id, arguments] and its
 * answer carries the same command id. Each answer is reported as its bg5a_action_*; a query's
 * answer carries its content as hex under "data".
 */
public class Bg5aCommand extends AuthCommand implements CommonCommand {

    private static final String TAG = "Bg5aCommand";

    /**
     * Each id is sent as the frame's second byte, and parseCommand matches the answer to it.
     */
    public static final int COMMAND_CLOSE_BLUETOOTH = 0x31,
            COMMAND_DELETE_HISTORY_DATA = 0x32,
            COMMAND_ENABLE_DISPLAY_MODE = 0x33,
            COMMAND_ENABLE_OFFLINE_MEASURE = 0x34,
            COMMAND_GET_DEVICE_INFO = 0x35,
            COMMAND_GET_HISTORY_DATA = 0x36,
            COMMAND_SET_MEASURE_MODE = 0x37,
            COMMAND_SET_MEASURE_UNIT = 0x38,
            COMMAND_SET_TIME = 0x39;

    private final CommandCallback callback;
    /**
     * Stays null until identify runs, and report and the authentication branches dereference it.
     */
    private BleDevice device;

    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each finished characteristic write is reported to the protocol, which frames the
            // outgoing data.
            protocol.packageDataFinish();
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Raw notification bytes go to the protocol for reassembly, and complete commands
            // return through parseCallback.
            protocol.unPackageData(data);
        }
    };

    private final CommandParseCallback parseCallback = this::parseCommand;

    public Bg5aCommand(CommandCallback callback) {
        this.callback = callback;
    }

    public void identify(BleDevice device) {
        this.device = device;
        device.addBleGattCallback(gattCallback);
        // A new protocol is built on each identify, and it reports complete commands to
        // parseCommand.
        protocol = new ProtocolWrapper(device, 20, parseCallback, false);
        // Sends the challenge and expects the meter's answer under id 0xFB.
        sendCommand(buildChallenge(getDeviceId()), 0xFB);
    }

    private void parseCommand(int commandId, byte[] content) {
        Log.i(TAG, String.format("command 0x%02X: %s", commandId, ByteBufferUtil.Bytes2HexString(content)));
        // Settles the pending command for this id before the switch, for every id, including the
        // ones that the default branch ignores.
        completeCommand(commandId);
        switch (commandId) {
            case 0xFB:
                // A null result means the challenge could not be answered, so authentication fails
                // at once. Otherwise the reply is sent and the code waits for either 0xFD or 0xFE.
                byte[] response = deciphering(content, getDeviceId(), getDeviceKey());
                if (response == null) {
                    device.onAuthFailed();
                } else {
                    sendCommand(response, 0xFD, 0xFE);
                }
                break;
            case 0xFD:
                device.onConnected();
                break;
            case 0xFE:
                device.onAuthFailed();
                break;
            case COMMAND_CLOSE_BLUETOOTH:
                report("bg5a_action_closeBluetooth", null);
                break;
            case COMMAND_DELETE_HISTORY_DATA:
                report("bg5a_action_deleteHistoryData", null);
                break;
            case COMMAND_ENABLE_DISPLAY_MODE:
                report("bg5a_action_enableDisplayMode", null);
                break;
            case COMMAND_ENABLE_OFFLINE_MEASURE:
                report("bg5a_action_enableOfflineMeasure", null);
                break;
            case COMMAND_GET_DEVICE_INFO:
                // Only the two queries pass their content, so only their reports carry "data". The
                // other reports are an empty JSON object.
                report("bg5a_action_getDeviceInfo", content);
                break;
            case COMMAND_GET_HISTORY_DATA:
                report("bg5a_action_getHistoryData", content);
                break;
            case COMMAND_SET_MEASURE_MODE:
                report("bg5a_action_setMeasureType", null);
                break;
            case COMMAND_SET_MEASURE_UNIT:
                report("bg5a_action_setMeasureUnit", null);
                break;
            case COMMAND_SET_TIME:
                report("bg5a_action_setTime", null);
                break;
            default:
                break;
        }
    }

    /**
     * Builds {"data": hex of data}, or "{}" when data is null. If put throws, the error is logged
     * and the report still goes out, without "data".
     */
    private void report(String action, byte[] data) {
        JSONObject result = new JSONObject();
        if (data != null) {
            try {
                result.put("data", ByteBufferUtil.Bytes2HexString(data));
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage());
            }
        }
        callback.onReceive(device.getDeviceMac(), action, result.toString());
    }

    /**
     * Frame is [device id, command id, one byte per argument], and each argument is cut to its low
     * byte. For example, setMeasureUnit(1) gives {0xA2, 0x38, 0x01}, and an argument of 300
     * becomes 0x2C. The command id is also passed as the expected answer id.
     */
    private void send(int commandId, int... args) {
        byte[] command = new byte[2 + args.length];
        command[0] = getDeviceId();
        command[1] = (byte) commandId;
        for (int i = 0; i < args.length; i++) {
            command[2 + i] = (byte) args[i];
        }
        sendCommand(command, commandId);
    }

    public void closeBluetooth() {
        send(COMMAND_CLOSE_BLUETOOTH);
    }

    public void deleteHistoryData() {
        send(COMMAND_DELETE_HISTORY_DATA);
    }

    public void enableDisplayMode(int enable) {
        send(COMMAND_ENABLE_DISPLAY_MODE, enable);
    }

    public void enableOfflineMeasure(int enable) {
        send(COMMAND_ENABLE_OFFLINE_MEASURE, enable);
    }

    public void getDeviceInfo() {
        send(COMMAND_GET_DEVICE_INFO);
    }

    public void getHistoryData(int number) {
        send(COMMAND_GET_HISTORY_DATA, number);
    }

    public void setMeasureMode(int mode) {
        send(COMMAND_SET_MEASURE_MODE, mode);
    }

    public void setMeasureUnit(int unit) {
        send(COMMAND_SET_MEASURE_UNIT, unit);
    }

    /** utc in seconds; the time zone as quarter hours from UTC. */
    public void setTime(long utc, float timezone) {
        // The low four bytes of utc are sent most significant first, so any higher bits are
        // dropped; utc 0x12345678 gives 0x12, 0x34, 0x56, 0x78. timezone is taken in hours and
        // sent as rounded quarter hours: 5.5 gives 22 (0x16), and -3.5 gives -14, which is sent as
        // 0xF2.
        send(COMMAND_SET_TIME, (int) (utc >>> 24), (int) (utc >>> 16), (int) (utc >>> 8), (int) utc,
                Math.round(timezone * 4));
    }

    @Override
    public byte getDeviceId() {
        // This byte leads every command frame and is passed to buildChallenge and deciphering.
        return (byte) 0xA2;
    }

    @Override
    public byte[] getDeviceKey() {
        // Returns a new 16-byte array on each call, which deciphering uses to answer the
        // challenge.
        return new byte[16];
    }
}
