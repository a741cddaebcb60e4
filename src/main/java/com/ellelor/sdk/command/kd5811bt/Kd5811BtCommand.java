/*
 * Drives a Bluetooth blood pressure monitor by sending short command frames and turning its
 * replies into JSON strings for a CommandCallback. identify must run first, because it stores the
 * device, registers the GATT callback and builds the ProtocolWrapper that every send and receive
 * goes through. Notifications pass from the GATT callback into the wrapper, which hands decoded
 * replies to parseCommand, and that method dispatches on the reply's command id. History download
 * spans several replies: analyzeMemoryData gathers their payloads in memoryBuffer and requests the
 * next block until the device sends an end flag. Each frame begins with getDeviceId and a command
 * id from the constants below.
 */
package com.ellelor.sdk.command.kd5811bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.command.AuthCommand;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.CommonCommand;
import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandParseCallback;
import com.ellelor.sdk.command.callback.CommandTimeoutCallback;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KD-5811BT blood pressure monitor command.
 */
public class Kd5811BtCommand extends AuthCommand implements CommonCommand {

    private static final String TAG = Kd5811BtCommand.class.getSimpleName();

    /**
     * Command ids. Each one is sent as the second byte of a request, and parseCommand matches it
     * on replies. The same value goes in the expected-reply array passed to sendCommand.
     */
    public static final int  COMMAND_SET_TIME = 0x23,
                             COMMAND_GET_FUNCTION_INFORMATION = 0x24,
                             COMMAND_GET_HISTORY_COUNT = 0x40,
                             COMMAND_GET_HISTORY_DATA = 0x41,
                             COMMAND_DELETE_HISTORY_DATA = 0x42;

    /**
     * Connected device.
     */
    private BleDevice device;

    /**
     * Callback receiving the parsed results.
     */
    private  CommandCallback callback;

    /**
     * Accumulates the measurement data blocks.
     */
    private byte[] memoryBuffer;


    /**
     * BLE Gatt callback.
     */
    private final BleGattCallback gattCallback = new BleGattCallback() {

        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }


        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Raw notification bytes go to the wrapper. It was built with parseCallback, so
            // decoded replies come back through parseCommand.
            protocol.unPackageData(data);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Tells the wrapper a write has been acknowledged, so it can go on with the frame it
            // is sending.
            protocol.packageDataFinish();
        }
    };

    /**
     * Command timeout callback.
     */
    private final CommandTimeoutCallback timeoutCallback = new CommandTimeoutCallback() {

        @Override
        public void onCommandTimeOut(int command) {
            // Only logs the timed-out id; the CommandCallback receives nothing in this case.
            Log.i(TAG, "kd5811 onCommandTimeOut commandId\uff1a" + String.format(
                    "0x%02X", command));
        }
    };

    /**
     * Command parse callback.
     */
    private final CommandParseCallback parseCallback = this::parseCommand;

    /**
     * Cannot be called from outside, so instances are made through the constructor that takes a
     * CommandCallback.
     */
    private Kd5811BtCommand() {
    }

    /**
     * Dispatches a received command to its parser.
     *
     * @param commandId command id.
     * @param content   command payload.
     */
    private void parseCommand(int commandId, byte[] content) {

        Log.i(TAG, "mCommandParseCallback start parse  commandId: "
                + String.format("0x%02X", commandId) + " - command data: " + ByteBufferUtil.Bytes2HexString(content));
        // The reply id is passed to completeCommand before the payload is parsed, whether or not
        // the switch below knows it.
        completeCommand(commandId);
        // Set-time and delete replies only confirm the action, with an empty payload. Ids not
        // listed here are ignored after completeCommand.
        switch (commandId) {
            case COMMAND_SET_TIME:
                callback.onReceive(device.getDeviceMac(), "action_set_time", "");
                break;
            case COMMAND_GET_FUNCTION_INFORMATION:
                analyzeFunctionInfo(content);
                break;
            case COMMAND_GET_HISTORY_COUNT:
                analyzeMemoryCount(content);
                break;
            case COMMAND_GET_HISTORY_DATA:
                analyzeMemoryData(content);
                break;
            case COMMAND_DELETE_HISTORY_DATA:
                callback.onReceive(device.getDeviceMac(), "action_delete_memory_data", "");
                break;
            default:
                break;
        }
    }

    /**
     * Reads a fixed-layout capability reply of at least 33 bytes (indices 0 to 32) and reports it
     * as "function_info_bp". A shorter or null payload is dropped without any callback.
     */
    private void analyzeFunctionInfo(byte[] content) {
        if (content != null && content.length >= 33) {
            boolean upAirMeasureFlag, armMeasureFlag, haveAngleSensor,
                    haveRepeatedlyMeasure, haveOffline, haveCuffLooseFlg,
                    haveHSD, haveBodyMovementFlg, haveShowUnitSetting,
                    haveAngleSet, mutableUpload, selfUpdate,
                    haveBackLightSetting, haveClockShowSetting, is24Hour;
            int memoryGroup, maxMemoryCapacity, wayShowUnit;
            String firmwareVersion, hardwareVersion;

            // Byte 0 is a bit set where each bit, from 0x01 to 0x80, is one capability flag.
            upAirMeasureFlag = (content[0] & 0x01) != 0;
            armMeasureFlag = (content[0] & 0x02) != 0;
            haveAngleSensor = (content[0] & 0x04) != 0;
            haveRepeatedlyMeasure = (content[0] & 0x08) != 0;
            haveOffline = (content[0] & 0x10) != 0;
            haveCuffLooseFlg = (content[0] & 0x20) != 0;
            haveHSD = (content[0] & 0x40) != 0;
            haveBodyMovementFlg = (content[0] & 0x80) != 0;

            memoryGroup = content[1] & 0xFF;
            // Capacity is little-endian across two bytes that are not next to each other: low byte
            // at index 2, high byte at index 6. For example 0x2C and 0x01 give 1*256 + 44 = 300.
            maxMemoryCapacity = (content[6] & 0xFF) * 0x100 + (content[2] & 0xFF);

            haveShowUnitSetting = (content[3] & 0x10) != 0;
            // This keeps the masked bit in place, so showUnit is reported as 0 or 32 (0x20), not
            // as 0 or 1.
            wayShowUnit = content[3] & 0x20;
            haveAngleSet = (content[5] & 0x01) != 0;
            mutableUpload = (content[5] & 0x02) != 0;
            selfUpdate = (content[5] & 0x04) != 0;
            haveBackLightSetting = (content[7] & 0x01) != 0;
            haveClockShowSetting = (content[7] & 0x02) != 0;

            // A zero byte means 24-hour display. This matches setTime, which sends 0 for 24-hour
            // and 1 for 12-hour.
            is24Hour = (content[10] & 0xFF) == 0x00;

            String deviceTime;
            // Years are two-digit offsets from 2000. Bytes 11 to 16, for example 24,3,9,14,5,7,
            // become "2024-03-09 14:05:07" below.
            int year = content[11] & 0xFF;
            int month = content[12] & 0xFF;
            int day = content[13] & 0xFF;
            int hour = content[14] & 0xFF;
            int minute = content[15] & 0xFF;
            int second = content[16] & 0xFF;
            deviceTime = "20" + String.format(Locale.US, "%02d", year) + "-" + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " " + String.format(Locale.US, "%02d", hour)
                    + ":" + String.format(Locale.US, "%02d", minute) + ":" + String.format(Locale.US, "%02d", second);
            String deviceSysTime;
            year = content[17] & 0xFF;
            month = content[18] & 0xFF;
            day = content[19] & 0xFF;
            hour = content[20] & 0xFF;
            minute = content[21] & 0xFF;
            second = content[22] & 0xFF;
            // Bytes 23 to 31 hold three version triples. Each byte is printed as a character
            // through %c, not as a number.
            String testVersion = String.format("%c.%c.%c", content[23] & 0xFF, content[24] & 0xFF, content[25] & 0xFF);
            Log.d(TAG, "--analyzeFunctionInfo--testVersion:" + testVersion);
            deviceSysTime = "20" + String.format(Locale.US, "%02d", year) + "-" + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " " + String.format(Locale.US, "%02d", hour)
                    + ":" + String.format(Locale.US, "%02d", minute) + ":" + String.format(Locale.US, "%02d", second);

            firmwareVersion = String.format("%c.%c.%c", content[26] & 0xFF, content[27] & 0xFF, content[28] & 0xFF);
            hardwareVersion = String.format("%c.%c.%c", content[29] & 0xFF, content[30] & 0xFF, content[31] & 0xFF);

            int currentUser = 1;
            // A value of 0x01 at index 32 reports user 2. Any other value reports user 1.
            if ((content[32] & 0xFF) == 0x01)
                currentUser = 2;
            else
                currentUser = 1;


            JSONObject functionJson = new JSONObject();
            try {
                functionJson.put("upAirMeasureFlg", upAirMeasureFlag);
                functionJson.put("armMeasureFlg", armMeasureFlag);
                functionJson.put("haveAngleSensor", haveAngleSensor);
                functionJson.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
                functionJson.put("haveOffline", haveOffline);
                functionJson.put("haveCuffLooseFlg", haveCuffLooseFlg);
                functionJson.put("haveHSD", haveHSD);
                functionJson.put("haveBodyMovementFlg", haveBodyMovementFlg);

                functionJson.put("memoryGroup", memoryGroup);
                functionJson.put("maxMemoryCapacity", maxMemoryCapacity);
                functionJson.put("haveShowUnitSetting", haveShowUnitSetting);
                functionJson.put("showUnit", wayShowUnit);
                functionJson.put("haveAngleSet", haveAngleSet);
                functionJson.put("mutableUpload", mutableUpload);
                functionJson.put("selfUpdate", selfUpdate);
                functionJson.put("haveBackLightSetting", haveBackLightSetting);
                functionJson.put("haveClockShowSetting", haveClockShowSetting);

                functionJson.put("deviceTime", deviceTime);
                functionJson.put("deviceSysTime", deviceSysTime);
                functionJson.put("is24Hour", is24Hour);
                functionJson.put("firmwareVersion", firmwareVersion);
                functionJson.put("hardwareVersion", hardwareVersion);

                functionJson.put("currentUser", currentUser);

                // The callback runs only if every put succeeded. On a JSONException the reply is
                // only logged.
                callback.onReceive(device.getDeviceMac(), "function_info_bp", functionJson.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * The callback is kept for every later result, but device and protocol stay unset until
     * identify is called.
     */
    public Kd5811BtCommand(CommandCallback callback) {
        super();
        this.callback = callback;
    }

    private void analyzeMemoryCount(byte[] data)
    {
        if (data == null || data.length < 3) {
            return;
        }
        // The count is little-endian in bytes 1 and 2, and byte 0 is not read. For example 0x2C,
        // 0x01 gives 300.
        int memoryCount = (data[1] & 0xFF) + (data[2] & 0xFF) * 256;

        JSONObject historyJson = new JSONObject();
        try {
            historyJson.put("memoryCount", memoryCount);
            callback.onReceive(device.getDeviceMac(), "action_get_memory_count", historyJson.toString());

        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void analyzeMemoryData(byte[] data)
    {
        // Byte 0 is echoed in the follow-up request and byte 1 is the more-data flag, so a reply
        // needs both bytes to be handled.
        if (data == null || data.length < 2) {
            return;
        }
        // The bytes after the two header bytes, as cut by bytesCutt, are appended to any earlier
        // blocks, so records that span reply boundaries are joined before parsing.
        memoryBuffer = ByteBufferUtil.BufferMerger(memoryBuffer, ByteBufferUtil.bytesCutt(2, data.length - 1, data));
        // A zero flag ends the transfer. The full buffer is reported once and then cleared, so the
        // next download starts empty.
        if (data[1] == 0x00)
        {
            if (memoryBuffer != null) {
                reportMemoryRecords(memoryBuffer);
                memoryBuffer = null;
            }
        }
        else
        {
            // With a nonzero flag, the next block is requested by sending back byte 0 of this
            // reply as the parameter. Each reply therefore triggers at most one further request.
            sendCommand(new byte[]{getDeviceId(), COMMAND_GET_HISTORY_DATA, (byte)(data[0] & 0xfF)}, new int[]{COMMAND_GET_HISTORY_DATA});
        }
    }

    /**
     * Splits the joined buffer into 8-byte records and reports them all in one
     * "action_get_memory_data" array. The loop indexes memoryBuffer, which is the same array
     * passed in from its only caller.
     */
    private void reportMemoryRecords(byte[] data) {
        String recordTime;
        int systolic, diastolic, heartRate;
        boolean irregular, shake, cuffError, isAdjustTime;

        final int memoryLength = 8;

        int ts, year, month, day, hour, minute, second;
        // Integer division drops any trailing partial record. For example 20 bytes give 2 records
        // and the last 4 bytes are ignored.
        int recordNumber = data.length / memoryLength;
        JSONArray historyJSONArray = new JSONArray();

        for (int i = 0; i < recordNumber; i++) {
            // Record bytes carry extra fields in their high bits: byte 0 bit 7 is irregular, and
            // byte 3 bits 5 and 6 are body movement and cuff loose. That is why each date field is
            // masked down.
            year = memoryBuffer[i * memoryLength] & 0x7f;
            month = memoryBuffer[(i * memoryLength + 1)] & 0xf;
            day = memoryBuffer[(i * memoryLength + 2)] & 0x1f;
            hour = memoryBuffer[(i * memoryLength + 3)] & 0x1f;
            minute = memoryBuffer[(i * memoryLength + 4)] & 0x3f;
            // Seconds are split across two bytes. The high nibble of byte 1 gives bits 0 to 3, and
            // bits 5 and 6 of byte 2, shifted right by one, give bits 4 and 5. For example byte 1
            // = 0x35 (month 5) and byte 2 = 0x4A (day 10) give 3 + 32 = 35 seconds.
            second = ((memoryBuffer[(i * memoryLength + 1)] & 0xf0) >> 4) + ((memoryBuffer[(i * memoryLength + 2)] & 0x60) >> 1);
            recordTime = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", minute) + ":"
                    + String.format(Locale.US, "%02d", second);
            // Both pressures are stored minus 25, so a stored 0x64 (100) becomes 125.
            systolic = 25 + (memoryBuffer[(i * memoryLength + 5)] & 0xFF);
            diastolic = 25 + (memoryBuffer[(i * memoryLength + 6)] & 0xFF);
            heartRate = memoryBuffer[(i * memoryLength + 7)] & 0xFF;
            // The sum of systolic, diastolic and heart rate goes into the record id, together with
            // the MAC and the record time.
            ts = systolic + heartRate + diastolic;
            // Byte 2 bit 7 is reported as "isRightTime".
            isAdjustTime = (memoryBuffer[(i * memoryLength + 2)] & 0x80) != 0;

            shake = (memoryBuffer[(i * memoryLength + 3)] & 0x20) != 0;
            cuffError = (memoryBuffer[(i * memoryLength + 3)] & 0x40) != 0;
            irregular = (memoryBuffer[i * memoryLength] & 0x80) != 0;
            // The id is an MD5 of values from the record and the device, so the same record read
            // twice gets the same dataID.
            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(device.getDeviceMac(), ts + "", ByteBufferUtil.String2TS(recordTime)));

            // One statistics point is recorded for each record, using the record time and the
            // device MAC.
            StatisticalManager.getInstance().statisticalPoint(2, recordTime, "KD-5811BT",
                    device.getDeviceMac());
            JSONObject recordJSON = new JSONObject();
            try {
                recordJSON.put("time", recordTime);
                recordJSON.put("sys", systolic);
                recordJSON.put("dia", diastolic);
                recordJSON.put("heartRate", heartRate);
                recordJSON.put("irregular", irregular);
                recordJSON.put("bodyMovement", shake);
                recordJSON.put("cuffLoose", cuffError);
                recordJSON.put("dataID", dataID);
                recordJSON.put("isRightTime", isAdjustTime);
            } catch (JSONException e) {
                // A failed put is only printed. The partly filled record is still added to the
                // array.
                e.printStackTrace();
            }
            historyJSONArray.put(recordJSON);
        }
        JSONObject memoryDataJson = new JSONObject();
        try {
            memoryDataJson.put("memoryData", historyJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback runs even when no full record was parsed, and then it carries an empty
        // "memoryData" array.
        callback.onReceive(device.getDeviceMac(), "action_get_memory_data", memoryDataJson.toString());
    }

    /**
     * Synchronization time
     *
     * @param is24Hour true=24 hour system, false=12 hour system.
     */
    public void setTime(boolean is24Hour) {
        Log.p(TAG, Log.Level.INFO, "setTime");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());

        int year, month, day, hour, minute, second;
        // The device stores years as an offset from 2000 in one byte. Years before 2000 are sent
        // as 0, so 2024 goes out as 24.
        if (calendar.get(Calendar.YEAR) < 2000)
            year = 0;
        else
            year = calendar.get(Calendar.YEAR) - 2000;

        // Calendar.MONTH counts from zero, so one is added to send months 1 to 12.
        month= calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);

        Log.d(TAG, "setTime year:" + year + ", month:" + month + ", day:" + day + ", hour:" + hour + ", min:" + minute + ", sed:" + second + ", is24Hour:" + is24Hour);

        // The frame is device id, command, year, month, day, hour, minute, second, and then 1 for
        // 12-hour or 0 for 24-hour display.
        sendCommand(new byte[]{getDeviceId(), COMMAND_SET_TIME,
                (byte)year, (byte)month, (byte)day, (byte)hour, (byte)minute, (byte)second, (byte)(!is24Hour ? 1 : 0)}, new int[]{COMMAND_SET_TIME});
    }

    /**
     * Get blood pressure function information.
     */
    public void getFunctionInfo() {
        Log.p(TAG, Log.Level.INFO, "getFunctionInformation");

        // This request has no parameters. The reply is decoded by analyzeFunctionInfo.
        sendCommand(new byte[]{getDeviceId(), COMMAND_GET_FUNCTION_INFORMATION}, new int[]{COMMAND_GET_FUNCTION_INFORMATION});
    }

   public void getMemoryCountWithUserID(int userID)
   {
       Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID", userID);
       // The user id is cast to a single byte, so only its low 8 bits are sent.
       sendCommand(new byte[]{getDeviceId(), COMMAND_GET_HISTORY_COUNT, (byte)userID}, new int[]{COMMAND_GET_HISTORY_COUNT});
   }

    public void getMemoryDataWithUserID(int userID)
    {
        Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID", userID);
        // This starts a new download, so bytes left from an unfinished one are dropped. Following
        // blocks are requested from analyzeMemoryData, and memoryBuffer keeps growing until a
        // reply ends the transfer.
        memoryBuffer = null;
        // Only the first block is requested here. The rest follow one by one from
        // analyzeMemoryData.
        sendCommand(new byte[]{getDeviceId(), COMMAND_GET_HISTORY_DATA, (byte)userID}, new int[]{COMMAND_GET_HISTORY_DATA});
    }

    public void deleteMemoryData(int userID)
    {
        Log.p(TAG, Log.Level.INFO, "deleteHistoryData");
        // The device's reply is reported as "action_delete_memory_data" with an empty payload.
        sendCommand(new byte[]{getDeviceId(), COMMAND_DELETE_HISTORY_DATA, (byte)userID}, new int[]{COMMAND_DELETE_HISTORY_DATA});
    }

    /**
     * Must run before any other command or incoming reply, since sendCommand, parseCommand and the
     * GATT callback all use device and protocol.
     */
    public void identify(BleDevice device) {
        this.device = device;
        this.device.addBleGattCallback(gattCallback);
        // The wrapper is given parseCallback, which ties decoded frames back to parseCommand.
        this.protocol = new ProtocolWrapper(device, 20, parseCallback, false);
        setTimeoutCallback(timeoutCallback);
    }

    @Override
    public byte getDeviceId() {
        // Placed as the first byte of every request frame built in this class.
        return (byte)0xA1;
    }

    /**
     * Device authentication key.
     */
    @Override
    public byte[] getDeviceKey() {
        return new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    }
}
