/*
 * Turns byte notifications from a device into readings and device state, and sends the follow-up
 * commands the device expects. parsePacket appends each notification to receiveBuffer, cuts out
 * frames of the form 0xAA, length, body, checksum, collapses doubled 0xAA bytes, checks the sum
 * and dispatches on the first body byte. The results go into this object's fields and the static
 * PressureUtils fields, and all of them are pushed to Callback2 at the end of every call.
 * onReceive handles unframed notifications of 1, 12 or 19 bytes. The 0x2B records are counted
 * against the total from 0x2C, and records with bad checksums are queued and resent by a
 * one-second poll timer until the queue drains or the ticks run out.
 */
package com.brirotro.sdk.protocol2;

import android.app.Activity;
import android.content.Context;

import com.brirotro.sdk.callback3.BluetoothCallback;
import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.data.Commands;
import com.brirotro.sdk.data.DeviceEvent;
import com.brirotro.sdk.data.RecordKey;
import com.brirotro.sdk.util.CommandSender;
import com.brirotro.sdk.util.DateUtils2;
import com.brirotro.sdk.util.HomeUtil;
import com.brirotro.sdk.util.PressureUtils;
import com.brirotro.sdk.util.ResourceIds.StringIds;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * parsePacket and onReceive are synchronized on this object, but the Timer tasks created below run
 * on their own threads and read and write the same fields and PressureUtils statics without taking
 * that lock.
 */
public class PacketParser implements BluetoothCallback {

    /**
     * Copied from PressureUtils.channelIndex when a 0x2A packet arrives, which is the low nibble
     * of payload byte 1; reported as the first argument of onStatus.
     */
    public int currentMode;                // channelIndex
    /**
     * Built from characters 2, 1 and 0 of the MSB-first bit string of payload byte 1, so it holds
     * bits 5, 6 and 7 in that order; e.g. 0xC5 = 11000101 gives "011".
     */
    public String statusFlags;             // 3 flag bits
    /**
     * Character 3 of the same MSB-first string, which is bit 4; "1" marks PressureUtils.enabled
     * false in the 0x2A handler.
     */
    public String statusBits;              // enable flag bit
    public String firmwareVersion;

    public int batteryLevel;
    public int sensorMode;
    public int sensorStatus;
    public int sensorFlags;
    public boolean flagS;

    /**
     * "0" means no error; otherwise it holds a localized string chosen by the 0x29 handler,
     * getTypeMessage or describeStatus, and it keeps that value until one of them replaces it.
     */
    public Object statusMessage = "0";
    public String deviceSerial;

    /**
     * Unsigned byte values (0..255) that persist between notifications, so a frame split across
     * two notifications is joined before it is parsed.
     */
    public List<Integer> receiveBuffer = new ArrayList<>();
    /**
     * Gains one DeviceEvent for every 0x2B packet with a valid checksum and is handed whole to
     * onEvents after each parsePacket call.
     */
    public ArrayList<DeviceEvent> eventList = new ArrayList<>();
    /**
     * Counts 0x2B packets that arrive while no resend poll is running, whether or not their
     * checksum holds; a batch is treated as complete when this equals expectedCount.
     */
    public int pendingCount = 0;
    /**
     * Counts 0x2B packets that failed the checksum check; a nonzero value at the end of a batch
     * starts the resend poll instead of stopping the session.
     */
    public long elapsedTicks = 0;
    /**
     * Set by a 0x2C packet to the sum of its payload bytes 3 and 4.
     */
    public int expectedCount = 0;

    /**
     * Only read in this class: the 0x03 handler compares it with 0x08.
     */
    public static int lastCmd = -1;
    /**
     * Only read in this class: 0 lets the 0x03 handler schedule syncTime, and 1 enters the waiting
     * check in handleAck.
     */
    public static int lastMode = -1;

    /**
     * Payload byte 1 of the last accepted 0x31 packet; reported through onMode.
     */
    public int pendingValue;
    public Callback2 callback;
    /**
     * One-shot timer set by handleAck; a 19-byte notification cancels it before the device info is
     * parsed.
     */
    public Timer heartbeatTimer;
    /**
     * Shared across instances; set true by error or fault replies and cleared by normal 0x29,
     * 0x2A, 0x2B and 19-byte replies and by the heartbeat task.
     */
    public static boolean busy = false;
    /**
     * Holds the repeating resend timer while a poll runs; resetState and the poll's own stop
     * branch set it back to null.
     */
    public Timer pollTimer;
    public int tickCounter = 0;

    /**
     * parsePacket calls all seven methods after every notification that ends without an exception,
     * passing the current field values whether or not a packet changed them.
     */
    public interface Callback2 {
        void onSerialNumber(String serial);
        void onStatus(int mode, String enableFlag, String version, String flags);
        void onMode(int mode);
        void onBatteryLevel(int level);
        void onSensorInfo(int mode, int status, int flags, Boolean flagS);
        void onMessage(Object message);
        void onEvents(ArrayList<DeviceEvent> events);
    }

    @Override
    public void requestInfo(CommandSender out) {
        out.sendCommand(Commands.CMD_INFO);
    }

    @Override
    public void setCallback(Callback2 callback2) {
        this.callback = callback2;
    }

    /**
     * Sends the elapsed whole seconds between the current formatted time and the reference instant
     * d2 as four bytes, least significant first. Any exception, such as a parse failure, is
     * printed and nothing is sent.
     */
    @Override
    public void syncTime(CommandSender out) {
        try {
            String timeStr = DateUtils2.getNowFormatted(null);
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date d = sdf.parse(timeStr);
            Date d2 = sdf.parse("");

            long diffMs = d.getTime() - d2.getTime();

            long AllDays = diffMs / (1000L * 60 * 60 * 24);
            long AllHours = diffMs / (1000L * 60 * 60) - AllDays * 24;
            long AllMinutes = diffMs / (1000L * 60) - AllDays * 24 * 60 - AllHours * 60;
            long TotalSecond = diffMs / 1000L;
            long AllSeconds = TotalSecond - AllDays * 24 * 60 * 60 - AllHours * 60 * 60 - AllMinutes * 60;

            // The day, hour, minute and second parts add back up to exactly TotalSecond, so conv
            // is diffMs / 1000 truncated to an int; counts above Integer.MAX_VALUE wrap when cast.
            int conv = (int) (AllDays * 24 * 60 * 60 + AllHours * 60 * 60 + AllMinutes * 60 + AllSeconds);
            // toBinaryString32 always yields 32 characters, so the loop below fills four
            // 8-character groups; e.g. conv 0x01020304 gives byte1 "00000001" through byte4
            // "00000100".
            String binStr = toBinaryString32(conv);

            String byte1 = "", byte2 = "", byte3 = "", byte4 = "";
            for (int i = 0; i < binStr.length(); i++) {
                if (i < 8) {
                    byte1 += binStr.charAt(i); // last byte
                } else if (i < 16 && i >= 8) {
                    byte2 += binStr.charAt(i); // 3rd byte
                } else if (i < 24 && i >= 16) {
                    byte3 += binStr.charAt(i); // 2nd byte
                } else {
                    byte4 += binStr.charAt(i); // 1st byte
                }
            }
            // The four time bytes follow the fixed 0xAA, 0x08, 0x6B, 0x00 prefix in the order
            // byte4..byte1; for 0x01020304 this sends 04, 03, 02, 01.
            out.sendCommand(new byte[]{
                    (byte) 0xAA,
                    0x08,
                    0x6B,
                    0x00,
                    (byte) (Integer.valueOf(byte4, 2).intValue()),
                    (byte) (Integer.valueOf(byte3, 2).intValue()),
                    (byte) (Integer.valueOf(byte2, 2).intValue()),
                    (byte) (Integer.valueOf(byte1, 2).intValue()),
                    0x00,
                    0x00
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void parsePacket(byte[] data, CommandSender out, Activity applicationContext) {

        try {
            // Convert every byte to unsigned equivalent
            for (int i = 0; i < data.length; i++) {
                if (data[i] < 0) {
                    receiveBuffer.add(data[i] + 256);
                } else {
                    receiveBuffer.add((int) data[i]);
                }
            }

            int totalLength = receiveBuffer.size();
            String hexBuffer = "";
            // If no frame is left incomplete, keepFrom stays at totalLength and the trim after the
            // loop removes every buffered byte.
            int keepFrom = totalLength; // start of a packet whose rest is still to come

            for (int i = 0; i < totalLength; i++) {

                // hexBuffer is only built up and is not read anywhere in this method.
                hexBuffer += "," + receiveBuffer.get(i);

                // A 0xAA that ends the notification may start a packet whose length is still to come
                if (receiveBuffer.get(i) == 170 && i == totalLength - 1) keepFrom = i;

                // A packet starts with 0xAA followed by a length byte that is not another 0xAA
                if (receiveBuffer.get(i) == 170 && i < totalLength - 1) {
                    // A second 0xAA right after the first is not taken as a length, so the scan
                    // moves on and the next 0xAA is tested as a start.
                    int lengthIndex = i + 1;
                    if (receiveBuffer.get(lengthIndex) != 170) {

                        // The length counts the length byte plus the body, but not the leading
                        // 0xAA or the checksum; e.g. AA 03 28 05 30 has length 3, a body of 28 05
                        // and the checksum at lengthIndex + 3.
                        int packetLength = receiveBuffer.get(lengthIndex);
                        // The checksum position is not buffered yet, so the frame start is kept
                        // for the next notification and the scan stops here.
                        if (lengthIndex + packetLength >= totalLength) {
                            keepFrom = i;
                            break;
                        }

                        // The sum starts with the length byte as sent, before any growth for
                        // doubled bytes; for AA 03 28 05 it is 3 + 0x28 + 0x05 = 0x30.
                        int computedChecksum = packetLength;
                        int j = 0;
                        int bodyLength;

                        // Sum the body; a 0xAA inside it is sent twice and lengthens the packet
                        while (true) {
                            // bodyLength is recomputed on each pass because packetLength grows by
                            // one for every doubled 0xAA, so the final value covers the extra raw
                            // bytes.
                            bodyLength = packetLength - 1;
                            if (j >= bodyLength || lengthIndex + packetLength >= totalLength) {
                                break;
                            }
                            if (receiveBuffer.get(lengthIndex + j + 1) == 170) {
                                // A single 0xAA inside a body can only be a new start, so the
                                // frame is judged broken and all buffered bytes are dropped
                                // without callbacks.
                                if (receiveBuffer.get(lengthIndex + j + 2) != 170) {
                                    receiveBuffer.clear();
                                    return;
                                }
                                // Steps past the first copy of a doubled 0xAA, so 170 is added to
                                // the sum only once. E.g. AA 03 AA AA 05 grows the length to 4,
                                // sums 3 + 170 + 5 = 178 and puts the checksum at lengthIndex + 4.
                                j++;
                                packetLength++;
                            }
                            computedChecksum += receiveBuffer.get(lengthIndex + j + 1);
                            j++;
                        }

                        // Packets grown by doubled bytes may still run past the buffer; those are
                        // kept for the next call in the same way as at the first length check.
                        int checksumIndex = packetLength + lengthIndex;
                        if (checksumIndex >= totalLength) {
                            keepFrom = i;
                            break;
                        }

                        // ---------------------------------------------------------
                        // Extract payload bytes (removing AA,AA duplicated bytes)
                        // ---------------------------------------------------------
                        List<Integer> cleanPayload = new ArrayList<>();

                        // Collapses each doubled 0xAA into one value; for the raw body AA AA 05
                        // this gives [170, 5]. Index 0 of the result is the command byte. A length
                        // byte of 0 or 1 leaves the list empty, so get(0) throws and the catch
                        // clears the buffer.
                        for (int k = 0; k < bodyLength; k++) {
                            int index = lengthIndex + k;
                            cleanPayload.add(receiveBuffer.get(index + 1));

                            if (receiveBuffer.get(index + 1) == 170 &&
                                    receiveBuffer.get(index + 2) == 170) {
                                k++; // skip duplicate AA
                            }
                        }

                        int command = cleanPayload.get(0);

                        // ---------------------------------------------------------
                        // Special logic for "0x2B" (Sensor data)
                        // ---------------------------------------------------------
                        if (command == 43) {
                            // Counting happens before the checksum test. During a resend poll an
                            // arriving 0x2B sets ackFlag, which startPolling's timer reads as an
                            // acknowledgement; otherwise it adds to pendingCount for the batch
                            // comparison.
                            if (PressureUtils.busyFlag) {
                                PressureUtils.ackFlag = true;
                            } else {
                                pendingCount++;
                            }
                        }

                        // Last byte is checksum
                        int receivedChecksum = receiveBuffer.get(checksumIndex);

                        // Validate checksum
                        if (receivedChecksum != computedChecksum % 256 &&
                                (receivedChecksum + (computedChecksum % 256)) != 256) {

                            // For commands other than 0x2B, a bad checksum just skips the frame;
                            // the scan continues after its checksum byte.
                            if (command == 43) {
                                if (PressureUtils.busyFlag) {
                                    // A failed resend while polling ends the poll through
                                    // resetState and drops the buffered bytes, so the callbacks
                                    // are not run for this call.
                                    resetState(out);
                                    receiveBuffer.clear();
                                    return;
                                }
                                // Bad checksum: remember the record so it can be requested again
                                elapsedTicks += 1;
                                // Payload bytes 1 to 4 of the failed record go to
                                // Commands.sampleQueue; startPolling later rebuilds its request
                                // from the head of that queue.
                                RecordKey sample = new RecordKey();
                                sample.setFirst(cleanPayload.get(1));
                                sample.setSecond(cleanPayload.get(2));
                                sample.setThird(cleanPayload.get(3));
                                sample.setFourth(cleanPayload.get(4));
                                Commands.sampleQueue.add(sample);
                            }

                        } else {

                            int len = cleanPayload.size();

                            switch (command) {

                                // --------------------------------------------------------
                                // BATTERY LEVEL (0x28)
                                // --------------------------------------------------------
                                case 0x28: {
                                    // Payload byte 3's two lowest bits select the action. "01"
                                    // leaves everything unchanged, "00" updates batteryLevel, and
                                    // "10" or "11" only set PressureUtils.enabled.
                                    String bits = toBitString(cleanPayload.get(3));
                                    len = cleanPayload.size();

                                    String packetType = "" + bits.charAt(6) + bits.charAt(7);

                                    if (packetType.equals("01")) {
                                        break;
                                    }

                                    if (packetType.equals("00")) {
                                        // parseBinaryByte returns 0 for a one-character string, so
                                        // val is always 0 and level ends up as payload byte 1 in
                                        // 0..255; e.g. byte 1 = 0xC8 gives (byte) -56, then 200.
                                        byte val = parseBinaryByte("" + bits.charAt(0));
                                        int level = (byte) (val + cleanPayload.get(1));
                                        if (level < 0) level += 256;
                                        batteryLevel = level;
                                    }

                                    PressureUtils.enabled = true;
                                    break;
                                }

                                // --------------------------------------------------------
                                // DEVICE INFO (0x29)
                                // --------------------------------------------------------
                                case 0x29: {
                                    // Bit 4 of payload byte 1 (character 3 of the MSB-first
                                    // string) chooses between a normal reading and a type code in
                                    // byte 2. This branch reads payload indexes up to 10, so a
                                    // shorter payload throws and the catch clears the buffer.
                                    String bits = toBitString(cleanPayload.get(1));
                                    PressureUtils.responded = true;

                                    if (("" + bits.charAt(3)).equals("0")) {

                                        busy = false;

                                        int level = cleanPayload.get(3);
                                        if (level < 0) level += 256;

                                        int mode = cleanPayload.get(4);
                                        int flagData = cleanPayload.get(6);

                                        if (mode < 0) mode += 256;
                                        if (flagData < 0) flagData += 256;

                                        sensorMode = level;
                                        sensorStatus = mode;
                                        sensorFlags = flagData;
                                        flagS = PressureUtils.measuring;

                                        // Payload values are already 0..255, so each conditional
                                        // passes its byte through unchanged to
                                        // HomeUtil.bytesToDateTime.
                                        deviceSerial = HomeUtil.bytesToDateTime(new int[]{
                                                cleanPayload.get(7) < 0 ? cleanPayload.get(7) + 256 : cleanPayload.get(7),
                                                cleanPayload.get(8) < 0 ? cleanPayload.get(8) + 256 : cleanPayload.get(8),
                                                cleanPayload.get(9) < 0 ? cleanPayload.get(9) + 256 : cleanPayload.get(9),
                                                cleanPayload.get(10) < 0 ? cleanPayload.get(10) + 256 : cleanPayload.get(10)
                                        });

                                        boolean measuring = PressureUtils.measuring;

                                        // Error handling
                                        if (level == 0 || mode == 0 || flagData == 0) {

                                            if (level == 0) {
                                                statusMessage = applicationContext.getApplication().getString(StringIds.ERROR_DEVICE);
                                            } else if (mode == 0) {
                                                statusMessage = applicationContext.getApplication().getString(StringIds.ERROR_SENSOR);
                                            } else if (flagData == 0) {
                                                statusMessage = applicationContext.getApplication().getString(StringIds.ERROR_BATTERY);
                                            }
                                            busy = true;

                                        } else {
                                            statusMessage = "0";
                                        }

                                    } else {
                                        String typeText = Objects.toString(cleanPayload.get(2));

                                        busy = true;
                                        // The message depends only on payload byte 2; see
                                        // getTypeMessage for which codes map to which string.
                                        statusMessage = getTypeMessage(cleanPayload, applicationContext);
                                    }

                                    String temp0 = cleanPayload.toString();
                                    break;
                                }

                                // --------------------------------------------------------
                                // STATUS / FW VERSION (0x2A)
                                // --------------------------------------------------------
                                case 0x2A: {

                                    // PressureUtils.channelIndex is the low nibble of payload byte
                                    // 1; e.g. 0x93 = 147 gives 147 % 16 = 3, and its bit 4 is set,
                                    // so enabled becomes false.
                                    int rawVal = cleanPayload.get(1);
                                    if (rawVal < 0) {
                                        rawVal += 256;
                                        PressureUtils.channelIndex = (cleanPayload.get(1) + 256) % 16;
                                    } else {
                                        PressureUtils.channelIndex = cleanPayload.get(1) % 16;
                                    }

                                    int modeValue = PressureUtils.channelIndex;
                                    String bits = padBits(Integer.toBinaryString(rawVal));
                                    String enableFlag = "" + bits.charAt(3);

                                    PressureUtils.enableState = enableFlag;

                                    // compose 3-bit value
                                    String BitValue = "" + bits.charAt(5) + bits.charAt(6) + bits.charAt(7);
                                    // Characters 2, 1, 0 of the MSB-first string, i.e. bits 5, 6,
                                    // 7; for 0x93 = 10010011 this is "001".
                                    String FlagValue = "" + bits.charAt(2) + bits.charAt(1) + bits.charAt(0);
                                    Integer.valueOf(BitValue, 2);

                                    if (enableFlag.equals("1")) {
                                        PressureUtils.enabled = false;
                                    } else {
                                        PressureUtils.enabled = true;
                                        busy = false;
                                    }

                                    boolean enabled = PressureUtils.enabled;

                                    // Firmware version
                                    int fv = cleanPayload.get(2);
                                    // Payload byte 2 holds the version as two nibbles; e.g. 0x21 =
                                    // 33 gives "2.1" and 0x1A = 26 gives "1.10".
                                    PressureUtils.versionText =
                                            Integer.toString(fv / 16) + "." + Integer.toString(fv % 16);

                                    deviceSerial = HomeUtil.bytesToDateTime(new int[]{
                                            cleanPayload.get(4) < 0 ? cleanPayload.get(4) + 256 : cleanPayload.get(4),
                                            cleanPayload.get(5) < 0 ? cleanPayload.get(5) + 256 : cleanPayload.get(5),
                                            cleanPayload.get(6) < 0 ? cleanPayload.get(6) + 256 : cleanPayload.get(6),
                                            cleanPayload.get(7) < 0 ? cleanPayload.get(7) + 256 : cleanPayload.get(7)
                                    });

                                    int realMode = PressureUtils.channelIndex;
                                    String swVersion = PressureUtils.versionText;

                                    out.sendCommand(new byte[]{});

                                    // Only the first 0x2A (retryCount 0) schedules syncTime 800 ms
                                    // later; every 0x2A still sends the command above and
                                    // increments the counter.
                                    if (PressureUtils.retryCount == 0) {
                                        new Timer().schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                syncTime(out);
                                            }
                                        }, 800);
                                    }

                                    PressureUtils.retryCount++;

                                    statusFlags = FlagValue;
                                    currentMode = PressureUtils.channelIndex;
                                    statusBits = enableFlag;
                                    firmwareVersion = PressureUtils.versionText;
                                    break;
                                }

                                // --------------------------------------------------------
                                // SENSOR EVENT (0x2B)
                                // --------------------------------------------------------
                                case 0x2B: {

                                    // Payload byte 5 supplies two bit fields: bits 6 and 5
                                    // (characters 1 and 2) form ackType 0..3. This branch reads
                                    // payload indexes up to 13.
                                    String bits = toBitString(cleanPayload.get(5));

                                    String ACKbit1 = "" + bits.charAt(3);

                                    String temp9 = Objects.toString(cleanPayload.get(5));

                                    busy = false;

                                    int valA = cleanPayload.get(6);
                                    int valB = cleanPayload.get(7);
                                    int valC = cleanPayload.get(9);

                                    if (valA < 0) valA += 256;
                                    if (valB < 0) valB += 256;
                                    if (valC < 0) valC += 256;

                                    // Payload bytes 10 to 13 are a little-endian count of seconds;
                                    // decodeTimestamp turns them into formatted text, or the
                                    // current time if that fails.
                                    String time = decodeTimestamp(
                                            cleanPayload.get(10),
                                            cleanPayload.get(11),
                                            cleanPayload.get(12),
                                            cleanPayload.get(13)
                                    );

                                    DeviceEvent event = new DeviceEvent();
                                    event.setValueB(valB);
                                    event.setValueA(valA);
                                    event.setValueC(valC);
                                    event.setTime(time);
                                    // The event is recorded even when some of its values are zero;
                                    // only the PressureUtils copy below requires all three to be
                                    // nonzero.
                                    eventList.add(event);

                                    String ackHex = "" + bits.charAt(1) + bits.charAt(2);
                                    int ackType = Integer.valueOf(ackHex, 2);

                                    if (valA != 0 && valB != 0 && valC != 0) {

                                        // While measuring, the three values are stored but textC
                                        // is left alone; with ackType 1 or 2 nothing is stored;
                                        // otherwise textC gets the decoded time too.
                                        if (PressureUtils.measuring) {
                                            PressureUtils.valueA = valA;
                                            // valueB and valueC here come straight from the
                                            // payload, which holds only 0..255 values, so they
                                            // match valB and valC.
                                            PressureUtils.valueB = cleanPayload.get(7);
                                            PressureUtils.valueC = cleanPayload.get(9);
                                        } else if (ackType == 1 || ackType == 2) {
                                            String ignore = DateUtils2.getNowFormatted(null);
                                        } else {
                                            PressureUtils.valueA = valA;
                                            PressureUtils.valueB = valB;
                                            PressureUtils.valueC = valC;
                                            PressureUtils.textC = time;
                                        }
                                    }

                                    // A batch ends when the counted 0x2B packets reach the 0x2C
                                    // total. With no bad records the session stops. During a
                                    // resend poll pendingCount is not incremented, so the equality
                                    // still holds and each good resent record pops the queue head;
                                    // the poll continues while records remain.
                                    if (expectedCount == pendingCount) {
                                        if (elapsedTicks != 0) {

                                            if (PressureUtils.busyFlag) {
                                                if (Commands.sampleQueue.size() > 0) {
                                                    Commands.sampleQueue.remove(0);
                                                }
                                                if (Commands.sampleQueue.size() > 0) {
                                                    startPolling(out);
                                                } else {
                                                    stopSending(out);
                                                }
                                            } else {
                                                startPolling(out);
                                            }
                                        } else {
                                            stopSending(out);
                                        }
                                    }
                                    break;
                                }

                                // --------------------------------------------------------
                                // Record count (0x2C)
                                // --------------------------------------------------------
                                case 0x2C: {
                                    String temp10 = Objects.toString(cleanPayload.get(1));
                                    String temp11 = Objects.toString(cleanPayload.get(2));
                                    String temp12 = Objects.toString(cleanPayload.get(3));
                                    String temp13 = Objects.toString(cleanPayload.get(4));

                                    int lowNibble = cleanPayload.get(3);
                                    int highNibble = cleanPayload.get(4);

                                    // The count is the plain sum of the two bytes, e.g. 5 and 2
                                    // give expectedCount 7.
                                    expectedCount = lowNibble + highNibble;

                                    String l1 = padBits(Integer.toBinaryString(lowNibble));
                                    String l2 = padBits(Integer.toBinaryString(highNibble));

                                    out.sendCommand(new byte[]{});
                                    break;
                                }

                                // --------------------------------------------------------
                                // 0x2D
                                // --------------------------------------------------------
                                case 0x2D: {
                                    String item3 = Objects.toString(cleanPayload.get(1));
                                    String item4 = Objects.toString(cleanPayload.get(2));

                                    // Nonzero bytes 1 or 2 request data only while
                                    // PressureUtils.enableState is "0". The first such packet
                                    // (sendCount 0) sends CMD_DATA immediately and again after 600
                                    // ms; later ones send it once.
                                    if (cleanPayload.get(1) + cleanPayload.get(2) > 0) {

                                        if (PressureUtils.enableState.equals("0")) {

                                            if (PressureUtils.sendCount == 0) {
                                                new Timer().schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        out.sendCommand(Commands.CMD_DATA);
                                                    }
                                                }, 600);
                                            }
                                            PressureUtils.sendCount++;
                                            out.sendCommand(Commands.CMD_DATA);
                                        }
                                        break;
                                    }

                                    // Both bytes zero: the device is marked enabled, and
                                    // actionCount counts how often this happens while a record
                                    // total is set.
                                    PressureUtils.enabled = true;

                                    if (expectedCount != 0) {
                                        PressureUtils.actionCount++;
                                        break;
                                    }
                                    break;
                                }

                                // --------------------------------------------------------
                                // 0x31
                                // --------------------------------------------------------
                                case 0x31: {
                                    boolean measuring = PressureUtils.measuring;

                                    // Payload byte 1 is taken, reported through onMode and
                                    // followed by a command only when not measuring and either
                                    // lockFlag is clear or waiting is set; waiting is cleared at
                                    // the same time.
                                    if (!PressureUtils.measuring) {
                                        if (!PressureUtils.lockFlag || PressureUtils.waiting) {
                                            PressureUtils.waiting = false;
                                            pendingValue = cleanPayload.get(1);
                                            out.sendCommand(new byte[]{});
                                        }
                                    }
                                    break;
                                }

                                // --------------------------------------------------------
                                // ACK / NACK Reply packets (0x03)
                                // --------------------------------------------------------
                                case 0x03: {
                                    // Payload byte 1 selects the reply handling: 0x80 may schedule
                                    // syncTime after 600 ms, 0x6B may send one command, and 0x78
                                    // with byte 2 = 0x55 may set busy.
                                    int ackLevel = cleanPayload.get(1);
                                    if (ackLevel < 0) ackLevel += 256;

                                    String tempAckStr = Objects.toString(cleanPayload.get(2));

                                    if (ackLevel == 0x80 && !PressureUtils.measuring) {
                                        if (lastMode == 0) {
                                            new Timer().schedule(
                                                    new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            syncTime(out);
                                                        }
                                                    },
                                                    600
                                            );
                                        }
                                    }
                                    if (ackLevel == 0x6b) {
                                        int count = PressureUtils.ackCount;

                                        // Only the first 0x6B reply can send, and only when
                                        // measuring or enableState is not "0"; ackCount rises on
                                        // every 0x6B reply regardless.
                                        if (PressureUtils.ackCount == 0) {
                                            String enableFlag = PressureUtils.enableState;

                                            if (PressureUtils.measuring || !PressureUtils.enableState.equals("0")) {
                                                out.sendCommand(new byte[]{});
                                            }
                                        }
                                        PressureUtils.ackCount++;
                                    }

                                    if (cleanPayload.get(2) == 0x55) {
                                        if (cleanPayload.get(1) == 0x78) {
                                            if (lastCmd == 0x08) {
                                                busy = true;
                                            }
                                        }
                                    } else {
                                        int repeatCount = cleanPayload.get(2);
                                    }
                                    break;
                                }
                            }

                        }

                        // Go on after its checksum: the second byte of a doubled 0xAA in it would read as a start
                        i = checksumIndex;
                    }//end if of packet if.


                }//end if of data byte.

            }//end for.


            //Clearing of Queue, but for a packet still to be completed
            receiveBuffer.subList(0, keepFrom).clear();

            //Callbacks to service
            callback.onBatteryLevel(batteryLevel);
            // These callbacks, together with onBatteryLevel just above, run after every completed
            // scan, in a fixed order, whether or not this notification held a full packet.
            // setCallback must be called first, otherwise the first call throws and the catch
            // below clears the buffer.
            callback.onSensorInfo(sensorMode, sensorStatus, sensorFlags, flagS);
            callback.onMessage(statusMessage);
            callback.onStatus(currentMode, statusBits, firmwareVersion, statusFlags);
            callback.onEvents(eventList);
            callback.onSerialNumber(deviceSerial);
            callback.onMode(pendingValue);
        } catch (Exception e) {
            // Any exception, such as a payload shorter than a handler reads or an unset callback,
            // drops all buffered bytes and skips the callbacks that remain.
            e.printStackTrace();
            receiveBuffer.clear();
            e.printStackTrace();
        }

    }

    @Override
    public void requestStatus(CommandSender out) {
        out.sendCommand(Commands.CMD_STATUS);
    }

    @Override
    public void requestData(CommandSender out) {
        // statusCode 1 or 2 each send one command, any other value sends nothing, and a null
        // sender is ignored.
        if (out != null) {

            int newMode = PressureUtils.statusCode;

            int mode = PressureUtils.statusCode;
            if (mode == 1) {
                out.sendCommand(new byte[]{}
                );
                return;
            }
            if (mode == 2) {
                out.sendCommand(new byte[]{}
                );
            }
        }
    }

    @Override
    public void requestFirmware(CommandSender out) {
        out.sendCommand(Commands.CMD_FIRMWARE);
    }

    /**
     * Handles unframed notifications by their exact length: 1, 12 or 19 bytes. Any other length,
     * including empty, changes nothing.
     */
    @Override
    public synchronized void onReceive(byte[] data, Context applicationContext) {

        int v = data.length;

        if (data.length > 0) {

            switch (data.length) {

                case 1:
                    // General event packet
                    int b = toUnsigned(data[0]);
                    // Maps the single byte to a channel: 1 to 25 give 0, 26 to 50 give 1, 51 to 75
                    // give 2, and 0 or 76 to 255 give 4; e.g. 60 gives 2.
                    if (b > 0 && b <= 25) {
                        PressureUtils.channelIndex = 0;
                    } else if (b > 25 && b <= 50) {
                        PressureUtils.channelIndex = 1;
                    } else if (b > 50 && b <= 75) {
                        PressureUtils.channelIndex = 2;
                    } else {
                        PressureUtils.channelIndex = 4;
                    }
                    break;
                case 12:
                    // Acknowledge packet
                    handleAck(data);
                    break;
                case 19:
                    // Device info packet
                    if (heartbeatTimer != null) {
                        heartbeatTimer.cancel();
                        heartbeatTimer = null;
                    }
                    parseDeviceInfo(data, applicationContext);
                    break;
            }
        }

    }

    /**
     * Converts signed byte to unsigned int.
     */
    public final int toUnsigned(byte b) {
        return b < 0 ? b + 256 : b;
    }

    /**
     * Stops polling, resets the pending state and sends a command.
     */
    public final void resetState(CommandSender out) {
        PressureUtils.busyFlag = false;
        PressureUtils.ackFlag = false;
        pendingCount = 0;
        elapsedTicks = 0;

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        out.sendCommand(new byte[]{});
    }

    /**
     * Generates human-readable status text from raw status bytes.
     */
    public final Object describeStatus(byte[] raw, Context ctx) {

        // Reversing the string puts its last character first, so the tests read from the end:
        // fault, warning and alert flags are checked in that order before a two-character field,
        // and the first match wins.
        String bin = ByteConversions.binaryPadded(ByteConversions.bytesToBinaryString(raw));
        String reversed = new StringBuffer(bin).reverse().toString();

        if (reversed.substring(0, 1).equals("1")) {
            return ctx.getString(StringIds.STATUS_FAULT);
        }
        if (reversed.substring(1, 2).equals("1")) {
            return ctx.getString(StringIds.STATUS_WARNING);
        }
        if (reversed.substring(2, 3).equals("1")) {
            return ctx.getString(StringIds.STATUS_ALERT);
        }
        if (reversed.substring(3, 5).equals("01")) {
            return ctx.getString(StringIds.STATUS_MODE_A);
        }
        if (reversed.substring(3, 5).equals("10")) {
            return ctx.getString(StringIds.STATUS_MODE_B);
        }

        return ctx.getString(StringIds.STATUS_UNKNOWN);
    }


    /**
     * Reads b3 as the most significant byte and builds a 32-bit unsigned value; BigInteger and
     * Long keep values above Integer.MAX_VALUE positive. The value is taken as seconds and added
     * to the reference instant epoch; e.g. b0 = 0x10 with the others 0 gives 16 seconds after it.
     */
    public final String decodeTimestamp(int b0, int b1, int b2, int b3) {
        try {
            if (b0 < 0) b0 += 256;
            if (b1 < 0) b1 += 256;
            if (b2 < 0) b2 += 256;
            if (b3 < 0) b3 += 256;

            // Little-endian: the last byte is the most significant
            String binary = padBits(Integer.toBinaryString(b3));
            binary += padBits(Integer.toBinaryString(b2));
            binary += padBits(Integer.toBinaryString(b1));
            binary += padBits(Integer.toBinaryString(b0));

            String decimalStr = new BigInteger(binary, 2).toString();

            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long epoch = fmt.parse("").getTime();
            long finalMillis = Long.parseLong(decimalStr) * 1000L + epoch;

            Date d = new Date(finalMillis);
            String result = fmt.format(d).toString();
            String check = fmt.format(d).toString();
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to the current time
            return DateUtils2.getNowFormatted(null);
        }
    }


    /**
     * Maps the type code in payload byte 2 to a string: 7 or 14 give TYPE_MAIN, 6 or 20
     * STATUS_WARNING, 2, 8, 10, 12 or 15 TYPE_B, 11 or 13 STATUS_FAULT, 9 or 19 TYPE_C, and any
     * other code STATUS_UNKNOWN.
     */
    public final Object getTypeMessage(List<Integer> payload, Activity applicationContext) {

        // TYPE_MAIN → type 7 or 14
        if (!(payload.get(2) == 7) && !(payload.get(2) == 14)) {
            // STATUS_WARNING → type 6 or 20
            if (!(payload.get(2) == 6) && !(payload.get(2) == 20)) {
                // TYPE_B
                if (!(payload.get(2) == 2)
                        && !(payload.get(2) == 8)
                        && !(payload.get(2) == 10)
                        && !(payload.get(2) == 12)
                        && !(payload.get(2) == 15)) {
                    // STATUS_FAULT
                    if (!(payload.get(2) == 11)
                            && !(payload.get(2) == 13)) {

                        //TYPE_C
                        if (!(payload.get(2) == 9)
                                && !(payload.get(2) == 19)) {
                            return applicationContext.getApplication()
                                    .getString(StringIds.STATUS_UNKNOWN);
                        } else {
                            return applicationContext.getApplication()
                                    .getString(StringIds.TYPE_C);
                        }

                    } else {
                        return applicationContext.getApplication()
                                .getString(StringIds.STATUS_FAULT);
                    }

                } else {
                    return applicationContext.getApplication()
                            .getString(StringIds.TYPE_B);
                }

            } else {
                return applicationContext.getApplication()
                        .getString(StringIds.STATUS_WARNING);

            }

        } else {
            return applicationContext.getApplication()
                    .getString(StringIds.TYPE_MAIN);
        }

    }

    /**
     * Ensures padding to 8 bits with leading zeros.
     */
    public final String padBits(String bits) {
        switch (bits.length()) {
            case 1:
                return "0000000" + bits;
            case 2:
                return "000000" + bits;
            case 3:
                return "00000" + bits;
            case 4:
                return "0000" + bits;
            case 5:
                return "000" + bits;
            case 6:
                return "00" + bits;
            case 7:
                return "0" + bits;
            default:
                return bits;
        }
    }

    /**
     * Stops the sensor session and requests info again after one second.
     */
    public final void stopSending(CommandSender out) {
        // Ends a batch and asks for the device info again one second after CMD_STOP. The cancelled
        // timer stays in pollTimer; startPolling cancels whatever it holds before creating a new
        // one.
        PressureUtils.busyFlag = false;
        PressureUtils.ackFlag = false;
        pendingCount = 0;
        elapsedTicks = 0;

        if (pollTimer != null) pollTimer.cancel();
        out.sendCommand(Commands.CMD_STOP);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                out.sendCommand(Commands.CMD_INFO);
            }
        }, 1000);
    }

    /**
     * Accepts only 4- or 8-character strings and returns 0 for null or any other length. An
     * 8-character string starting with '1' is read as two's complement, e.g. "11111111" gives -1,
     * while "1010" gives 10.
     */
    public static byte parseBinaryByte(String bits) {
        if (bits == null) return 0x00;
        int length = bits.length();

        if (length != 4 && length != 8) return 0x00;

        int value;
        if (length == 8) {
            if (bits.charAt(0) == '0') {
                value = Integer.parseInt(bits, 2);
            } else {
                value = Integer.parseInt(bits, 2) - 256;
            }
        } else {
            value = Integer.parseInt(bits, 2);
        }

        return (byte) value;
    }

    /**
     * Converts an integer to a 32-bit MSB-first binary string.
     */
    public final String toBinaryString32(int value) {
        String out = "";
        for (int bit = 31; bit >= 0; bit--) {
            int mask = 1 << bit;
            out += ((value & mask) != 0) ? "1" : "0";
        }
        return out;
    }

    /**
     * Starts periodic polling (every 1 second), resending the first queued sample command.
     * Stops when the third tick passes without acknowledgement.
     */
    public final void startPolling(CommandSender out) {
        tickCounter = 0;  // reset counter

        if (pollTimer != null) pollTimer.cancel();
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (tickCounter == 3 && !PressureUtils.ackFlag) {
                    // Reset + stop polling
                    stopAndReset(PacketParser.this, out);
                    PressureUtils.ackFlag = false;
                    if (pollTimer != null) pollTimer.cancel();
                    pollTimer = null;

                } else {
                    // Continue polling & resend current command
                    PressureUtils.busyFlag = true;

                    out.sendCommand(Commands.buildSampleCommand(
                            Commands.sampleQueue.get(0).getFirst(),
                            Commands.sampleQueue.get(0).getSecond(),
                            Commands.sampleQueue.get(0).getThird(),
                            Commands.sampleQueue.get(0).getFourth())
                    );
                }

                tickCounter++;
            }
        }, 0, 1000);
    }

    public static int getTickCounter(PacketParser parser) {
        return parser.tickCounter;
    }

    public static int incrementTickCounter(PacketParser parser) {
        return parser.tickCounter++;
    }

    /**
     * The path the poll task uses to reach resetState, which clears the counters, cancels and
     * nulls the timer and sends a command.
     */
    public static void stopAndReset(PacketParser parser, CommandSender out) {
        parser.resetState(out);
    }

    public static Timer getPollTimer(PacketParser parser) {
        return parser.pollTimer;
    }

    public static Timer setPollTimer(PacketParser parser, Timer t) {
        parser.pollTimer = t;
        return t;
    }

    /**
     * Returns exactly eight characters for the low 8 bits, most significant first, and ignores
     * higher bits; e.g. 0x93 gives "10010011", where character 3 is bit 4.
     */
    public static String toBitString(int value) {
        return "" + (byte) ((value >> 7) & 1) +
                (byte) ((value >> 6) & 1) +
                (byte) ((value >> 5) & 1) +
                (byte) ((value >> 4) & 1) +
                (byte) ((value >> 3) & 1) +
                (byte) ((value >> 2) & 1) +
                (byte) ((value >> 1) & 1) +
                (byte) (value & 1);
    }

    /**
     * Parses the 19-byte device info response.
     */
    public final void parseDeviceInfo(byte[] data, Context applicationContext) {

        PressureUtils.responded = true;

        // Convert signed bytes to unsigned ints
        int b1 = toUnsigned(data[1]);
        int b2 = toUnsigned(data[2]);
        int b3 = toUnsigned(data[3]);
        int b4 = toUnsigned(data[4]);
        int b5 = toUnsigned(data[5]);
        int b6 = toUnsigned(data[6]);
        int b7 = toUnsigned(data[7]);
        int b8 = toUnsigned(data[8]);
        int b9 = toUnsigned(data[9]);
        int b10 = toUnsigned(data[10]);
        int b11 = toUnsigned(data[11]);
        int b12 = toUnsigned(data[12]);
        int b13 = toUnsigned(data[13]);
        int b14 = toUnsigned(data[14]);
        int b15 = toUnsigned(data[15]);
        int b16 = toUnsigned(data[16]);

        int valueA = (b2 << 8) + b1;
        int valueB = (b4 << 8) + b3;
        int valueC = (b15 << 8) + b14;

        // Build ISO-ish timestamp (not used further)
        String timestamp = ((b8 << 8) + b7) + "-" +
                (b9 > 9 ? b9 : "0" + b9) + "-" +
                (b10 > 9 ? b10 : "0" + b10) + " " +
                (b11 > 9 ? b11 : "0" + b11) + ":" +
                (b12 > 9 ? b12 : "0" + b12) + ":" +
                (b13 > 9 ? b13 : "0" + b13);

        // Extract 2-byte status field
        byte[] statusBytes = new byte[]{data[18], data[17]};
        String statusBinary = ByteConversions.binaryPadded(ByteConversions.bytesToBinaryString(statusBytes));
        String reversedStatus = new StringBuffer(statusBinary).reverse().toString();

        busy = false;
        // Uses the signed bytes, but since a low byte stays within -128..127, the sum is zero only
        // when both bytes are zero.
        int statusValue = (data[18] << 8) + data[17];

        // No status bits set?
        if (statusValue == 0) {

            // Any zero reading marks the device busy; with all three nonzero, the values are
            // copied to PressureUtils only while measuring is set.
            if (valueA == 0 || valueB == 0 || valueC == 0) {
                busy = true;
            } else {
                boolean m = PressureUtils.measuring;

                if (m && !m) {
                    if (PressureUtils.resetCounter == 0) {
                        String ignore = DateUtils2.getNowFormatted(null);
                    }
                } else if (m || m) {
                    PressureUtils.valueA = valueA;
                    PressureUtils.valueB = valueB;
                    PressureUtils.valueC = valueC;
                }
            }

        } else {
            // Only a nonzero status replaces statusMessage here; a zero status leaves the previous
            // message in place.
            busy = true;
            statusMessage = describeStatus(statusBytes, applicationContext);
        }

        String dbgStatus = Objects.toString(statusMessage);
    }

    /**
     * Handles 12-byte packets. When bytes 10-11 are zero, marks the device enabled
     * and restarts the heartbeat timer.
     */
    public final void handleAck(byte[] data) {

        // Convert signed byte packets to unsigned ints
        int b7 = toUnsigned(data[7]);
        int b8 = toUnsigned(data[8]);
        int b9 = toUnsigned(data[9]);

        byte hi = data[11];
        byte lo = data[10];

        if (lastMode == 1) {

            if (!PressureUtils.measuring) {

                // The waiting flag is cleared only when lastMode is 1 and not measuring, under the
                // same lockFlag and waiting condition as the 0x31 handler.
                if (!PressureUtils.lockFlag || PressureUtils.waiting) {

                    // reset waiting flag
                    PressureUtils.waiting = false;
                }
            }
        }

        // Ignore the packet unless bytes 10-11 are zero
        hi = data[11];
        lo = data[10];

        // As in parseDeviceInfo, the signed sum is zero only when both bytes are zero, so this
        // return and the test below are exact opposites.
        if ((hi << 8) + lo != 0) {
            return;
        }

        if ((hi << 8) + lo == 0) {

            toUnsigned(data[1]);
            toUnsigned(data[2]);

            PressureUtils.timedOut = false;
            PressureUtils.responded = false;
        }

        // Enable device
        PressureUtils.enabled = true;

        // Start or restart a heartbeat timer
        heartbeatTimer = new java.util.Timer();

        TimerTask heartbeat = new TimerTask() {
            @Override
            public void run() {
                PressureUtils.enabled = true;
                busy = false;
            }
        };

        // Runs once after one second and sets enabled again and clears busy, unless a 19-byte
        // notification cancels it before then.
        heartbeatTimer.schedule(heartbeat, 1000);
    }
}
