/*
 * Drives a Bluetooth LE wearable through a command/response protocol. Public methods build short
 * byte frames that begin with the device id byte and a command code, then pass them to
 * sendCommand, writeData or the protocol wrapper. Incoming notifications go through gattCallback
 * into the ProtocolWrapper, which was built with parseCallback, so decoded frames reach
 * handleResponse. handleResponse checks each payload against a minimum length, decodes it, and
 * reports a JSON string to the CommandCallback together with the device address and an action
 * name. Bulk history (daily, step, sleep, heart rate, blood oxygen, activity) arrives in numbered
 * chunks that are queued until the final chunk triggers parsing. identify must run first, because
 * it sets the device, registers the callback, creates the wrapper and starts the challenge
 * exchange.
 */
package com.ellelor.sdk.command.am6;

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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AM6 命令
 */
public class Am6Command extends AuthCommand implements CommonCommand {

    private static final String TAG = "Am6Command";

    /**
     * Set only by identify, and read by every branch of handleResponse that reports to the
     * callback, so identify must run before any response can be reported.
     */
    private BleDevice bleDevice;    //蓝牙设备对象

    /**
     * Receives each decoded result as the device address, an action name such as
     * am6_action_getTime, and a JSON string, or an empty string for replies whose payload is not
     * read.
     */
    private CommandCallback callback;

    /**
     * These fields are filled only by the 0x11 device-info reply: battery from payload byte 0, and
     * the three version strings as dotted triplets built from bytes 7–9, 10–12 and 13–15.
     */
    public int battery;
    public String hardwareVersion;
    public String sdkVersion;
    public String firmwareVersion;

    /**
     * These fields are filled from GATT characteristic reads in gattCallback rather than from
     * protocol frames, and each stays null until its characteristic has been read.
     */
    public String AccessoryName;          //	0x2a31
    public String Manufacturer;		     //	0x2a29	   DIS
    public String ModelName;			 //	0x2a24     DIS
    public String SerialNumber;	         //	0x2a25     DIS
    public String HardwareVersion;       //	0x2a27     DIS
    public String FirmwareVersion;	     //	0x2a26     DIS
    public String BLEFirmwareVersion;		 //	0x2a28     DIS
    public String Protocol;			     //	0x2a30     User Define

    /**
     * Also taken from the 0x11 reply: bindStatus is byte 16 and isCharged is byte 19, both
     * unsigned in the range 0–255.
     */
    public int bindStatus;
    public int isCharged;

    /**
     * Collects the 0x26 activity-data chunks of the entry that is being downloaded. It is copied
     * out and reset to empty when the chunk whose continuation byte is 0 arrives, so the chunks of
     * two entries never mix.
     */
    private byte[] activityBuffer = new byte[0];

    /**
     * Per-type byte streams. Each chunk's payload is appended in arrival order and the matching
     * parse method consumes bytes from the head, so one record may span two chunks.
     */
    private Queue<Byte> dailyBytes;
    private Queue<Byte> stepBytes;
    private Queue<Byte> sleepBytes;
    private Queue<Byte> heartRateBytes;
    private Queue<Byte> bloodOxygenBytes;

    /**
     * activityPackets holds the 7-byte list entries still waiting to be downloaded. Kind-0 records
     * add a header and a data-point block together, so the two lists share an index. Kind-1
     * summaries are added on their own and are paired by position in parseActivityData.
     */
    private Queue<byte[]> activityPackets;
    private List<byte[]> activityHeaders;
    private List<byte[]> activityPoints;
    private List<byte[]> activitySummaries;

    /**
     * Each result array is created on the first chunk of a transfer. The daily, sleep, heart-rate
     * and blood-oxygen arrays are replaced with a fresh one after each delivery.
     */
    private JSONArray dailyData;
    private JSONArray stepData;
    private JSONArray sleepData;
    private JSONArray heartRateData;
    private JSONArray bloodOxygenData;

    private Am6Command() {
        parseCallback = (command, dataBuffer) -> handleResponse(command, dataBuffer);
    }

    /**
     * Both constructors must assign parseCallback because the field is final. This one also
     * creates the queues and lists that the bulk-transfer handlers append to, and it stores the
     * callback that every report goes to.
     */
    public Am6Command(CommandCallback callback) {
        parseCallback = (command, dataBuffer) -> handleResponse(command, dataBuffer);
        this.callback = callback;

        dailyBytes = new LinkedList<>();
        stepBytes = new LinkedList<>();
        sleepBytes = new LinkedList<>();
        heartRateBytes = new LinkedList<>();
        bloodOxygenBytes = new LinkedList<>();

        activityPackets = new LinkedList<>();
        activityHeaders = new ArrayList<>();
        activityPoints = new ArrayList<>();
        activitySummaries = new ArrayList<>();
    }

    /**
     * Registered on the device in identify. Reads fill the descriptive fields, write completions
     * are passed on to the wrapper, and notifications feed raw bytes to the wrapper.
     */
    private final BleGattCallback gattCallback = new BleGattCallback() {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each case is a 16-bit characteristic number, as noted in the field comments,
            // expanded with the standard Bluetooth base UUID. The strings are lower-case, as
            // UUID.toString produces them, so the comparison is exact.
            String charaUUID = characteristic.getUuid().toString();
            byte[] dataBuffer = characteristic.getValue();
            switch (charaUUID) {
                case "00002a31-0000-1000-8000-00805f9b34fb":
                    // Text characteristics are decoded as UTF-8 from the whole characteristic
                    // value.
                    AccessoryName = new String(dataBuffer, StandardCharsets.UTF_8);
                    break;
                case "00002a28-0000-1000-8000-00805f9b34fb":
                    BLEFirmwareVersion = String.format("", dataBuffer[0], dataBuffer[1], dataBuffer[2]);
                    Log.i(TAG, "BLEFirmwareVersion: " + BLEFirmwareVersion);
                    onInfoUpdated("");
                    break;
                case "00002a29-0000-1000-8000-00805f9b34fb":
                    Manufacturer = new String(dataBuffer, StandardCharsets.UTF_8);
                    Log.i(TAG, "Manufacturer: " + Manufacturer);
                    break;
                case "00002a24-0000-1000-8000-00805f9b34fb":
                    ModelName = new String(dataBuffer, StandardCharsets.UTF_8);
                    Log.i(TAG, "ModelName: " + ModelName);
                    onInfoUpdated("");
                    break;
                case "00002a25-0000-1000-8000-00805f9b34fb":
                    SerialNumber = new String(dataBuffer, StandardCharsets.UTF_8);
                    Log.i(TAG, "SerialNumber: " + SerialNumber);
                    onInfoUpdated("");
                    break;
                case "00002a26-0000-1000-8000-00805f9b34fb":
                    FirmwareVersion = String.format("", dataBuffer[0], dataBuffer[1], dataBuffer[2]);
                    Log.i(TAG, "FirmwareVersion: " + FirmwareVersion);
                    onInfoUpdated("");
                    break;
                case "00002a30-0000-1000-8000-00805f9b34fb":
                    Protocol = new String(dataBuffer, StandardCharsets.UTF_8);
                    Log.i(TAG, "Protocol: " + Protocol);
                    onInfoUpdated("");
                    break;
                case "00002a27-0000-1000-8000-00805f9b34fb":
                    HardwareVersion = String.format("", dataBuffer[0], dataBuffer[1], dataBuffer[2]);
                    Log.i(TAG, "HardwareVersion: " + HardwareVersion);
                    onInfoUpdated("");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Depends on protocol, which exists only after identify; a write completion reported
            // before then reaches a null wrapper.
            protocol.packageDataFinish();
        }

        @Override
        public void onCharacteristicChanged(byte[] dataBuffer) {
            // The wrapper was constructed with parseCallback, which is the path by which decoded
            // frames from these bytes reach handleResponse.
            protocol.unPackageData(dataBuffer);
        }
    };

    private void onInfoUpdated(String info) {

    }

    /**
     * Must be called before any other command: every send path goes through protocol and every
     * report reads bleDevice. Calling it again replaces the wrapper and adds gattCallback to the
     * device again.
     */
    public void identify(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
        bleDevice.addBleGattCallback(gattCallback);
        protocol = new ProtocolWrapper(bleDevice, 20, parseCallback, true);

        // Starts authentication. The challenge is sent together with 0xFB, and handleResponse
        // routes the 0xFB reply to deciphering, which answers and ends in 0xFD (onConnected) or
        // 0xFE (disconnect).
        byte[] result = buildChallenge(getDeviceId());
        sendCommand(result, 0xFB);
    }

    /**
     * This byte leads each non-empty frame built in this class, ahead of the command code.
     */
    @Override
    public byte getDeviceId() {
        return (byte) 0xAA;
    }

    @Override
    public byte[] getDeviceKey() {
        return new byte[]{};
    }

    /**
     * Second step of the handshake, reached from the 0xFB reply. The superclass turns the device's
     * data into an answer using the id and key, and 0xFD and 0xFE are passed as the codes of the
     * two possible outcomes.
     */
    public void deciphering(byte[] data) {
        sendCommand(super.deciphering(data, getDeviceId(), getDeviceKey()), 0xFD, 0xFE);
    }

    /**
     * Sends the frame {id, 0xF0}. The reply's payload is not read; it is reported as
     * am6_action_startBind with an empty string.
     */
    public void startBind() {
        byte[] result = new byte[]{
                getDeviceId(),
                (byte) 0xF0
        };
        sendCommand(result);
    }

    /**
     * Builds {id, 0xF6, token...}. The token is copied whole, so its length sets the frame length,
     * for example a 16-byte token gives 18 bytes.
     */
    public void bindUserSuccess(byte[] token) {
        byte[] result = new byte[token.length + 2];
        result[0] = getDeviceId();
        result[1] = (byte) 0xF6;
        System.arraycopy(token, 0, result, 2, token.length);
        sendCommand(result);
    }

    /**
     * Reports the failure to the device. The 0xF7 reply is passed on as am6_action_bindUserFail
     * without reading any payload.
     */
    public void bindUserFail() {
        byte[] result = new byte[]{
                getDeviceId(),
                (byte) 0xF7
        };
        sendCommand(result);
    }

    /**
     * Uses the same layout as bindUserSuccess with code 0xF8. The reply's first byte, masked to
     * 0–255, is reported as the unbind status, and minimumResponseLength requires at least one
     * byte.
     */
    public void unBindUser(byte[] token) {
        byte[] result = new byte[token.length + 2];
        result[0] = getDeviceId();
        result[1] = (byte) 0xF8;
        System.arraycopy(token, 0, result, 2, token.length);
        sendCommand(result);
    }


    /**
     * {@link Am6Command#handleResponse(int, byte[])}
     *
     * @param name   用户名
     * @param sex    性别
     * @param age    年龄
     * @param height 身高
     * @param weight 体重
     */
    public void setUserInfo(
            byte[] name,
            int sex,
            int age,
            int height,
            float weight
    ) {

        // The fixed offsets 18–22 require name to be exactly 16 bytes. The array is then 23 bytes
        // long and index 22 is its last slot. A shorter name makes these writes run past the end
        // of the array.
        byte[] result = new byte[name.length + 7];

        result[0] = getDeviceId();
        result[1] = (byte) 0x12;

        System.arraycopy(name, 0, result, 2, name.length);

        // sex, age and height keep only their low 8 bits, so 256 is sent as 0.
        result[18] = (byte) sex;
        result[19] = (byte) age;
        result[20] = (byte) height;

        // Weight is sent in hundredths as two bytes, high byte first, unlike the little-endian
        // fields elsewhere: 65.5 kg becomes 6550 = 0x1996, sent as 0x19 then 0x96. The cast
        // truncates, and values above 655.35 lose their upper bits.
        int weightInt = (int) (weight * 100);

        result[21] = (byte) ((weightInt & 0xFF00) >> 8);
        result[22] = (byte) ((weightInt & 0x00FF));

        sendCommand(result);

    }


    /**
     * {@link Am6Command#handleResponse(int, byte[])}
     */
    public void getDeviceInfoAndSyncTime(boolean syncTime) {
        byte[] result;
        Calendar calendar = Calendar.getInstance();
        long ts = System.currentTimeMillis();
        calendar.setTimeInMillis(ts);
        long format_ts = ((long) (calendar.get(Calendar.YEAR) - 2000) << 26) +
                ((calendar.get(Calendar.MONTH) + 1) << 22) +
                (calendar.get(Calendar.DATE) << 17) +
                (calendar.get(Calendar.HOUR_OF_DAY) << 12) +
                (calendar.get(Calendar.MINUTE) << 6) +
                (calendar.get(Calendar.SECOND));
        result = new byte[]{};

        sendCommand(result);
    }


    /**
     * {@link Am6Command#handleResponse(int, byte[])}
     *
     * @param titleData   标题
     * @param contentData 内容
     */
    public void notifyMessage(long timestamp, int type, int id, byte[] titleData, byte[] contentData) {
        Log.i("", "title: len: " + titleData.length);
        Log.i("", "content: len: " + contentData.length);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Packs the local time into the 32-bit layout that decodeDateTime reads back: year−2000
        // from bit 26, month from bit 22, day from bit 17, hour from bit 12, minute from bit 6,
        // and second in bits 0–5. Calendar.MONTH counts from zero, hence the +1. Bit 31 is the
        // sign bit, so an int holds years 2000 through 2031 in this layout.
        int formatTimestamp = ((calendar.get(Calendar.YEAR) - 2000) << 26) +
                ((calendar.get(Calendar.MONTH) + 1) << 22) +
                (calendar.get(Calendar.DATE) << 17) +
                (calendar.get(Calendar.HOUR_OF_DAY) << 12) +
                (calendar.get(Calendar.MINUTE) << 6) +
                (calendar.get(Calendar.SECOND));

        // The frame is a fixed 654 bytes. Titles have 128 bytes, from 14 to 141, and content has
        // 512 bytes, from 142 to the end. New arrays are zero-filled, so shorter text is padded
        // with zeros, and content longer than 512 bytes throws ArrayIndexOutOfBoundsException.
        byte[] result = new byte[654];
        result[0] = getDeviceId();
        result[1] = (byte) 0x18;
        // The timestamp and the id are written low byte first, so id 0x1234 becomes 0x34 then
        // 0x12. Only the low 16 bits of id are sent.
        result[2] = (byte) (formatTimestamp & 0xFF);
        result[3] = (byte) ((formatTimestamp >> 8) & 0xFF);
        result[4] = (byte) ((formatTimestamp >> 16) & 0xFF);
        result[5] = (byte) ((formatTimestamp >> 24) & 0xFF);

        result[6] = 0x01;

        result[7] = (byte) type;
        result[8] = (byte) (id & 0xFF);
        result[9] = (byte) ((id >> 8) & 0xFF);
        result[10] = (byte) 0x80;
        result[11] = (byte) 0x00;
        result[12] = (byte) 0x00;
        result[13] = (byte) 0x02;
        // 标题从第 14 字节开始，内容从第 142 字节开始
        for (int i = 0; i < titleData.length; i++) {
            result[14 + i] = titleData[i];
        }
        for (int i = 0; i < contentData.length; i++) {
            result[142 + i] = contentData[i];
        }
        sendCommand(result);
    }


    /**
     * {@link Am6Command#handleResponse(int, byte[])}
     */
    public void findDevice(int type) {
        // type is sent as a single byte. The reply's first byte is reported as
        // am6_findDevice_status without masking, so 0xFF appears as -1.
        byte[] result = new byte[]{
                getDeviceId(),
                0x19,
                (byte) type
        };
        sendCommand(result);
    }


    /**
     * {@link Am6Command#handleResponse(int, byte[])}
     */
    public void rebootDevice() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x1b
        };
        // Sent with writeData instead of sendCommand. The 0x1b reply is only logged and no
        // callback fires.
        writeData(result);
    }


    /**
     * {@link Am6Command#handleResponse(int, byte[])}
     */
    public void setPlatform(int platformType) {
        byte[] result = new byte[]{
                getDeviceId(),
                0x15,
                (byte) platformType
        };
        // Only the low 8 bits of platformType are sent. The 0x15 reply is reported with an empty
        // string, since its payload is not read.
        sendCommand(result);
    }

    public void appExitBackground() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x1d
        };
        // The 0x1d reply carries nothing that is read; it is reported with an empty string.
        sendCommand(result);
    }

    public void getTime() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x1e
        };
        // The 0x1e reply needs 6 bytes: a packed time, low byte first, in bytes 1–4, and a format
        // flag in bit 0 of byte 5. Byte 0 is not read.
        sendCommand(result);
    }

    public void getDailyData() {
        // Starts the chunked transfer at sequence 1, and handleResponse requests each later chunk
        // itself. Neither dailyBytes nor dailyData is reset here.
        sendDailyDataRequest(1);
    }

    public void getStepData() {
        // Clears the queue and the result first, unlike the daily, heart-rate and blood-oxygen
        // requests, so bytes left over from an earlier step transfer are not parsed again.
        stepBytes.clear();
        stepData = null;
        sendStepDataRequest(1);
    }

    public void getSleepData() {
        // Resets the sleep queue and result before the first request for the same reason as
        // getStepData. This matters because sleep records have a variable length and are read
        // until the queue is empty.
        sleepBytes.clear();
        sleepData = null;
        sendSleepDataRequest(1);
    }

    public void getHeartRateData() {
        sendHeartRateRequest(1);
    }

    public void getBloodOxygenData() {
        sendBloodOxygenRequest(1);
    }

    public void getActivityData() {
        // Starts a two-stage download. First the 0x25 pages list the available entries at 7 bytes
        // each, then each entry is fetched with 0x26, one after another, until activityPackets is
        // empty.
        sendActivityListRequest(1);
    }

    public void readySyncData() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x27
        };
        // The reply's byte 0 is reported as a signed value, since it is not masked with 0xFF.
        sendCommand(result);
    }

    public void deleteData(int type) {
        // type is sent as two bytes, high byte first, so 0x0102 becomes 0x01 then 0x02, and bits
        // above 16 are dropped.
        byte[] result = new byte[]{
                getDeviceId(),
                0x2e,
                (byte) (type >> 8),
                (byte) type
        };
        sendCommand(result);
    }

    public void setTargetRemind(boolean enable, int calorie, int step) {
        int flag = enable ? 3 : 0;
        sendCommand(new byte[]{});
    }

    public void getTargetRemind() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x53
        };
        // Hands the frame straight to the wrapper instead of calling sendCommand. Its 0x53 reply
        // needs 11 bytes before handleResponse decodes it.
        protocol.packageData(result);
    }

    public void setSedentaryRemind(int enable, int startTime, int endTime) {
        int start = ((startTime / 60) << 12) + ((startTime % 60) << 6);
        int end = ((endTime / 60) << 12) + ((endTime % 60) << 6);
        sendCommand(new byte[]{});
    }

    public void getSedentaryRemind() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x55
        };
        // Also written straight to the wrapper. The 0x55 reply must hold 13 bytes, because the end
        // time occupies bytes 9–12.
        protocol.packageData(result);
    }

    public void setRaiseToLight(int enable, int startTime, int endTime) {
        int start = ((startTime / 60) << 12) + ((startTime % 60) << 6);
        int end = ((endTime / 60) << 12) + ((endTime % 60) << 6);
        sendCommand(new byte[]{});
    }

    public void getRaiseToLight() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x57
        };
        // Sent the same way as getSedentaryRemind. The 0x57 reply uses the same 13-byte layout.
        protocol.packageData(result);
    }

    public void setDoNotDisturbMode(int enable, int startTime, int endTime) {
        int start = ((startTime / 60) << 12) + ((startTime % 60) << 6);
        int end = ((endTime / 60) << 12) + ((endTime % 60) << 6);
        sendCommand(new byte[]{});
    }

    public void getDoNotDisturbMode() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x59
        };
        // Unlike the neighbouring getters this goes through sendCommand; its 0x59 reply is decoded
        // exactly like 0x57.
        sendCommand(result);
    }

    public void setWearHand(int hand) {
        byte[] result = new byte[]{
                getDeviceId(),
                0x5a,
                (byte) hand
        };
        // hand is cut to one byte. The 0x5a reply's byte 0 is reported as a signed value.
        sendCommand(result);
    }

    public void getWearHand() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x5b
        };
        // The 0x5b reply needs 2 bytes: byte 0 is the result and byte 1 the hand, both reported as
        // signed values.
        sendCommand(result);
    }

    public void setAlarmClockList(AlarmClockInfo... infos) {
        // The frame is a 4-byte head {id, 0x63, 0x01, count} followed by 6 bytes per alarm, so
        // three alarms need 22 bytes. A null array or no arguments sends count 0 with no slots.
        int count = infos != null ? infos.length : 0;
        byte[] result = new byte[count * 6 + 4];
        result[0] = getDeviceId();
        result[1] = 0x63;
        result[2] = 0x01;
        result[3] = (byte) count;
        for (int i = 0; i < count; i++) {
            AlarmClockInfo info = infos[i];
            // 最高位为开关，低 7 位为星期
            int flag = info.isOpen ? 0x80 : 0;
            // Bit j holds week[j] and bit 7 holds isOpen. For example, an open alarm with week[0]
            // and week[6] set gives 0x80 + 0x01 + 0x40 = 0xC1.
            for (int j = info.week.length - 1; j >= 0; j--) {
                flag += (info.week[j] ? 1 : 0) << j;
            }
            int ts = info.ts;
            // ts is minutes after midnight, packed as hour<<12 plus minute<<6. For example, 450
            // (07:30) gives 28672 + 1920 = 30592 = 0x7780, sent low byte first as 0x80, 0x77,
            // 0x00, 0x00.
            int time = ((ts / 60) << 12) + ((ts % 60) << 6);
            int offset = i * 6;
            // Each 6-byte slot starts at 4 + 6i with a zero byte, followed by the flag and then
            // the four time bytes.
            result[offset + 4] = 0;
            result[offset + 5] = (byte) flag;
            result[offset + 6] = (byte) (time & 0xFF);
            result[offset + 7] = (byte) ((time >> 8) & 0xFF);
            result[offset + 8] = (byte) ((time >> 16) & 0xFF);
            result[offset + 9] = (byte) ((time >> 24) & 0xFF);
        }
        sendCommand(result);
    }

    public void getAlarmClockList() {
        byte[] result = new byte[]{
                getDeviceId(),
                0x64
        };
        // In the 0x64 reply, handleResponse reads the alarm count from byte 2 and the entries from
        // byte 4 onward.
        sendCommand(result);
    }

    private void sendFindPhone() {
        // Sent from the 0x1a handler as the answer to the device's find-phone request, before the
        // status is reported to the callback.
        writeData(new byte[]{getDeviceId(), 0x1a, 0x01});
    }

    private void handleTimeoutTick() {
        // Sent from the 0x1c handler before am6_action_rejectCall is reported.
        writeData(new byte[]{getDeviceId(), 0x1c, 0x00});
    }

    private void sendDailyDataRequest(int sequence) {
        // Each request helper casts the sequence to one byte, so sequence 256 goes out as 0.
        writeData(new byte[]{getDeviceId(), 0x20, (byte) sequence});
    }

    private void sendStepDataRequest(int sequence) {
        writeData(new byte[]{getDeviceId(), 0x21, (byte) sequence});
    }

    private void sendSleepDataRequest(int sequence) {
        writeData(new byte[]{getDeviceId(), 0x22, (byte) sequence});
    }

    private void sendHeartRateRequest(int sequence) {
        writeData(new byte[]{getDeviceId(), 0x23, (byte) sequence});
    }

    private void sendBloodOxygenRequest(int sequence) {
        writeData(new byte[]{getDeviceId(), 0x24, (byte) sequence});
    }

    private void sendActivityListRequest(int sequence) {
        writeData(new byte[]{getDeviceId(), 0x25, (byte) sequence});
    }

    private void sendActivityDataRequest(byte[] header, int sequence) {
        // Echoes the 7-byte list entry back as the key of the request, followed by the chunk
        // sequence. header must hold at least 7 bytes, which is why callers check that
        // activityPackets is not empty before polling.
        writeData(new byte[]{getDeviceId(), 0x26, header[0], header[1], header[2], header[3], header[4], header[5],
                header[6], (byte) sequence});
    }


    /**
     * Returns a zero-length array instead of null when nothing is queued.
     */
    private byte[] pollPacket(Queue<byte[]> activityPackets) {
        if (!activityPackets.isEmpty()) {
            return activityPackets.poll();
        }
        return new byte[0];
    }


    /**
     * Takes one byte from the head and returns it as 0–255. An empty queue gives 0, so truncated
     * data yields zero-valued fields instead of an exception. Java evaluates + operands from left
     * to right, so multi-byte reads written as one expression come out little-endian.
     */
    private int readUnsignedByte(Queue<Byte> bytes) {
        if (!bytes.isEmpty()) {
            byte data = bytes.element();
            bytes.remove();
            return data & 0xFF;
        } else {
            return 0;
        }
    }


    /**
     * Builds a new array sized for both inputs and leaves both inputs unchanged. A null argument
     * throws NullPointerException.
     */
    public byte[] mergeByteArray(byte[] arr1, byte[] arr2) {
        int arr1Length = arr1.length;
        int arr2Length = arr2.length;
        byte[] result = new byte[arr1Length + arr2Length];
        System.arraycopy(arr1, 0, result, 0, arr1Length);
        System.arraycopy(arr2, 0, result, arr1Length, arr2Length);
        return result;
    }

    /**
     * Reverses the packing used in notifyMessage: 1623908809 gives year 24+2000, month 3, day 5,
     * hour 14, minute 7 and second 9, which become "2024-03-05 14:07:09". Fields below 10 get a
     * leading zero.
     */
    private String decodeDateTime(int ts) {
        int year = (ts >> 26) + 2000;
        int month = (ts >> 22) & 0x0F;
        String str_month = (month > 9 ? "" : "0") + month;
        int day = (ts >> 17) & 0x1F;
        String str_day = (day > 9 ? "" : "0") + day;
        int hour = (ts >> 12) & 0x1F;
        String str_hour = (hour > 9 ? "" : "0") + hour;
        int minute = (ts >> 6) & 0x3F;
        String str_minute = (minute > 9 ? "" : "0") + minute;
        int second = ts & 0x3F;
        String str_second = (second > 9 ? "" : "0") + second;
        return year + "-" + str_month + "-" + str_day + " " + str_hour + ":" + str_minute + ":" + str_second;
    }


    /**
     * Assigned in both constructors and passed to the ProtocolWrapper in identify. It forwards
     * each frame it receives to handleResponse.
     */
    private final CommandParseCallback parseCallback;

    /**
     * Returns the smallest payload each handler can index. The value is one past the highest fixed
     * index read: 0x11 reads byte 19 and needs 20, and 0x55/0x57/0x59 read byte 12 and need 13.
     * The chunked codes need 3 because their data starts after a three-byte head. Codes not listed
     * return 0 and skip the check.
     */
    private static int minimumResponseLength(int command) {
        switch (command) {
            case 0xF8:
            case 0x12:
            case 0x18:
            case 0x19:
            case 0x1a:
            case 0x27:
            case 0x2e:
            case 0x52:
            case 0x54:
            case 0x56:
            case 0x58:
            case 0x5a:
            case 0x63:
                return 1;
            case 0x5b:
                return 2;
            case 0x20:
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x64:
                return 3;
            case 0x1e:
                return 6;
            case 0x26:
                return 10;
            case 0x53:
                return 11;
            case 0x55:
            case 0x57:
            case 0x59:
                return 13;
            case 0x11:
                return 20;
            default:
                return 0;
        }
    }

    /**
     * 处理响应数据
     *
     * @param command    命令码
     * @param dataBuffer 响应数据
     */
    private void handleResponse(int command, byte[] dataBuffer) {
        // completeCommand runs before the length check, so a frame that is then rejected as too
        // short has still been passed to it.
        completeCommand(command);
        int minLength = minimumResponseLength(command);
        // A null or short buffer is refused only for codes with a nonzero minimum. For every other
        // code, the branch below decides what it reads.
        if (minLength > 0 && (dataBuffer == null || dataBuffer.length < minLength)) {
            Log.i(TAG, "Am6 response too short, command: " + command);
            return;
        }
        JSONObject result;
        switch (command) {
            case 0xF0:
                Log.i(TAG, "Am6 bind token");
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_startBind", "");
                break;
            case 0xF6:
                Log.i(TAG, "Am6 bind user success");
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_bindUserSuccess", "");
                break;
            case 0xF7:
                Log.i(TAG, "Am6 bind user fail");
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_bindUserFail", "");
                break;
            case 0xF8:
                Log.i(TAG, "Am6 unbind user");
                int status = dataBuffer[0] & 0xFF;
                result = new JSONObject();
                try {
                    result.put("am6_unbindUser_status", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_unbindUser", result.toString());
                break;
            case 0xFD:
                Log.i(TAG, "Am6 auth success");
                // Successful authentication is what marks the device connected. A failure at 0xFE
                // ends the link instead.
                bleDevice.onConnected();
                break;
            case 0xFE:
                Log.i(TAG, "Am6 auth fail");
                bleDevice.disconnect();
                break;
            case 0xFB:
                // This is the device's answer to the challenge sent by identify, and deciphering
                // sends the next step of the handshake.
                deciphering(dataBuffer);
                break;
            case 0x12:
                Log.i(TAG, "Am6 set user info");
                // The result byte is reported without masking, so a value such as 0xFF appears as
                // -1.
                byte set_user_result = dataBuffer[0];
                result = new JSONObject();
                try {
                    result.put("am6_setUser_result", set_user_result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setUser", result.toString());
                break;
            case 0x15:
                Log.i(TAG, "Am6 set phone platform success");
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setPhonePlatform", "");
                break;
            case 0x18:
                Log.i(TAG, "Am6 notify message");
                byte isNotifyMessageSuccess = dataBuffer[0];
                result = new JSONObject();
                try {
                    result.put("am6_notifyMessage_result", isNotifyMessageSuccess);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_notifyMessage", result.toString());
                break;
            case 0x14:
                Log.i(TAG, "Am6 ble config update");
                break;
            case 0x19:
                Log.i(TAG, "Am6 find device");
                byte device_status = dataBuffer[0];
                result = new JSONObject();
                try {
                    result.put("am6_findDevice_status", device_status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_findDevice", result.toString());
                break;
            case 0x1a:
                Log.i(TAG, "Am6 find phone");
                // The find-phone request is acknowledged to the device before its status is
                // reported to the callback.
                sendFindPhone();
                int phone_status = dataBuffer[0] & 0xFF;
                result = new JSONObject();
                try {
                    result.put("am6_findPhone_status", phone_status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_findPhone", result.toString());
                break;
            case 0x1b:
                Log.i(TAG, "Am6 reboot device");
                break;
            case 0x1c:
                Log.i(TAG, "Am6 reject call");
                handleTimeoutTick();
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_rejectCall", "");
                break;
            case 0x1d:
                Log.i(TAG, "Am6 app exit background");
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_appExitBackground", "");
                break;
            case 0x11:
                Log.i(TAG, "Am6 set user info");
                // For example, bytes 7–9 of 1, 4 and 12 give "1.4.12". Bytes 1–6, 17 and 18 are
                // not read.
                battery = dataBuffer[0] & 0xFF;
                hardwareVersion = (dataBuffer[7] & 0xFF) + "." + (dataBuffer[8] & 0xFF) + "." + (dataBuffer[9] & 0xFF);
                sdkVersion = (dataBuffer[10] & 0xFF) + "." + (dataBuffer[11] & 0xFF) + "." + (dataBuffer[12] & 0xFF);
                firmwareVersion = (dataBuffer[13] & 0xFF) + "." + (dataBuffer[14] & 0xFF) + "." + (dataBuffer[15] & 0xFF);
                bindStatus = dataBuffer[16] & 0xFF;
                int is_charged = dataBuffer[19] & 0xFF;
                isCharged = is_charged;
                result = new JSONObject();
                try {
                    result.put("am6_getDeviceInfo_battery", battery);
                    result.put("am6_getDeviceInfo_hardware_version", hardwareVersion);
                    result.put("am6_getDeviceInfo_sdk_version", sdkVersion);
                    result.put("am6_getDeviceInfo_firmware_version", firmwareVersion);
                    result.put("am6_getDeviceInfo_bind_status", bindStatus);
                    result.put("am6_getDeviceInfo_charge", is_charged);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getDeviceInfoAndSetTime", result.toString());
                break;
            case 0x1e:
                Log.i(TAG, "Am6 get time");
                result = new JSONObject();
                // Bytes 1–4 form the packed time, low byte first. It is then decoded into a date
                // string.
                int timestamp = (dataBuffer[1] & 0xFF) + ((dataBuffer[2] & 0xFF) << 8) + ((dataBuffer[3] & 0xFF) << 16) + ((dataBuffer[4] & 0xFF) << 24);
                String time = decodeDateTime(timestamp);
                int time_format = dataBuffer[5] & 0x01;
                try {
                    result.put("am6_getTime_time_format", time_format);
                    result.put("am6_getTime_time", time);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getTime", result.toString());
                break;
            case 0x20:
                Log.i(TAG, "Am6 get daily data");
                // Byte 0 is the continuation flag and byte 1 the chunk's sequence; byte 2 is
                // skipped. While the flag is exactly 1, only the payload is queued and the next
                // sequence is requested, so chunk 3 with flag 1 asks for chunk 4. Any other flag
                // value parses and delivers everything queued.
                if (dailyData == null) {
                    dailyData = new JSONArray();
                }
                int daily_is_last_record = dataBuffer[0] & 0xFF;
                int daily_sequence_number = dataBuffer[1] & 0xFF;
                byte[] daily_data = ByteBufferUtil.bufferCut(dataBuffer, 3, dataBuffer.length - 3);
                for (byte daily_data_item : daily_data) {
                    dailyBytes.offer(daily_data_item);
                }
                if (daily_is_last_record == 1) {
                    // A sequence of 255 + 1 goes out as 0 after the one-byte cast.
                    sendDailyDataRequest(daily_sequence_number + 1);
                } else {
                    parseDailyData(dailyData);
                    callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getDailyData", dailyData.toString());
                    // A fresh array is ready for the next transfer, so records from one download
                    // are not delivered again.
                    dailyData = new JSONArray();
                }
                break;
            case 0x21:
                Log.i(TAG, "Am6 get step data");
                if (stepData == null) {
                    stepData = new JSONArray();
                }
                // Uses the same chunk protocol as daily data. stepData is not replaced after
                // delivery; getStepData resets it before each transfer instead.
                int step_is_last_record = dataBuffer[0] & 0xFF;
                int step_sequence_number = dataBuffer[1] & 0xFF;
                byte[] step_data = ByteBufferUtil.bufferCut(dataBuffer, 3, dataBuffer.length - 3);
                for (byte step_data_item : step_data) {
                    stepBytes.offer(step_data_item);
                }
                if (step_is_last_record == 1) {
                    sendStepDataRequest(step_sequence_number + 1);
                } else {
                    parseStepData(stepData);
                    callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getStepData", stepData.toString());
                }
                break;
            case 0x22:
                Log.i(TAG, "Am6 get sleep data");
                if (sleepData == null) {
                    sleepData = new JSONArray();
                }
                // Same chunk protocol. Parsing waits for the last chunk, because a sleep record's
                // length is known only from its own count field.
                int sleep_is_last_record = dataBuffer[0] & 0xFF;
                int sleep_sequence_number = dataBuffer[1] & 0xFF;
                byte[] sleep_data = ByteBufferUtil.bufferCut(dataBuffer, 3, dataBuffer.length - 3);
                for (byte sleep_data_item : sleep_data) {
                    sleepBytes.offer(sleep_data_item);
                }
                if (sleep_is_last_record == 1) {
                    sendSleepDataRequest(sleep_sequence_number + 1);
                } else {
                    parseSleepData(sleepData);
                    callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getSleepData", sleepData.toString());
                    sleepData = new JSONArray();
                }
                break;
            case 0x23:
                Log.i(TAG, "Am6 get heart rate data");
                if (heartRateData == null) {
                    heartRateData = new JSONArray();
                }
                // Same chunk protocol. parseHeartRateData consumes only whole 292-byte records, so
                // a partial tail stays in heartRateBytes.
                int heart_rate_is_last_record = dataBuffer[0] & 0xFF;
                int heart_rate_sequence_number = dataBuffer[1] & 0xFF;
                byte[] heart_rate_data = ByteBufferUtil.bufferCut(dataBuffer, 3, dataBuffer.length - 3);
                for (byte heart_rate_data_item : heart_rate_data) {
                    heartRateBytes.offer(heart_rate_data_item);
                }
                if (heart_rate_is_last_record == 1) {
                    sendHeartRateRequest(heart_rate_sequence_number + 1);
                } else {
                    parseHeartRateData(heartRateData);
                    callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getHeartRateData", heartRateData.toString());
                    heartRateData = new JSONArray();
                }
                break;
            case 0x24:
                Log.i(TAG, "Am6 get blood oxygen data");
                if (bloodOxygenData == null) {
                    bloodOxygenData = new JSONArray();
                }
                // Same chunk protocol. The blood-oxygen record count is read once from the head of
                // the queue, so chunks must be queued in order.
                int blood_oxygen_is_last_record = dataBuffer[0] & 0xFF;
                int blood_oxygen_sequence_number = dataBuffer[1] & 0xFF;
                byte[] blood_oxygen_data = ByteBufferUtil.bufferCut(dataBuffer, 3, dataBuffer.length - 3);
                for (byte blood_oxygen_data_item : blood_oxygen_data) {
                    bloodOxygenBytes.offer(blood_oxygen_data_item);
                }
                if (blood_oxygen_is_last_record == 1) {
                    sendBloodOxygenRequest(blood_oxygen_sequence_number + 1);
                } else {
                    parseBloodOxygenData(bloodOxygenData);
                    callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getBloodOxygenData", bloodOxygenData.toString());
                    bloodOxygenData = new JSONArray();
                }
                break;
            case 0x25:
                Log.i(TAG, "Am6 get activity list");
                int activity_list_is_last_record = dataBuffer[0] & 0xFF;
                int activity_list_sequence_number = dataBuffer[1] & 0xFF;
                // The data after the three-byte head is cut into 7-byte entries. Trailing bytes
                // that do not fill an entry are dropped, so a 23-byte payload yields 3 entries.
                byte[] activity_list = ByteBufferUtil.bufferCut(dataBuffer, 3, dataBuffer.length - 3);
                int activity_list_item_number = activity_list.length / 7;
                for (int i = 0; i < activity_list_item_number; i++) {
                    byte[] activity_data =
                            new byte[]
                                    {
                                            activity_list[7 * i],
                                            activity_list[7 * i + 1],
                                            activity_list[7 * i + 2],
                                            activity_list[7 * i + 3],
                                            activity_list[7 * i + 4],
                                            activity_list[7 * i + 5],
                                            activity_list[7 * i + 6],
                                    };
                    activityPackets.offer(activity_data);
                }
                // Here the list is complete when byte 0 is 0, and any nonzero value asks for the
                // next page. The daily-style transfers are the reverse: they continue only on
                // exactly 1.
                if (activity_list_is_last_record == 0) {
                    //所有指令读到了
                    if (activityPackets.size() == 0) {
                        //没有运动数据
                        callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getActivityData", new JSONArray().toString());
                    } else {
                        // Starts the per-entry download with the first queued entry at sequence 1.
                        // Each later entry is started from the 0x26 handler.
                        sendActivityDataRequest(pollPacket(activityPackets), 1);
                    }
                } else {
                    sendActivityListRequest(activity_list_sequence_number + 1);
                }
                break;
            case 0x26:
                Log.i(TAG, "Am6 get activity data");
                JSONArray activityResult = new JSONArray();
                // Bytes 0–6 echo the entry being downloaded, byte 7 is the continuation flag and
                // byte 8 the sequence. Data starts at byte 10, so byte 9 is skipped.
                byte[] header = new byte[]{
                        dataBuffer[0],
                        dataBuffer[1],
                        dataBuffer[2],
                        dataBuffer[3],
                        dataBuffer[4],
                        dataBuffer[5],
                        dataBuffer[6],
                };
                int get_activity_data_is_last_record = dataBuffer[7] & 0xFF;
                int get_activity_data_sequence_number = dataBuffer[8] & 0xFF;
                byte[] get_activity_data_data = ByteBufferUtil.bufferCut(dataBuffer, 10, dataBuffer.length - 10);
                // Chunks are appended until the flag reads 0. Any nonzero flag requests the next
                // sequence of the same entry instead.
                activityBuffer = mergeByteArray(activityBuffer, get_activity_data_data);
                if (get_activity_data_is_last_record == 0) {
                    byte[] activity = new byte[activityBuffer.length];
                    System.arraycopy(activityBuffer, 0, activity, 0, activityBuffer.length);
                    // The low two bits of header byte 6 decide where the finished record goes: 0
                    // stores the header and data points, 1 stores a summary, and 2 or 3 drop it.
                    // For example, 0x0D gives kind 1, while bits 2–6 give sport type 3, which
                    // parseActivityData checks.
                    int type = header[6] & (0x03);
                    if (type == 0) {
                        activityHeaders.add(header);
                        activityPoints.add(activity);
                    } else if (type == 1) {
                        activitySummaries.add(activity);
                    }
                    activityBuffer = new byte[0];
                    // When no entries remain, every stored record is parsed and delivered in one
                    // report. The lists are then cleared for the next download.
                    if (activityPackets.size() == 0) {
                        //解析数据
                        parseActivityData(activityResult);
                        callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getActivityData", activityResult.toString());
                        activityHeaders.clear();
                        activityPoints.clear();
                        activitySummaries.clear();
                    } else {
                        sendActivityDataRequest(pollPacket(activityPackets), 1);
                    }
                } else {
                    // Requests the next chunk of the same entry, keyed by the echoed header.
                    sendActivityDataRequest(header, get_activity_data_sequence_number + 1);
                }
                break;
            case 0x27:
                Log.i(TAG, "Am6 ready sync data");
                int ready_sync_data_status = dataBuffer[0];
                result = new JSONObject();
                try {
                    result.put("am6_readySyncData_status", ready_sync_data_status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_readySyncData", result.toString());
                break;
            case 0x2e:
                Log.i(TAG, "Am6 delete data");
                int delete_back = dataBuffer[0];
                result = new JSONObject();
                try {
                    result.put("am6_deleteData_result", delete_back);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_deleteData", result.toString());
                break;
            case 0x2f:
                Log.i(TAG, "Am6 request sync data");
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_requestSyncData", "");
                break;
            case 0x52:
                Log.i(TAG, "Am6 set target reminder");
                int set_target_reminder_result = dataBuffer[0];
                result = new JSONObject();
                try {
                    result.put("am6_setTargetReminder_result", set_target_reminder_result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setTargetReminder", result.toString());
                break;
            case 0x53:
                Log.i(TAG, "Am6 get target reminder");
                int get_target_reminder_result = dataBuffer[0] & 0xFF;
                int get_target_reminder_flag = dataBuffer[1] & 0xFF;
                // The reminder counts as enabled only when the flag byte is exactly 3. Calorie is
                // bytes 3–6 and step is bytes 7–10, both little-endian, and byte 2 is not read.
                int get_target_reminder_enable = (get_target_reminder_flag == 3) ? 1 : 0;
                int get_target_reminder_calorie = (dataBuffer[3] & 0xFF) + ((dataBuffer[4] & 0xFF) << 8) + ((dataBuffer[5] & 0xFF) << 16) + ((dataBuffer[6] & 0xFF) << 24);
                int get_target_reminder_step = (dataBuffer[7] & 0xFF) + ((dataBuffer[8] & 0xFF) << 8) + ((dataBuffer[9] & 0xFF) << 16) + ((dataBuffer[10] & 0xFF) << 24);
                result = new JSONObject();
                try {
                    result.put("am6_getTargetReminder_result", get_target_reminder_result);
                    result.put("am6_getTargetReminder_enable", get_target_reminder_enable != 0);
                    result.put("am6_getTargetReminder_calorie", get_target_reminder_calorie);
                    result.put("am6_getTargetReminder_step", get_target_reminder_step);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getTargetReminder", result.toString());
                break;
            case 0x54:
                Log.i(TAG, "Am6 set sedentary reminder");
                int set_sedentary_reminder_result = dataBuffer[0] & 0xFF;
                result = new JSONObject();
                try {
                    result.put("am6_setSedentaryReminder_result", set_sedentary_reminder_result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setSedentaryReminder", result.toString());
                break;
            case 0x55:
                Log.i(TAG, "Am6 get sedentary reminder");
                int get_sedentary_reminder_result = dataBuffer[0] & 0xFF;
                int get_sedentary_reminder_enable = dataBuffer[1] & 0xFF;
                // The start and end words are little-endian at bytes 5–8 and 9–12 and hold
                // hour<<12 plus minute<<6. They are turned back into minutes after midnight, so
                // 0x7780 gives hour 7, minute 30, and 450. Bytes 2–4 are not read.
                int get_sedentary_reminder_start_time = (dataBuffer[5] & 0xFF) + ((dataBuffer[6] & 0xFF) << 8) + ((dataBuffer[7] & 0xFF) << 16) + ((dataBuffer[8] & 0xFF) << 24);
                int get_sedentary_reminder_start_time_hour = (get_sedentary_reminder_start_time >> 12) & 0x1F;
                int get_sedentary_reminder_start_time_minute = (get_sedentary_reminder_start_time >> 6) & 0x3F;
                int get_sedentary_reminder_start_time_format = get_sedentary_reminder_start_time_hour * 60 + get_sedentary_reminder_start_time_minute;
                int get_sedentary_reminder_end_time = (dataBuffer[9] & 0xFF) + ((dataBuffer[10] & 0xFF) << 8) + ((dataBuffer[11] & 0xFF) << 16) + ((dataBuffer[12] & 0xFF) << 24);
                int get_sedentary_reminder_end_time_hour = (get_sedentary_reminder_end_time >> 12) & 0x1F;
                int get_sedentary_reminder_end_time_minute = (get_sedentary_reminder_end_time >> 6) & 0x3F;
                int get_sedentary_reminder_end_time_format = get_sedentary_reminder_end_time_hour * 60 + get_sedentary_reminder_end_time_minute;
                result = new JSONObject();
                try {
                    result.put("am6_getSedentaryReminder_result", get_sedentary_reminder_result);
                    result.put("am6_getSedentaryReminder_enable", get_sedentary_reminder_enable);
                    result.put("am6_getSedentaryReminder_startTime", get_sedentary_reminder_start_time_format);
                    result.put("am6_getSedentaryReminder_endTime", get_sedentary_reminder_end_time_format);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getSedentaryReminder", result.toString());
                break;
            case 0x56:
                Log.i(TAG, "Am6 set raise to light");
                int set_raise_to_light_result = dataBuffer[0];
                result = new JSONObject();
                try {
                    result.put("am6_setRaiseToLight_result", set_raise_to_light_result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setRaiseToLight", result.toString());
                break;
            case 0x57:
                Log.i(TAG, "Am6 get raise to light");
                byte get_raise_to_light_result = dataBuffer[0];
                // Same layout as the sedentary reply, but the result and enable bytes are reported
                // signed.
                byte get_raise_to_light_enable = dataBuffer[1];
                int get_raise_to_light_start_time = (dataBuffer[5] & 0xFF) + ((dataBuffer[6] & 0xFF) << 8) + ((dataBuffer[7] & 0xFF) << 16) + ((dataBuffer[8] & 0xFF) << 24);
                int get_raise_to_light_start_time_hour = (get_raise_to_light_start_time >> 12) & 0x1F;
                int get_raise_to_light_start_time_minute = (get_raise_to_light_start_time >> 6) & 0x3F;
                int get_raise_to_light_start_time_format = get_raise_to_light_start_time_hour * 60 + get_raise_to_light_start_time_minute;
                int get_raise_to_light_end_time = (dataBuffer[9] & 0xFF) + ((dataBuffer[10] & 0xFF) << 8) + ((dataBuffer[11] & 0xFF) << 16) + ((dataBuffer[12] & 0xFF) << 24);
                int get_raise_to_light_end_time_hour = (get_raise_to_light_end_time >> 12) & 0x1F;
                int get_raise_to_light_end_time_minute = (get_raise_to_light_end_time >> 6) & 0x3F;
                int get_raise_to_light_end_time_format = get_raise_to_light_end_time_hour * 60 + get_raise_to_light_end_time_minute;
                result = new JSONObject();
                try {
                    result.put("am6_getRaiseToLight_result", get_raise_to_light_result);
                    result.put("am6_getRaiseToLight_enable", get_raise_to_light_enable);
                    result.put("am6_getRaiseToLight_startTime", get_raise_to_light_start_time_format);
                    result.put("am6_getRaiseToLight_endTime", get_raise_to_light_end_time_format);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getRaiseToLight", result.toString());
                break;
            case 0x58:
                Log.i(TAG, "Am6 set do not disturb mode");
                int set_do_not_disturb_result = dataBuffer[0];
                result = new JSONObject();
                try {
                    result.put("am6_setDoNotDisturb_result", set_do_not_disturb_result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setDoNotDisturb", result.toString());
                break;
            case 0x59:
                Log.i(TAG, "Am6 get do not disturb mode");
                byte get_do_not_disturb_result = dataBuffer[0];
                byte get_do_not_disturb_enable = dataBuffer[1];
                // Decoded exactly like the raise-to-light reply, with the times turned back into
                // minutes after midnight.
                int get_do_not_disturb_start_time = (dataBuffer[5] & 0xFF) + ((dataBuffer[6] & 0xFF) << 8) + ((dataBuffer[7] & 0xFF) << 16) + ((dataBuffer[8] & 0xFF) << 24);
                int get_do_not_disturb_start_time_hour = (get_do_not_disturb_start_time >> 12) & 0x1F;
                int get_do_not_disturb_start_time_minute = (get_do_not_disturb_start_time >> 6) & 0x3F;
                int get_do_not_disturb_start_time_format = get_do_not_disturb_start_time_hour * 60 + get_do_not_disturb_start_time_minute;
                int get_do_not_disturb_end_time = (dataBuffer[9] & 0xFF) + ((dataBuffer[10] & 0xFF) << 8) + ((dataBuffer[11] & 0xFF) << 16) + ((dataBuffer[12] & 0xFF) << 24);
                int get_do_not_disturb_end_time_hour = (get_do_not_disturb_end_time >> 12) & 0x1F;
                int get_do_not_disturb_end_time_minute = (get_do_not_disturb_end_time >> 6) & 0x3F;
                int get_do_not_disturb_end_time_format = get_do_not_disturb_end_time_hour * 60 + get_do_not_disturb_end_time_minute;
                result = new JSONObject();
                try {
                    result.put("am6_getDoNotDisturb_result", get_do_not_disturb_result);
                    result.put("am6_getDoNotDisturb_enable", get_do_not_disturb_enable);
                    result.put("am6_getDoNotDisturb_startTime", get_do_not_disturb_start_time_format);
                    result.put("am6_getDoNotDisturb_endTime", get_do_not_disturb_end_time_format);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getDoNotDisturb", result.toString());
                break;
            case 0x5a:
                Log.i(TAG, "Am6 set hand");
                byte set_wear_hand_result = dataBuffer[0];
                result = new JSONObject();
                try {
                    result.put("am6_setWearHand_result", set_wear_hand_result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setWearHand", result.toString());
                break;
            case 0x5b:
                Log.i(TAG, "Am6 get hand");
                byte get_wear_hand_result = dataBuffer[0];
                byte get_wear_hand_hand = dataBuffer[1];
                result = new JSONObject();
                try {
                    result.put("am6_getWearHand_result", get_wear_hand_result);
                    result.put("am6_getWearHand_hand", get_wear_hand_hand);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getWearHand", result.toString());
                break;
            case 0x63:
                Log.i(TAG, "Am6 set alarm clock list");
                int set_alarm_clock_list_status = dataBuffer[0] & 0xFF;
                result = new JSONObject();
                try {
                    result.put("am6_setAlarmClockList_Status", set_alarm_clock_list_status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setAlarmClockList", result.toString());
                break;
            case 0x64:
                Log.i(TAG, "Am6 get alarm clock list");
                int get_alarm_clock_list_status = dataBuffer[0] & 0xFF;
                // The alarm count is the smaller of byte 2 and what the payload can hold at 6
                // bytes each after 3 bytes. A 15-byte payload gives (15−3)/6 = 2 even if byte 2
                // says 5, and entry 1 then ends at index 14.
                int get_alarm_clock_list_number = Math.min(dataBuffer[2] & 0xFF, (dataBuffer.length - 3) / 6);
                result = new JSONObject();
                try {
                    result.put("am6_getAlarmClockList_status", get_alarm_clock_list_status);
                    JSONArray get_alarm_clock_list_list = new JSONArray();
                    for (int i = 0; i < get_alarm_clock_list_number; i++) {
                        JSONObject get_alarm_clock_list_list_item = new JSONObject();
                        int get_alarm_clock_list_info = dataBuffer[4 + i * 6] & 0xFF;
                        int get_alarm_clock_list_time = (dataBuffer[5 + i * 6] & 0xFF) + ((dataBuffer[6 + i * 6] & 0xFF) << 8) + ((dataBuffer[7 + i * 6] & 0xFF) << 16) + ((dataBuffer[8 + i * 6] & 0xFF) << 24);
                        // Bit 7 is the enabled flag. Bits 0–6 become a seven-entry boolean array,
                        // bit 0 first, the same bit order that setAlarmClockList builds from week.
                        int get_alarm_clock_list_enabled = (get_alarm_clock_list_info >> 7);
                        JSONArray get_alarm_clock_list_week = new JSONArray();
                        get_alarm_clock_list_week.put((get_alarm_clock_list_info & 0x01) == 1);
                        get_alarm_clock_list_week.put(((get_alarm_clock_list_info >> 1) & 0x01) == 1);
                        get_alarm_clock_list_week.put(((get_alarm_clock_list_info >> 2) & 0x01) == 1);
                        get_alarm_clock_list_week.put(((get_alarm_clock_list_info >> 3) & 0x01) == 1);
                        get_alarm_clock_list_week.put(((get_alarm_clock_list_info >> 4) & 0x01) == 1);
                        get_alarm_clock_list_week.put(((get_alarm_clock_list_info >> 5) & 0x01) == 1);
                        get_alarm_clock_list_week.put(((get_alarm_clock_list_info >> 6) & 0x01) == 1);
                        int get_alarm_clock_list_hour = (get_alarm_clock_list_time >> 12) & 0x1F;
                        int get_alarm_clock_list_minute = (get_alarm_clock_list_time >> 6) & 0x3F;
                        // Converts hour<<12 plus minute<<6 back into minutes after midnight, as in
                        // the reminder replies.
                        int get_alarm_clock_list_time_format = get_alarm_clock_list_hour * 60 + get_alarm_clock_list_minute;
                        get_alarm_clock_list_list_item.put("am6_getAlarmClockList_time", get_alarm_clock_list_time_format);
                        get_alarm_clock_list_list_item.put("am6_getAlarmClockList_enable", get_alarm_clock_list_enabled);
                        get_alarm_clock_list_list_item.put("am6_getAlarmClockList_week", get_alarm_clock_list_week);
                        get_alarm_clock_list_list.put(get_alarm_clock_list_list_item);
                    }
                    result.put("am6_getAlarmClockList_list", get_alarm_clock_list_list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getAlarmClockList", result.toString());
                break;
        }
    }

    private void parseDailyData(JSONArray result) {
        try {
            // Each daily record is 31 bytes: 4 date, 4 skipped, 4 step, 2 calorie, six single
            // bytes (oxygen and five heart-rate values), 4 and 4 for the min/max heart-rate times,
            // and 3 standing. So 62 queued bytes give 2 records.
            int daily_item_number = dailyBytes.size() / 31;
            for (int i = 0; i < daily_item_number; i++) {
                JSONObject daily_data_item = new JSONObject();
                int daily_timestamp = readUnsignedByte(dailyBytes) + (readUnsignedByte(dailyBytes) << 8) + (readUnsignedByte(dailyBytes) << 16) + (readUnsignedByte(dailyBytes) << 24);
                String daily_time = decodeDateTime(daily_timestamp);
                // The four bytes after the date are read and discarded, to keep the following
                // fields aligned.
                readUnsignedByte(dailyBytes);
                readUnsignedByte(dailyBytes);
                readUnsignedByte(dailyBytes);
                readUnsignedByte(dailyBytes);
                int daily_step = readUnsignedByte(dailyBytes) + (readUnsignedByte(dailyBytes) << 8) + (readUnsignedByte(dailyBytes) << 16) + (readUnsignedByte(dailyBytes) << 24);
                int daily_calorie = readUnsignedByte(dailyBytes) + (readUnsignedByte(dailyBytes) << 8);
                int daily_blood_oxygen = readUnsignedByte(dailyBytes);
                int daily_heart_rate = readUnsignedByte(dailyBytes);
                int daily_min_heart_rate = readUnsignedByte(dailyBytes);
                int daily_max_heart_rate = readUnsignedByte(dailyBytes);
                int daily_mean_heart_rate = readUnsignedByte(dailyBytes);
                int daily_rest_heart_rate = readUnsignedByte(dailyBytes);
                int daily_min_heart_rate_time = readUnsignedByte(dailyBytes) + (readUnsignedByte(dailyBytes) << 8) + (readUnsignedByte(dailyBytes) << 16) + (readUnsignedByte(dailyBytes) << 24);
                String daily_min_heart_rate_time_format = decodeDateTime(daily_min_heart_rate_time);
                int daily_max_heart_rate_time = readUnsignedByte(dailyBytes) + (readUnsignedByte(dailyBytes) << 8) + (readUnsignedByte(dailyBytes) << 16) + (readUnsignedByte(dailyBytes) << 24);
                String daily_max_heart_rate_time_format = decodeDateTime(daily_max_heart_rate_time);
                int daily_effective_stand = readUnsignedByte(dailyBytes) + (readUnsignedByte(dailyBytes) << 8) + (readUnsignedByte(dailyBytes) << 16);
                daily_data_item.put("am6_getDailyData_date", daily_time);
                daily_data_item.put("am6_getDailyData_step", daily_step);
                daily_data_item.put("am6_getDailyData_calorie", daily_calorie);
                daily_data_item.put("am6_getDailyData_bloodOxygen", daily_blood_oxygen);
                daily_data_item.put("am6_getDailyData_heartRate", daily_heart_rate);
                daily_data_item.put("am6_getDailyData_minHeartRate", daily_min_heart_rate);
                daily_data_item.put("am6_getDailyData_maxHeartRate", daily_max_heart_rate);
                daily_data_item.put("am6_getDailyData_meanHeartRate", daily_mean_heart_rate);
                daily_data_item.put("am6_getDailyData_restHeartRate", daily_rest_heart_rate);
                daily_data_item.put("am6_getDailyData_minHeartRateTime", daily_min_heart_rate_time_format);
                daily_data_item.put("am6_getDailyData_maxHeartRateTime", daily_max_heart_rate_time_format);
                daily_data_item.put("am6_getDailyData_maxHeartRateTime", daily_max_heart_rate_time_format);
                daily_data_item.put("am6_getDailyData_effectiveStand", daily_effective_stand);
                // Records whose decoded year is below 2023 are left out of the result, even though
                // their bytes have been consumed.
                if (Integer.parseInt(daily_time.substring(0, 4)) >= 2023) {
                    result.put(daily_data_item);
                }
            }
            // Bytes left after the last whole record are discarded here, so a partial record does
            // not carry into the next transfer.
            dailyBytes.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseStepData(JSONArray result) {
        try {
            // Each record is 148 bytes: a 4-byte date followed by 24 groups of step, calorie and
            // distance, each two bytes little-endian (4 + 24 × 6). Bytes short of a full record
            // stay in stepBytes.
            int step_item_number = stepBytes.size() / 148;
            for (int i = 0; i < step_item_number; i++) {
                JSONObject step_item = new JSONObject();
                int step_timestamp = readUnsignedByte(stepBytes) + (readUnsignedByte(stepBytes) << 8) + (readUnsignedByte(stepBytes) << 16) + (readUnsignedByte(stepBytes) << 24);
                String step_timestamp_format = decodeDateTime(step_timestamp);
                step_item.put("am6_getStepData_date", step_timestamp_format);
                JSONArray arr = new JSONArray();
                for (int j = 0; j < 24; j++) {
                    JSONObject val = new JSONObject();
                    // The first byte read is the low byte: 0x10 then 0x27 gives 16 + 39 × 256 =
                    // 10000.
                    int step = readUnsignedByte(stepBytes) + readUnsignedByte(stepBytes) * 256;
                    int calorie = readUnsignedByte(stepBytes) + readUnsignedByte(stepBytes) * 256;
                    int distance = readUnsignedByte(stepBytes) + readUnsignedByte(stepBytes) * 256;
                    val.put("am6_getStepData_step", step);
                    val.put("am6_getStepData_calorie", calorie);
                    val.put("am6_getStepData_distance", distance);
                    arr.put(val);
                }
                step_item.put("am6_getStepData_list", arr);
                if (Integer.parseInt(step_timestamp_format.substring(0, 4)) >= 2023) {
                    result.put(step_item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseSleepData(JSONArray result) {
        try {
            // Sleep records have no fixed size. After the 4-byte date, a two-byte count gives the
            // number of two-byte entries that follow, so the loop runs until the queue is empty.
            // If the data ends in the middle of a record, the remaining reads return 0.
            while (sleepBytes.peek() != null) {
                JSONObject sleep_item = new JSONObject();
                int sleep_timestamp = readUnsignedByte(sleepBytes) + (readUnsignedByte(sleepBytes) << 8) + (readUnsignedByte(sleepBytes) << 16) + (readUnsignedByte(sleepBytes) << 24);
                String sleep_timestamp_format = decodeDateTime(sleep_timestamp);
                sleep_item.put("am6_getSleepData_date", sleep_timestamp_format);
                int count = readUnsignedByte(sleepBytes) + readUnsignedByte(sleepBytes) * 256;
                JSONArray sleep_data = new JSONArray();
                for (int i = 0; i < count; i++) {
                    JSONObject sleep_data_item = new JSONObject();
                    int data = readUnsignedByte(sleepBytes) + readUnsignedByte(sleepBytes) * 256;
                    // The hour is in bits 11–15, the minute in bits 5–10 and the mode in bits 0–2.
                    // For example, 14977 gives "07:20" with mode 1. Sleep records are not filtered
                    // by year.
                    int hour = (data >> 11) & 0x1F;
                    String hour_str = "" + (hour > 9 ? "" : "0") + hour;
                    int minute = (data >> 5) & 0x3F;
                    String minute_str = "" + (minute > 9 ? "" : "0") + minute;
                    data = data & 0x07;
                    sleep_data_item.put("am6_getSleepData_mode", data);
                    sleep_data_item.put("am6_getSleepData_mode_date", hour_str + ":" + minute_str);
                    sleep_data.put(sleep_data_item);
                }
                sleep_item.put("am6_getSleepData_list", sleep_data);
                result.put(sleep_item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseHeartRateData(JSONArray result) {
        try {
            // Each record is 292 bytes: a 4-byte date followed by 288 one-byte heart-rate
            // readings.
            int heart_rate_item_number = heartRateBytes.size() / 292;
            for (int i = 0; i < heart_rate_item_number; i++) {
                JSONObject heart_rate_item = new JSONObject();
                int heart_rate_timestamp = readUnsignedByte(heartRateBytes) + (readUnsignedByte(heartRateBytes) << 8) + (readUnsignedByte(heartRateBytes) << 16) + (readUnsignedByte(heartRateBytes) << 24);
                String timestamp = decodeDateTime(heart_rate_timestamp);
                heart_rate_item.put("am6_getHeartRateData_date", timestamp);
                JSONArray heartRates = new JSONArray();
                for (int j = 0; j < 288; j++) {
                    JSONObject val = new JSONObject();
                    int heart_rate = readUnsignedByte(heartRateBytes);
                    val.put("am6_getHeartRateData_heartRate", heart_rate);
                    heartRates.put(val);
                }
                heart_rate_item.put("am6_getHeartRateData_list", heartRates);
                if (Integer.parseInt(timestamp.substring(0, 4)) >= 2023) {
                    result.put(heart_rate_item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseBloodOxygenData(JSONArray result) {
        try {
            // Unlike the other streams, a single two-byte count heads the whole transfer. That
            // many 5-byte records follow, each a 4-byte date and a 1-byte value.
            int count = readUnsignedByte(bloodOxygenBytes) + readUnsignedByte(bloodOxygenBytes) * 256;
            for (int i = 0; i < count; i++) {
                JSONObject blood_oxygen_item = new JSONObject();
                int time = readUnsignedByte(bloodOxygenBytes) + (readUnsignedByte(bloodOxygenBytes) << 8) + (readUnsignedByte(bloodOxygenBytes) << 16) + (readUnsignedByte(bloodOxygenBytes) << 24);
                String format_time = decodeDateTime(time);
                blood_oxygen_item.put("am6_getBloodOxygenData_date", format_time);
                int blood_oxygen_value = readUnsignedByte(bloodOxygenBytes);
                blood_oxygen_item.put("", blood_oxygen_value);
                result.put(blood_oxygen_item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseActivityData(JSONArray result) {
        try {
            // Records are paired by index across the three lists, and the shortest list bounds the
            // count. Extra entries in the longer lists are not reported.
            int activity_count = Math.min(activitySummaries.size(), Math.min(activityPoints.size(), activityHeaders.size()));
            for (int i = 0; i < activity_count; i++) {
                JSONObject activity_item = new JSONObject();
                byte[] activity_header = activityHeaders.get(i);
                byte[] activity_report = activitySummaries.get(i);
                byte[] activity_data_points = activityPoints.get(i);
                int header_timestamp = (activity_header[0] & 0xFF) + ((activity_header[1] & 0xFF) << 8) + ((activity_header[2] & 0xFF) << 16) + ((activity_header[3] & 0xFF) << 24);
                String header_date = decodeDateTime(header_timestamp);
                byte activity_header_duration_low = activity_header[4];
                byte activity_header_duration_high = activity_header[5];
                byte activity_header_type = activity_header[6];
                // Bits 2–6 of header byte 6 are the sport type. Only type 3 with a summary of at
                // least 74 bytes gets data points and a report; every other record carries only
                // its date.
                int activity_type = (activity_header_type >> 02) & (0x1F);
                activity_item.put("am6_getActivityData_date", header_date);
                if (activity_type == 0x03 && activity_report.length >= 74) {
                    JSONArray point = new JSONArray();
                    // The data points are a series of segments starting at byte 10. Each segment
                    // has a 4-byte sample count and a 4-byte packed time, then 5 bytes per sample.
                    // The loop needs 8 readable bytes for each segment head.
                    for (int offset = 10; offset + 8 <= activity_data_points.length; ) {
                        int offset_timestamp = (activity_data_points[offset] & 0xFF) + ((activity_data_points[offset + 1] & 0xFF) << 8) + ((activity_data_points[offset + 2] & 0xFF) << 16) + ((activity_data_points[offset + 3] & 0xFF) << 24);
                        int point_num = (activity_data_points[offset + 4] & 0xFF) + ((activity_data_points[offset + 5] & 0xFF) << 8) + ((activity_data_points[offset + 6] & 0xFF) << 16) + ((activity_data_points[offset + 7] & 0xFF) << 24);
                        String point_date = decodeDateTime(point_num);
                        List<Integer> calorieList = new ArrayList<>();
                        List<Integer> stepList = new ArrayList<>();
                        List<Integer> heartRateList = new ArrayList<>();
                        List<Integer> distanceList = new ArrayList<>();
                        offset += 8;
                        // The count must fit in the remaining bytes at five per sample. A negative
                        // count (top bit set) or one that is too large stops the loop, and
                        // segments already built are kept.
                        if (offset_timestamp < 0 || offset_timestamp > (activity_data_points.length - offset) / 5) {
                            break;
                        }
                        for (int j = 0; j < offset_timestamp; j++) {
                            int calorie = activity_data_points[offset] & 0xFF;
                            calorieList.add(calorie);
                            offset += 1;
                            int step = activity_data_points[offset] & 0xFF;
                            stepList.add(step);
                            offset += 1;
                            int heartRate = activity_data_points[offset] & 0xFF;
                            heartRateList.add(heartRate);
                            offset += 1;
                            int distance = (activity_data_points[offset] & 0xFF) + ((activity_data_points[offset + 1] & 0xFF) << 8);
                            // Distance is divided by 10 with integer division, so 125 becomes 12.
                            distanceList.add(distance / 10);
                            offset += 2;
                        }
                        // After the samples, count + 1 further bytes are skipped. For example,
                        // count 2 at offset 10 has its head at 10–17 and samples at 18–27, skips
                        // 28–30, and the next head is at 31.
                        offset += offset_timestamp + 1;
                        JSONObject items = new JSONObject();
                        items.put("am6_getActivityDataPoint_calorie", calorieList);
                        items.put("am6_getActivityDataPoint_step", stepList);
                        items.put("am6_getActivityDataPoint_heartRate", heartRateList);
                        items.put("am6_getActivityDataPoint_distance", distanceList);
                        items.put("am6_getActivityDataPoint_Date", point_date);
                        point.put(items);
                    }
                    activity_item.put("am6_getActivityData_point", point);
                    JSONObject acvitiy_item_report = new JSONObject();
                    // The summary fields are little-endian at fixed offsets from 11 to 73, which
                    // is why 74 bytes are required. Bytes 0–10 are not read.
                    int activity_report_start_time = (activity_report[11] & 0xFF) + ((activity_report[12] & 0xFF) << 8) + ((activity_report[13] & 0xFF) << 16) + ((activity_report[14] & 0xFF) << 24);
                    String report_start_time = decodeDateTime(activity_report_start_time);
                    int activity_report_end_time = (activity_report[15] & 0xFF) + ((activity_report[16] & 0xFF) << 8) + ((activity_report[17] & 0xFF) << 16) + ((activity_report[18] & 0xFF) << 24);
                    String report_end_time = decodeDateTime(activity_report_end_time);
                    int activity_report_total_time = (activity_report[19] & 0xFF) + ((activity_report[20] & 0xFF) << 8) + ((activity_report[21] & 0xFF) << 16) + ((activity_report[22] & 0xFF) << 24);
                    int activity_report_total_distance = (activity_report[23] & 0xFF) + ((activity_report[24] & 0xFF) << 8) + ((activity_report[25] & 0xFF) << 16) + ((activity_report[26] & 0xFF) << 24);
                    int activity_report_total_calorie = (activity_report[27] & 0xFF) + ((activity_report[28] & 0xFF) << 8);
                    int activity_report_max_pace = (activity_report[29] & 0xFF) + ((activity_report[30] & 0xFF) << 8) + ((activity_report[31] & 0xFF) << 16) + ((activity_report[32] & 0xFF) << 24);
                    int activity_report_min_pace = (activity_report[33] & 0xFF) + ((activity_report[34] & 0xFF) << 8) + ((activity_report[35] & 0xFF) << 16) + ((activity_report[36] & 0xFF) << 24);
                    int activity_report_total_step = (activity_report[37] & 0xFF) + ((activity_report[38] & 0xFF) << 8) + ((activity_report[39] & 0xFF) << 16) + ((activity_report[40] & 0xFF) << 24);
                    int activity_report_max_step_frequency = (activity_report[41] & 0xFF) + ((activity_report[42] & 0xFF) << 8);
                    int activity_report_avg_heart_rate = activity_report[43] & 0xFF;
                    int activity_report_max_heart_rate = activity_report[44] & 0xFF;
                    int activity_report_min_heart_rate = activity_report[45] & 0xFF;
                    int activity_report_train_effect = (activity_report[46] & 0xFF) + ((activity_report[47] & 0xFF) << 8) + ((activity_report[48] & 0xFF) << 16) + ((activity_report[49] & 0xFF) << 24);
                    int activity_report_vo2 = activity_report[50] & 0xFF;
                    int activity_report_body_energy_cost = activity_report[51] & 0xFF;
                    int activity_report_estimated_recover_time = (activity_report[52] & 0xFF) + ((activity_report[53] & 0xFF) << 8);
                    int activity_report_peak_time = (activity_report[54] & 0xFF) + ((activity_report[55] & 0xFF) << 8) + ((activity_report[56] & 0xFF) << 16) + ((activity_report[57] & 0xFF) << 24);
                    int activity_report_anaerobic_time = (activity_report[58] & 0xFF) + ((activity_report[59] & 0xFF) << 8) + ((activity_report[60] & 0xFF) << 16) + ((activity_report[61] & 0xFF) << 24);
                    int activity_report_cardio_time = (activity_report[62] & 0xFF) + ((activity_report[63] & 0xFF) << 8) + ((activity_report[64] & 0xFF) << 16) + ((activity_report[65] & 0xFF) << 24);
                    int activity_report_fat_reduction_time = (activity_report[66] & 0xFF) + ((activity_report[67] & 0xFF) << 8) + ((activity_report[68] & 0xFF) << 16) + ((activity_report[69] & 0xFF) << 24);
                    int activity_report_warm_up_time = (activity_report[70] & 0xFF) + ((activity_report[71] & 0xFF) << 8) + ((activity_report[72] & 0xFF) << 16) + ((activity_report[73] & 0xFF) << 24);
                    activity_item.put("am6_getActivityData_report", acvitiy_item_report);
                    acvitiy_item_report.put("am6_getActivityData_startDate", report_start_time);
                    acvitiy_item_report.put("am6_getActivityData_endDate", report_end_time);
                    acvitiy_item_report.put("am6_getActivityData_totalTime", activity_report_total_time);
                    acvitiy_item_report.put("am6_getActivityData_totalDistance", activity_report_total_distance);
                    acvitiy_item_report.put("am6_getActivityData_totalCalorie", activity_report_total_calorie);
                    acvitiy_item_report.put("am6_getActivityData_maxPace", activity_report_max_pace);
                    acvitiy_item_report.put("am6_getActivityData_minPace", activity_report_min_pace);
                    acvitiy_item_report.put("am6_getActivityData_totalStep", activity_report_total_step);
                    acvitiy_item_report.put("am6_getActivityData_maxStepFrequency", activity_report_max_step_frequency);
                    acvitiy_item_report.put("am6_getActivityData_aveHeartRate", activity_report_avg_heart_rate);
                    acvitiy_item_report.put("am6_getActivityData_maxHeartRate", activity_report_max_heart_rate);
                    acvitiy_item_report.put("am6_getActivityData_minHeartRate", activity_report_min_heart_rate);
                    acvitiy_item_report.put("am6_getActivityData_trainingEffect", activity_report_train_effect);
                    acvitiy_item_report.put("am6_getActivityData_maxOxygenUptake", activity_report_vo2);
                    acvitiy_item_report.put("am6_getActivityData_bodyEnergyCost", activity_report_body_energy_cost);
                    acvitiy_item_report.put("am6_getActivityData_estimatedRecoveryTime", activity_report_estimated_recover_time);
                    acvitiy_item_report.put("am6_getActivityData_peakTime", activity_report_peak_time);
                    acvitiy_item_report.put("am6_getActivityData_anaerobicTime", activity_report_anaerobic_time);
                    acvitiy_item_report.put("am6_getActivityData_cardioTime", activity_report_cardio_time);
                    acvitiy_item_report.put("am6_getActivityData_fatReductionTime", activity_report_fat_reduction_time);
                    acvitiy_item_report.put("am6_getActivityData_warmUpTime", activity_report_warm_up_time);
                }
                result.put(activity_item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Input to setAlarmClockList: isOpen becomes bit 7 of the flag byte and week[j] becomes bit j.
     * ts is minutes after midnight, so 07:30 is 450.
     */
    public static class AlarmClockInfo {
        public boolean isOpen;
        public boolean[] week = new boolean[7];
        public int ts = 0;
    }
}
