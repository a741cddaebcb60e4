/*
 * Reassembles fixed 59-byte frames from incoming byte chunks, splits each frame into eight UTF-8
 * text fields and hands them to a listener as a ParsedPacket. sendRequest writes a request packet
 * and arms a 2-second timer. A complete frame arriving in onPayload sets frameReady and cancels
 * that timer; otherwise the timer reports onSendFailed. Both paths tell an OnBLEService context
 * that the send task ended.
 */
package com.brirotro.sdk.device;

import com.zendatro.utils.KeepNotProguard;
import com.zendatro.whealthService.OnBLEService;
import com.brirotro.sdk.listener.EventListener;
import com.brirotro.sdk.model.ParsedPacket;
import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.protocol3.FrameDispatcher;
import com.brirotro.sdk.util2.ConvertUtils;
import com.brirotro.sdk.util2.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public final class DeviceTask extends DataReceiver {

    public static final String TAG = "DeviceTask";

    /**
     * Holds the frame under assembly, and bufferPos is the next write index, from 0 to 59.
     */
    public final byte[] buffer = new byte[59];
    public int bufferPos = 0;
    /**
     * Set when a full frame is parsed and cleared by sendRequest or the timeout task, so the timer
     * can tell whether a reply came.
     */
    public boolean frameReady = false;

    public final FrameDispatcher bleWriter;
    public final DeviceContext bleDevice;
    public EventListener listener;
    /**
     * Pending timeout for the latest sendRequest, or null when none is armed; it is written only
     * under this object's lock.
     */
    public Timer timeoutTimer;

    public DeviceTask(DeviceContext bleDevice) {
        this.bleDevice = bleDevice;
        bleWriter = bleDevice.getFrameDispatcher();
    }

    @Override
    public void onPayload(byte[] bytes) {
        int count = bytes.length;

        // For example, with bufferPos 50 a 12-byte chunk exceeds the 9 free bytes, so it is
        // written from index 0 and the 50 buffered bytes are discarded.
        if (count > buffer.length - bufferPos) {
            // chunk does not fit the current frame: start over with this chunk
            bufferPos = 0;
            // A chunk longer than the whole buffer can never form a frame, so it is dropped and
            // bufferPos stays 0.
            if (count > buffer.length) {
                return;
            }
        }

        System.arraycopy(bytes, 0, buffer, bufferPos, count);
        bufferPos += count;

        // Only an exact fill completes a frame, and the position resets first so the next chunk
        // starts a new frame.
        if (bufferPos == 59) { // 如果长度够了
            bufferPos = 0;
            byte[] header = new byte[2];
            byte[] commandId = new byte[1];
            byte[] date = new byte[8];
            byte[] deviceId = new byte[8];
            byte[] data = new byte[2];
            byte[] status = new byte[1];
            byte[] battery = new byte[1];
            byte[] other = new byte[36];
            // Offsets are header 0 (2 bytes), commandId 2 (1), date 3 (8), deviceId 11 (8), data
            // 19 (2), status 21 (1), battery 22 (1) and other 23 (36), which sum to 59.
            System.arraycopy(buffer, 0, header, 0, 2);
            System.arraycopy(buffer, 2, commandId, 0, 1);
            System.arraycopy(buffer, 3, date, 0, 8);
            System.arraycopy(buffer, 11, deviceId, 0, 8);
            System.arraycopy(buffer, 19, data, 0, 2);
            System.arraycopy(buffer, 21, status, 0, 1);
            System.arraycopy(buffer, 22, battery, 0, 1);
            System.arraycopy(buffer, 23, other, 0, 36);

            // Marking the frame ready and cancelling the timer keeps the pending timeout from
            // reporting a failure for this request.
            frameReady = true;
            cancelTimer();

            // Every field, single bytes included, is decoded as UTF-8 text rather than as a
            // number.
            String headerText = ConvertUtils.bytesToUtf8(header);
            String commandIdText = ConvertUtils.bytesToUtf8(commandId);
            String dateText = ConvertUtils.bytesToUtf8(date);
            String deviceIdText = ConvertUtils.bytesToUtf8(deviceId);
            String dataText = ConvertUtils.bytesToUtf8(data);
            String statusText = ConvertUtils.bytesToUtf8(status);
            String batteryText = ConvertUtils.bytesToUtf8(battery);
            String otherText = ConvertUtils.bytesToUtf8(other);


            ParsedPacket parsedPacket = new ParsedPacket(headerText, commandIdText, dateText, deviceIdText, dataText, statusText, batteryText, otherText);

            if (listener != null) {
                listener.onPacket(parsedPacket);
            }
            // The context is told the send task ended only when it is an OnBLEService, here and on
            // timeout alike.
            if (bleDevice instanceof OnBLEService) {
                ((OnBLEService) bleDevice).onSendTaskEnded();
            }
        }
    }

    /**
     * Synchronized so that cancelling cannot interleave with sendRequest installing a new timer.
     */
    public final synchronized void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    @KeepNotProguard
    public void sendRequest() {
        // Cleared before writing so that a frame left from an earlier request does not count as
        // this request's reply.
        frameReady = false;
        // Sends command byte 0x0e with a one-byte payload through the device's frame dispatcher.
        bleWriter.sendPacket((byte) 0x0e, new byte[]{ (byte)0x8e});
        synchronized (this) {
        // Any earlier timeout is cancelled so only the latest request can report a failure.
        if(timeoutTimer != null){
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        final Timer timer = new Timer();
        timeoutTimer = timer;
        // report a failure if no complete frame arrived within 2 seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If a frame arrived but the task still ran, the flag is consumed and no failure
                // is reported.
                if (frameReady) {
                    frameReady = false;
                } else {
                    if (listener != null) {
                        DebugLog.debug(TAG, "*send failed* 0");
                        listener.onSendFailed();
                    }
                    if (bleDevice instanceof OnBLEService) {
                        ((OnBLEService) bleDevice).onSendTaskEnded();
                    }
                }
                // The timer thread is ended, and the field is cleared only if no newer request has
                // installed a different timer.
                synchronized (DeviceTask.this) {
                    timer.cancel();
                    if (timeoutTimer == timer) {
                        timeoutTimer = null;
                    }
                }
            }
        }, 2000L);
        }
    }

    @KeepNotProguard
    public void setListener(EventListener listener) {
        this.listener = listener;
    }
}
