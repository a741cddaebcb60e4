/*
 * Drives a byte-level command protocol over a CommandSender. Each outgoing command is a list that
 * starts with 0xAA, then a length byte, a command code, parameters and a checksum, passed through
 * HomeUtil.removeEscapeBytes before sending. parseData collects incoming bytes in buffer, finds
 * 0xAA-framed packets, checks their checksums and branches on the first payload byte to update
 * measurement, wear state, version, device and window fields. It then pushes the current state to
 * the DeviceCallback2. commandType records which command was sent last, and the Timer helpers
 * resend a command when the expected reply has not changed the shared fields in time.
 */
package com.brirotro.sdk.protocol2;

import android.app.Activity;

import com.brirotro.sdk.callback3.ConnectionCallback;
import com.brirotro.sdk.util.BluetoothPrefs;
import com.brirotro.sdk.util.CommandSender;
import com.brirotro.sdk.util.DateUtils2;
import com.brirotro.sdk.util.HomeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceController2 implements ConnectionCallback {

    public DeviceCallback2 callback;
    /**
     * Raw incoming bytes persist across parseData calls until a handled frame clears them, so a
     * frame split over several reads is completed on a later call.
     */
    public List<Byte> buffer = new ArrayList<>();
    public boolean ready = true;

    /**
     * Static, like wearState, measuring and firmwareVersionText, so the value is shared by every
     * instance.
     */
    public static int protocolVersion = 4;
    public static String firmwareVersionText  = "";

    public String deviceId;

    /**
     * Code of the last command sent: 0 handshake, 1 segment request, 2 block request, 3 sync
     * request, 4 stop; a type-3 reply only ends the handshake retries while this is 0.
     */
    public int commandType = 0;
    /**
     * Set by a type-3 reply to a handshake; the retry timer stops resending once it is true.
     */
    public boolean stopRequested = false;
    public static int wearState = 0;

    /**
     * Values handed to setWearState for wearState 0, 1 and 2 respectively.
     */
    public static final int LEVEL_LOW = 3;
    public static final int LEVEL_MID = 4;
    public static final int LEVEL_HIGH = 5;

    public static boolean measuring = false;
    public int dataLength = 0;
    /**
     * Little-endian 16-bit positions taken from a type-20 reply; the timed checks compare against
     * windowStart to tell whether a reply has arrived.
     */
    public int windowStart = 0;
    public int windowEnd = 0;
    public int totalSize = 0;
    public int blockSize = 0;
    public double measurement;
    public String hardwareVersion;


    public static int retryCount;

    /**
     * Turns a signed byte into 0..255; for example 0xAA, held as -86, becomes 170.
     */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Minimum payload length for each reply type, so that every index read by its branch below
     * exists. Type 17 reads bytes 2 and 3 only when byte 1 is 0, which is why it needs 4 bytes
     * then and 2 otherwise.
     */
    private static int minPayloadSize(List payload) {
        switch ((Byte) payload.get(0)) {
            case 17:
                return payload.size() > 1 && ((Byte) payload.get(1)) == 0 ? 4 : 2;
            case 18:
                return 7;
            case 20:
                return 5;
            case 21:
                return 9;
            case 22:
                return 3;
            default:
                return 1;
        }
    }




    @Override
    public void startHandshake(CommandSender commandSender) {
        // Four time values that are truncated to their low 8 bits when cast to byte below.
        int[] timeBytes = HomeUtil.toBytesSince2000();
        List<Byte> command = new ArrayList<>();
        command.add((byte) -86);
        // The length byte counts every byte after itself, including the checksum: seven command
        // bytes plus the checksum gives 8. The other commands follow the same rule.
        command.add((byte) 8);
        command.add((byte) 107);
        command.add((byte) 0);
        command.add((byte) timeBytes[0]);
        command.add((byte) timeBytes[1]);
        command.add((byte) timeBytes[2]);
        command.add((byte) timeBytes[3]);
        command.add((byte) 0);
        // The checksum adds every byte from the command code onward and leaves out the marker and
        // the length byte. Summing into a byte wraps, so a total of 300 is sent as 44.
        byte checksum = 0;

        for (int j = 2; j < command.size(); j++) {


            checksum += command.get(j);


        }



        command.add(checksum);







        if (commandSender != null) {

            commandSender.sendCommand(HomeUtil.removeEscapeBytes(command));

            // Resetting stopRequested here means every call, including the timer's own resend,
            // restarts the retry loop until a type-3 reply arrives.
            commandType = 0;
            stopRequested = false;
            scheduleRetry(commandSender);


        }
    }

    @Override
    public void scheduleRetry(CommandSender commandSender) {
        // Each retry is a one-shot timer on its own background thread. After 3000 ms it either
        // stops or resends the handshake, and the resend schedules the next retry, so handshakes
        // repeat every 3 seconds until stopRequested is set.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopRequested) {
                    timer.cancel();
                } else {
                    timer.cancel();
                    startHandshake(commandSender);
                }
            }
        }, 3000);



    }

    @Override
    public void stopMeasurement(CommandSender commandSender) {
        // Sets the measuring flag to true, and sends a checksum of 103, which is the code 103 plus
        // the parameter 0.
        commandType = 4;


        DeviceController2.measuring = true;
        List<Byte> command = new ArrayList<>();

        command.add((byte) -86);
        command.add((byte) 3);
        command.add((byte) 103);
        command.add((byte) 0);

        command.add((byte) 103);
        if (commandSender != null) {
            commandSender.sendCommand(HomeUtil.removeEscapeBytes(command));
        }
    }

    @Override
    public void sendSyncRequest(int mode,Activity act, CommandSender commandSender) {


        List<Byte> command = new ArrayList<>();

        command.add((byte) -86);
        command.add((byte) 4);
        command.add((byte) 106);
        // The mode goes out as a single byte; with mode 1 the checksum is 106 + 1 + 0 = 107.
        command.add((byte) mode);
        command.add((byte) 0);



        int checksum = 0;

        for (int j = 2; j < command.size(); j++) {


            checksum += command.get(j);


        }



        command.add((byte) checksum);




        if (commandSender != null) {
            commandSender.sendCommand(HomeUtil.removeEscapeBytes(command));

        }
        commandType = 3;

        DeviceController2.measuring = false;
        // Records the current time, formatted "yyyy-MM-dd HH:mm", through BluetoothPrefs every
        // time a sync request is built, even when commandSender is null.
        BluetoothPrefs.saveSyncTime(act,DateUtils2.getNowFormatted("yyyy-MM-dd HH:mm"));

    }

    @Override
    public void scheduleResponseCheck(final int sequence, final CommandSender commandSender) {
        // After 5000 ms, if windowStart still equals the requested sequence because no type-20
        // reply has moved it, the segment request is sent again once.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (sequence == windowStart) {
                    timer.cancel();
                    requestSegment(windowStart, commandSender);
                } else {
                    timer.cancel();
                }
            }
        }, 5000);
    }

    @Override
    public void scheduleNextCheck(final int sequence, final CommandSender commandSender) {
        // After 15000 ms the next block is requested only if windowStart is exactly one past the
        // given sequence and reportEnabled is still true; otherwise the timer just ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (sequence == windowStart-1 && reportEnabled) {
                    timer.cancel();
                    requestBlock(windowStart, commandSender);

                } else {
                    timer.cancel();
                }
            }
        }, 15000);
    }

    @Override
    public void setCallback(DeviceCallback2 deviceCallback) {
        this.callback = deviceCallback;
    }

    public interface DeviceCallback2 {
        void setWeight(Double valueFactored);
        void setMajorVersion(final String protocolMajorVersion);
        void setDeviceId(final String deviceId);
        void setFirmwareVersion(final String firmware);
        void setWearState(final int value);
    }

    /**
     * Gate checked by scheduleNextCheck before it requests another block.
     */
    public boolean reportEnabled = true;

    @Override
    public synchronized void parseData(byte[] data, CommandSender commandSender) {



        if (data != null) {




            for (int j = 0; j < data.length; j++) {
                buffer.add(data[j]);
            }
            buffer.size();
            int size = buffer.size();
            for (int j = 0; j < buffer.size(); j++) {
                // A frame starts at a 0xAA that has at least one byte after it; when that next
                // byte is also 0xAA, the pair is an escaped data byte and not a frame start.
                if (buffer.get(j) == -86 && j < size - 1) {
                    int lengthIndex = j + 1;

                    if (buffer.get(lengthIndex) != -86) {
                        int length = toUnsigned(buffer.get(lengthIndex));
                        // The frame is not complete yet, so parsing returns and keeps the buffered
                        // bytes for the next call; the callback is skipped on that call.
                        if (lengthIndex + length > size) {
                            return;
                        }
                        // Unlike outgoing commands, the incoming checksum starts from the length
                        // byte and then adds each payload byte modulo 256.
                        int checksum = length;
                        int offset = 0;
                        int payloadLength;
                        // a doubled 0xAA inside the frame is one escaped byte and extends the frame
                        while (true) {
                            payloadLength = length - 1;
                            if (offset >= payloadLength || lengthIndex + length > size) {
                                break;
                            }
                            // A 0xAA inside the frame must be followed by a second 0xAA. If the
                            // second byte has not arrived yet, or a different byte follows,
                            // parsing returns and leaves the buffer as it is.
                            if (buffer.get(lengthIndex + offset + 1) == -86) {
                                if (lengthIndex + offset + 2 >= size) {
                                    return;
                                }
                                if (buffer.get(lengthIndex + offset + 2) != -86) {
                                    return;
                                }
                                offset++;
                                length++;
                            }
                            checksum = (checksum + toUnsigned(buffer.get(lengthIndex + offset + 1))) % 256;
                            offset++;
                        }

                        // The checksum byte sits right after the payload, at the length index plus
                        // the length, which has grown by one for each escape.
                        int checksumIndex = length + lengthIndex;
                        if (checksumIndex >= size) {
                            return;
                        }

                        int receivedChecksum = toUnsigned(buffer.get(checksumIndex));
                        // On a mismatch, scanning moves on to the next byte position and nothing
                        // is removed from the buffer.
                        if (receivedChecksum != checksum % 256 && (receivedChecksum = 256 + receivedChecksum) != checksum % 256) {
                            continue;
                        }


                        List payload = new ArrayList();
                        // Copies payload bytes and skips the second byte of each doubled 0xAA. For
                        // example, raw bytes 0x11, 0xAA, 0xAA, 0x05 give the payload 0x11, 0xAA,
                        // 0x05.
                        for (int k = 0; k < payloadLength; k++) {
                            int index = lengthIndex + k + 1;
                            payload.add(buffer.get(index));
                            if (buffer.get(index) == -86 && buffer.get(lengthIndex + k + 2) == -86) {
                                k++;
                            }
                        }
                        // A payload too short for its type empties the whole buffer; the scan then
                        // ends because the loop bound reads buffer.size().
                        if (payload.isEmpty() || payload.size() < minPayloadSize(payload)) {
                            buffer.clear();
                            continue;
                        }
                        byte byteValue =(Byte) payload.get(0);
                        if (byteValue != 1) {
                            if (byteValue != 2) {
                                if (byteValue != 3) {
                                    if (byteValue != 17) {
                                        if (byteValue != 18) {
                                            // A payload type with no case here leaves the buffer
                                            // untouched, and scanning continues at the next byte.
                                            switch (byteValue) {
                                                case 20:
                                                    // Little-endian 16-bit values: bytes 0x10 and 0x01
                                                    // give 16 + 1 * 256 = 272.
                                                    windowStart = toUnsigned((Byte)payload.get(1)) + toUnsigned((Byte)payload.get(2)) * 256;
                                                    windowEnd = toUnsigned((Byte)payload.get(3)) + toUnsigned((Byte)payload.get(4)) * 256;
                                                    for (int index = 5; index + 1 < payload.size(); index += 2) {
                                                        if (((Byte)payload.get(index)) < 0) {
                                                            ((Byte)payload.get(index)).byteValue();
                                                        } else {
                                                            ((Byte)payload.get(index)).byteValue();
                                                        }
                                                        if (((Byte)payload.get(index + 1)) < 0) {
                                                            ((Byte)payload.get(index + 1)).byteValue();
                                                        } else {
                                                            ((Byte)payload.get(index + 1)).byteValue();
                                                        }

                                                    }


                                                    HomeUtil.compactDate(hardwareVersion);
                                                    buffer.clear();
                                                    break;
                                                case 21:
                                                    // Bytes 3–6 are passed as signed byte values here,
                                                    // while the type-18 branch first converts its bytes
                                                    // to 0..255.
                                                    blockSize = toUnsigned((Byte)payload.get(1)) + toUnsigned((Byte)payload.get(2)) * 256;
                                                    totalSize = toUnsigned((Byte)payload.get(7)) + toUnsigned((Byte)payload.get(8)) * 256;
                                                    int[] bootDateInts = new int[4];
                                                    bootDateInts[0] = ((Byte)payload.get(3));
                                                    bootDateInts[1] = ((Byte)payload.get(4));
                                                    bootDateInts[2] = ((Byte)payload.get(5));
                                                    bootDateInts[3] = ((Byte)payload.get(6));
                                                    hardwareVersion = HomeUtil.bytesToDateTime(bootDateInts);
                                                    buffer.clear();
                                                    break;
                                                case 22:


                                                    // A nonzero count starts segment transfer at the
                                                    // current windowStart; a zero count resets
                                                    // dataLength and clears the measuring flag.
                                                    int count = toUnsigned((Byte)payload.get(1)) + toUnsigned((Byte)payload.get(2)) * 256;
                                                  buffer.clear();
                                                    if (count > 0) {
                                                        dataLength = count;
                                                        requestSegment(windowStart, commandSender);
                                                    } else {
                                                        dataLength = 0;
                                                        measuring = false;
                                                    }
                                                    buffer.clear();

                                                    break;
                                            }
                                        } else {

                                            // Only the low four bits of byte 1 are kept: 0x35
                                            // gives 5.
                                            if (((Byte)payload.get(1)) < 0) {
                                                protocolVersion = (((Byte)payload.get(1)) + 256) % 16;
                                            } else {
                                                protocolVersion = ((Byte)payload.get(1)) % 16;
                                            }



                                            byte major = ((Byte)payload.get(2));


                                            // The high and low nibbles of byte 2 become
                                            // "major.minor": 0x23 gives "2.3".
                                            firmwareVersionText = Integer.toString(toUnsigned(major)/16) + "." + Integer.toString(toUnsigned(major)%16);


                                            int part0 = (((Byte)payload.get(3)) < 0 ? ((Byte)payload.get(3)) + 256 : ((Byte)payload.get(3)));
                                            int part1 = (((Byte)payload.get(4)) < 0 ? ((Byte)payload.get(4)) + 256 : ((Byte)payload.get(4)));
                                            int part2 = (((Byte)payload.get(5)) < 0 ? ((Byte)payload.get(5)) + 256 : ((Byte)payload.get(5)));
                                            int part3 = (((Byte)payload.get(6)) < 0 ? ((Byte)payload.get(6)) + 256 : ((Byte)payload.get(6)));

                                            buffer.clear();
                                            int[] bootDateInts = new int[4];
                                            bootDateInts[0] = part0;
                                            bootDateInts[1] = part1;
                                            bootDateInts[2] = part2;
                                            bootDateInts[3] = part3;

                                            // The four unsigned bytes 3–6 are turned into a
                                            // date-time string that is used as the device id.
                                            this.deviceId = HomeUtil.bytesToDateTime(bootDateInts);

                                        }


                                    } else {
                                        List list = payload;

                                        // Byte 1 selects the wear state. Only state 0 carries a
                                        // reading, so for states 1 and 2 the previous measurement
                                        // is reported again.
                                        if (((Byte)list.get(1)).byteValue() == 0) {
                                            wearState = 0;
                                            byte highmeasurementByte = ((Byte)list.get(3)).byteValue();
                                            byte lowmeasurementByte = ((Byte)list.get(2)).byteValue();

                                            int highmeasurement = highmeasurementByte;
                                            int lowmeasurement = lowmeasurementByte;
                                            if (highmeasurement < 0) highmeasurement = 256 + highmeasurement;
                                            if (lowmeasurement < 0) lowmeasurement= 256 + lowmeasurement;

                                            // The reading is little-endian in hundredths: low byte
                                            // 0x34 (52) and high byte 0x12 (18) give 18 * 256 + 52
                                            // = 4660, which becomes 46.60.
                                            int raw = highmeasurement *256+lowmeasurement;
                                            double first = 0.01;
                                            measurement = raw * first;
                                        } else if (((Byte)list.get(1)).byteValue() == 1) {
                                            wearState = 1;




                                        } else if (((Byte)list.get(1)).byteValue() == 2) {
                                            wearState = 2;
                                        }
                                        buffer.clear();
                                    }
                                } else {

                                    // A type-3 reply ends the handshake retry loop only when the
                                    // handshake was the last command sent.
                                    if (commandType == 0) {
                                        stopRequested = true;

                                    }


                                    buffer.clear();
                                }
                            } else {
                                buffer.clear();
                            }
                        } else {
                            buffer.clear();
                        }
                    }
                }
            }

            // This runs on every call that gets through the whole buffer, even when no new frame
            // was parsed, so the callback sees the current values each time.
            if (callback != null) {
                callback.setWeight(measurement);
                if (wearState ==0) {
                    callback.setWearState(LEVEL_LOW);
                }
                if (wearState ==1) {
                    callback.setWearState(LEVEL_MID);
                }
                if (wearState ==2) {
                    callback.setWearState(LEVEL_HIGH);
                }


                callback.setMajorVersion(""+protocolVersion);
                callback.setFirmwareVersion(""+firmwareVersionText);
                callback.setDeviceId(deviceId);
            }








        }
    }

    @Override
    public void requestBlock(int windowStart,CommandSender commandSender)
    {


        List<Byte> command = new ArrayList<>();
        command.add((byte) -86);
        command.add((byte) 7);
        command.add((byte) 105);
        // The two bytes come from HomeUtil.splitShort and are sent in the order it returns them,
        // followed by three zero bytes.
        int[] convertedLocation = HomeUtil.splitShort(windowStart);





        command.add((byte) convertedLocation[0]);
        command.add((byte) convertedLocation[1]);
        command.add((byte) 0);
        command.add((byte) 0);
        command.add((byte) 0);

        int checksum = 0;

        for (int j = 2; j < command.size(); j++) {


            checksum += command.get(j);


        }



        command.add((byte) checksum);

        if (commandSender != null) {
            commandSender.sendCommand(HomeUtil.removeEscapeBytes(command));
        }

        // Set even when commandSender is null, unlike requestSegment, which sets commandType only
        // after actually sending.
        commandType = 2;



    }

    @Override
    public void requestSegment(int windowStart,CommandSender commandSender) {
        List<Byte> command = new ArrayList<>();
        command.add((byte) -86);
        command.add((byte) 5);
        command.add((byte) 104);
        command.add((byte) 0);
        int[] convertedLocation = HomeUtil.splitShort(windowStart);


        command.add((byte) convertedLocation[0]);
        command.add((byte) convertedLocation[1]);

        int checksum = 0;

        for (int j = 2; j < command.size(); j++) {
            checksum += command.get(j);


        }



        command.add((byte) checksum);

        if (commandSender != null) {
            commandSender.sendCommand(HomeUtil.removeEscapeBytes(command));
            commandType = 1;
        }


    }



}
