/*
 * Turns device payloads into BT and ET temperatures, in one of two modes chosen by enable. With
 * option 201 set true, each payload holds one BT/ET pair that is reported at once, and the start
 * command is resent after every payload until disable clears keepRunning. Otherwise one command
 * with byte 0 is sent, each payload adds two pairs to the sample lists, and after six of each the
 * medians are reported and the device is set inactive. Reports go to the raw listener when one is
 * set, otherwise through TempTranslate and reportTemp to dataListener.
 */
package com.zendatro.whealthService.task;

import android.util.Pair;

import com.zendatro.utils.KeepNotProguard;
import com.brirotro.sdk.device.DeviceCommandBase;
import com.brirotro.sdk.listener.BodyTempListener;
import com.brirotro.sdk.listener.RawBodyTempListener;
import com.brirotro.sdk.entity.DeviceOption;
import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.util2.DebugLog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public final class BodyTempReader extends DeviceCommandBase {

    public RawBodyTempListener bodyTempListener;
    public BodyTempListener dataListener;
    /**
     * While true, every streaming payload re-sends the start command, so measuring continues until
     * disable clears it.
     */
    public boolean keepRunning;
    public final List<Integer> btSamples = new ArrayList<>();
    public final List<Integer> etSamples = new ArrayList<>();
    /**
     * Selects how onPayload reads a payload: 4 bytes holding one pair, or 8 bytes holding two.
     */
    public boolean singlePacketMode;

    public BodyTempReader(DeviceContext context) {
        super(context);
    }

    /**
     * The first two samples are skipped and the rest bubble-sorted; at most 102 samples fit. With
     * 6 samples it returns temp[2], the upper middle of the last four.
     */
    public static int computeMedian(List<Integer> samples) {
        int[] temp = new int[100];
        for (int i = 2; i < samples.size(); i++) {
            temp[i - 2] = samples.get(i);
        }
        for (int i = 0; i < samples.size() - 2; i++) {
            for (int j = 0; j < samples.size() - 3 - i; j++) {
                if (temp[j] > temp[j + 1]) {
                    int swap = temp[j];
                    temp[j] = temp[j + 1];
                    temp[j + 1] = swap;
                }
            }
        }
        int medianIndex = (samples.size() - 2) / 2;
        return temp[medianIndex];
    }

    private void startStreaming() {
        keepRunning = true;
        singlePacketMode = true;
        // Payload byte 2 here, against 0 in enable's batch branch, is the only difference between
        // the two start commands.
        bleWriter.sendPacket((byte) 2, new byte[]{2});
        bleDevice.setActive(true);
    }

    @Override
    public void onPayload(byte[] data) {
        if (singlePacketMode) {
            // Each value is an unsigned little-endian 16-bit number; bytes 0x2C then 0x3B give
            // 0x3B2C = 15148, which rawToTemp turns into 29.81.
            int tempBT = ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
            int tempET = ((data[3] & 0xFF) << 8) + (data[2] & 0xFF);
            float convertedBT = rawToTemp(tempBT);
            float convertedET = rawToTemp(tempET);
            DebugLog.error(BodyTempReader.class.getSimpleName(), "tempBT = " + convertedBT + " ,tempET = " + convertedET);
            // The raw listener gets ET first and BT second, and while it is set reportTemp and
            // dataListener are bypassed.
            if (bodyTempListener != null) {
                bodyTempListener.onTemperature(convertedET, convertedBT);
            } else {
                reportTemp(true, TempTranslate.getBodyTemp(convertedET, convertedBT));
            }
            if (keepRunning) {
                startStreaming();
            }
        } else {
            int btSample1 = ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
            int etSample1 = ((data[3] & 0xFF) << 8) + (data[2] & 0xFF);
            int btSample2 = ((data[5] & 0xFF) << 8) + (data[4] & 0xFF);
            int etSample2 = ((data[7] & 0xFF) << 8) + (data[6] & 0xFF);
            etSamples.add(etSample1);
            btSamples.add(btSample1);
            etSamples.add(etSample2);
            btSamples.add(btSample2);
            // Three 8-byte payloads reach six samples; later payloads push the size to 8, 10 and
            // on, so only one report is made until enable clears the lists.
            if (etSamples.size() == 6) {
                int medianBT = computeMedian(btSamples);
                int medianET = computeMedian(etSamples);
                float convertedBT = rawToTemp(medianBT);
                float convertedET = rawToTemp(medianET);
                bleDevice.setActive(false);
                DebugLog.logWithClass(BodyTempReader.class, "tempBT = " + convertedBT + " ,tempET = " + convertedET);
                if (bodyTempListener != null) {
                    bodyTempListener.onTemperature(convertedET, convertedBT);
                } else {
                    reportTemp(true, TempTranslate.getBodyTemp(convertedET, convertedBT));
                }
            }
        }
    }

    @Override
    public void enable(DeviceOption... options) {
        super.enable(options);
        boolean keepRunningOption = false;
        if (options.length > 0) {
            for (DeviceOption opt : options) {
                // Each option is used as an android.util.Pair with an Integer key in first; a key
                // of another type throws ClassCastException, and if key 201 repeats, the last one
                // wins.
                Pair pair = opt;
                // 201: continuous measurement flag
                if (((Integer) pair.first).intValue() == 201) {
                    keepRunningOption = (Boolean) pair.second;
                }
            }
        }
        // Clearing both lists restarts the six-sample batch count for this measurement.
        etSamples.clear();
        btSamples.clear();
        if (keepRunningOption) {
            startStreaming();
        } else {
            singlePacketMode = false;
            bleWriter.sendPacket((byte) 2, new byte[]{0});
        }
    }

    @Override
    public void disable() {
        super.disable();
        // Only stops re-arming: the next streaming payload is still reported but no longer
        // restarts the stream.
        keepRunning = false;
    }

    /**
     * Scales by 0.02 per unit, then subtracts 273.15: 15000 gives 300.0 − 273.15 = 26.85.
     */
    public final float rawToTemp(int rawValue) {
        return rawValue * 0.02f - 273.15f;
    }

    public void setBodyTempListener(RawBodyTempListener listener) {
        this.bodyTempListener = listener;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value and HALF_UP rounds it to one decimal, so
     * 36.75 becomes 36.8; without a dataListener the value is dropped, and isSingle is never read.
     */
    public final void reportTemp(boolean isSingle, double value) {
        double adjustedValue = new BigDecimal(value)
                .setScale(1, RoundingMode.HALF_UP).doubleValue();
        if (dataListener != null) {
            dataListener.onBodyTemperature(adjustedValue);
        }
    }

    @KeepNotProguard
    public void setDataListener(BodyTempListener listener) {
        // A raw listener replaces bodyTempListener and leaves dataListener as it was, so onPayload
        // then calls it directly instead of reportTemp.
        if (listener instanceof RawBodyTempListener) {
            bodyTempListener = (RawBodyTempListener) listener;
        } else {
            this.dataListener = listener;
        }
    }
}
