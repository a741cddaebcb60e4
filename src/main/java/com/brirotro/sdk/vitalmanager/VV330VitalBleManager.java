/*
 * Routes raw BLE notifications from a VV330 ECG patch either to its data parser or to command
 * handling, and tracks flash upload progress from patch status frames. onReceive picks a framing
 * by model and firmware. Legacy frames are split by length and checksum; newer ones by header, the
 * patch-frame check and the parser's own test. dispatchCommand sends checksummed FF FE status
 * frames to handleStatus and everything else to the pending RealCommand. handleStatus compares
 * each reported flash count with preFlashNum to raise progress, upload-finished and
 * PatchFinishEvent notifications. Most configuration calls pass straight to
 * ReceiveDataParser_VV330.
 */
package com.brirotro.sdk.vitalmanager;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.common.utils.log.IdentityLogger;
import com.brirotro.sdk.dataparser.vv330.ReceiveDataParser_VV330;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.codec.BitUtils;
import com.brirotro.sdk.utils.DateFormat;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.TimeUtils;

public class VV330VitalBleManager implements VitalDataHandler, IdentityLogger {
    public static final String LOG_TAG = "VV330_VitalBleManager";
    public Device device;
    public DataReceiveListener listener;
    public EcgDeviceMaster deviceMaster;
    public ReceiveDataParser_VV330 dataParser;
    /**
     * Holds the flash count from the previous status frame; null means none has been seen yet.
     * reset() sets it to 0, not null, so after a reset the next nonzero count is reported as a
     * change.
     */
    public Integer preFlashNum = null;

    public VV330VitalBleManager(EcgDeviceMaster deviceMaster, Device device, DataReceiveListener listener) {
        this.device = device;
        this.listener = listener;
        this.deviceMaster = deviceMaster;
        dataParser = new ReceiveDataParser_VV330(deviceMaster, device, listener);
    }

    @Override
    public void setBaseline(Device device, boolean baselineOpen) {
        dataParser.init(device, baselineOpen);
    }

    @Override
    public void setAutoAck(boolean autoAck) {
        dataParser.setAutoAck(autoAck);
    }

    public final void onReceiveLegacy(DeviceMaster deviceMaster, RealCommand realCommand, byte[] btValues) {
        // In the legacy framing anything over 20 bytes is a data packet. Shorter frames count as
        // commands only when computeChecksum and readChecksum match or they are patch frames.
        if (btValues.length > 20) {
            dataParser.receiveData(btValues);
            return;
        }
        int receivedChecksum = BitUtils.readChecksum(btValues);
        int computedChecksum = BitUtils.computeChecksum(btValues);
        // A short FF FE frame whose checksum does not match is not dispatched here; it is still
        // tried as a patch frame and otherwise logged.
        if (isHeaderValid(btValues)) {
            if (receivedChecksum == computedChecksum) {
                dispatchCommand(realCommand, btValues);
                return;
            }
        }
        if (isPatchFrame(btValues)) {
            dispatchCommand(realCommand, btValues);
            return;
        }
        logW(LOG_TAG, LogCommon.getPrefix(device, this) + ", confuse data: " + ByteUtils.byteToString(btValues));
    }

    /**
     * Readiness here means the parser's baseline is open, as set through setBaseline.
     */
    @Override
    public boolean isReady() {
        return dataParser.isBaselineOpen();
    }

    /**
     * Starts parser recording; reset() is the call that stops it.
     */
    @Override
    public void release() {
        dataParser.startRecording();
    }

    /**
     * Unlike the legacy path, FF FE frames are dispatched here without a checksum test, and
     * dispatchCommand checks the checksum only for status frames. Other frames reach the parser
     * only when parseData accepts them, so data packets are recognised by content rather than by
     * length.
     */
    public final void onReceiveNew(DeviceMaster deviceMaster, RealCommand realCommand, byte[] btValues) {
        if (isHeaderValid(btValues)) {
            dispatchCommand(realCommand, btValues);
            return;
        }
        if (isPatchFrame(btValues)) {
            dispatchCommand(realCommand, btValues);
            return;
        }
        if (dataParser.parseData(btValues)) {
            dataParser.receiveData(btValues);
            return;
        }
        logW(LOG_TAG, LogCommon.getPrefix(device, this) + ", confuse data: " + ByteUtils.byteToString(btValues));
    }

    /**
     * True when byte 0 is 0x37 and byte 1 is 0 to 3. Such frames lack the FF FE header, so
     * dispatchCommand hands them to realCommand.
     */
    public final boolean isPatchFrame(byte[] btValues) {
        return (btValues[0] & 0xFF) == 0x37
                && ((btValues[1] & 0xFF) == 0x00
                || (btValues[1] & 0xFF) == 0x01
                || (btValues[1] & 0xFF) == 0x02
                || (btValues[1] & 0xFF) == 0x03);
    }

    @Override
    public void setRetryPolicy(long errorCount, long gapTime, long delay) {
        dataParser.setErrorPolicy(errorCount, gapTime, delay);
    }

    @Override
    public void setUseAlgorithm(boolean useAlgorithm) {
        dataParser.setAlgorithmEnabled(useAlgorithm);
    }

    @Override
    public void onReceive(DeviceMaster deviceMaster, RealCommand realCommand, byte[] btValues) {
        if (btValues != null && btValues.length > 0) {
            // VV330_1 devices whose firmware compares below 2.1.0.0007 use the legacy framing.
            // That version itself, later ones and every other model use the new framing.
            if (DeviceInfoUtils.isVV330_1(device) && VersionUtils.compareVersion(device.getFwVersion(), "2.1.0.0007") < 0) {
                onReceiveLegacy(deviceMaster, realCommand, btValues);
            } else {
                onReceiveNew(deviceMaster, realCommand, btValues);
            }
        } else {
            logW(LOG_TAG, LogCommon.getPrefix(device, this) + ", empty btValues ...");
        }
    }

    public void setPreFlashNum(int preFlashNum) {
        this.preFlashNum = preFlashNum;
    }

    /**
     * Ignores every frame until deviceMaster reports ready, then branches on byte 2. Frames with
     * 0x0D, which dispatchCommand also forwards, match no branch and are dropped.
     */
    public final void handleStatus(byte[] btValues) {
        if (deviceMaster.isReady()) {
            if ((btValues[2] & 0xFF) == 0x07) {
                dataParser.onData(btValues);
            } else if ((btValues[2] & 0xFF) == 0x33) {
                // lead status change
                logI(LOG_TAG, LogCommon.getPrefix(device, this) + ", handleDataReceived -- onLeadStatusChange:" + (btValues[3] != (byte) 0x00));
                if (listener != null) {
                    listener.onLeadStatusChange(device, btValues[3] != (byte) 0x00);
                }
            } else if ((btValues[2] & 0xFF) == 0x34) {
                // patch status notify
                int cpuStatus = btValues[3] & 0xFF;
                // The decoded value is treated as seconds, so it is multiplied by 1000 before it
                // is stored and formatted.
                long timeStamp = TimeUtils.bytes2Time(btValues[4], btValues[5], btValues[6], btValues[7]);
                deviceMaster.setLastTime(timeStamp * 1000L);

                int flashStart = ByteUtils.byte2UnsignedInt(btValues[8], btValues[9]);
                int flashEnd = ByteUtils.byte2UnsignedInt(btValues[10], btValues[11]);
                int flashNum = ByteUtils.byte2UnsignedInt(btValues[15], btValues[12], btValues[13]);
                int ackStatus = ByteUtils.byte2UnsignedInt(btValues[14]);

                logD(LOG_TAG, LogCommon.getPrefix(device, this) + ", PATCH STATUS: cpuStatus = " + cpuStatus + ", timeStamp = " + timeStamp + "[" + DateFormat.format(timeStamp * 1000L, DateFormat.sPattern) + "]" + ", flashStart = " + flashStart + ", flashEnd = " + flashEnd + ", flashNum = " + flashNum + ", ackStatus = " + ackStatus + ", preFlashNum = " + preFlashNum);

                // The latest values are kept as extra info on deviceMaster and overwritten by each
                // status frame.
                deviceMaster.setExtraInfo("cpuStatus", cpuStatus);
                deviceMaster.setExtraInfo("timeStamp", timeStamp);
                deviceMaster.setExtraInfo("flashNum", flashNum);
                deviceMaster.setExtraInfo("ackStatus", ackStatus);

                // The first status frame after construction only seeds preFlashNum. No progress,
                // finish or PatchFinishEvent is raised for it, even when flashNum is 0.
                if (preFlashNum == null) {
                    preFlashNum = flashNum;
                    return;
                }

                // Progress is reported only when the count changes. preFlashNum is unboxed here,
                // so the comparison is numeric.
                if (listener != null && preFlashNum != flashNum) {
                    int flashPercent = flashNum;
                    // firmware 2.1.0.0007 and older: scale by 16
                    if (VersionUtils.compareVersion(DeviceInfoUtils.getFwVersion(device), "2.1.0.0007") <= 0) {
                        // For example, flashNum 3 is reported as 48 on firmware up to and
                        // including 2.1.0.0007, and as 3 on later firmware. Because this bound is
                        // inclusive while onReceive's is strict, 2.1.0.0007 itself uses the new
                        // framing but scaled progress.
                        flashPercent = flashNum * 16;
                    }
                    listener.onFlashStatusChange(device, flashPercent);
                }

                // Fires on the transition from nonzero to zero, e.g. preFlashNum 5 then flashNum
                // 0; a repeated 0 does not fire again.
                if (preFlashNum != 0 && flashNum == 0) {
                    logI(LOG_TAG, LogCommon.getPrefix(device, this) + ", handleDataReceived -- onFlashUploadFinish");
                    if (listener != null) {
                        listener.onFlashUploadFinish(device);
                    }
                }

                // Unlike the finish callback, this runs for every status frame with count 0 after
                // the first, whenever isPatchReady holds, not only on the transition.
                if (flashNum == 0 && isPatchReady()) {
                    EventBusHelper.getDefault().post(new PatchFinishEvent(device));
                }

                preFlashNum = flashNum;
            }
        }

    }


    @Override
    public void setProfile(Profile person) {
        dataParser.setProfile(person);
    }

    @Override
    public void stop() {
        dataParser.destroy();
    }

    @Override
    public void setMultiple(int multiple) {
        dataParser.setMultiple(multiple);
    }

    /**
     * Reads bytes 0 and 1, so the array needs at least two bytes.
     */
    public final boolean isHeaderValid(byte[] btValues) {
        return (btValues[0] & 0xFF) == 0xFF && (btValues[1] & 0xFF) == 0xFE;
    }

    public final void dispatchCommand(RealCommand realCommand, byte[] btValues) {
        if (isHeaderValid(btValues)
                && ((btValues[2] & 0xFF) == 0x07 || (btValues[2] & 0xFF) == 0x0D || (btValues[2] & 0xFF) == 0x33 || (btValues[2] & 0xFF) == 0x34)) {
            // Status frames that fail the checksum are dropped here and never reach realCommand.
            if (BitUtils.isChecksumValid(btValues)) {
                handleStatus(btValues);
            }
        } else if (realCommand != null) {
            realCommand.parseResponse(btValues);
        } else {
            logW(LOG_TAG, LogCommon.getPrefix(device, this) + ", command is null");
        }
    }

    @Override
    public BatteryInfo getBatteryInfo(byte chargeState, byte voltageLevel, byte[] voltageByteArray) {
        return dataParser.parseBattery(chargeState, voltageLevel, voltageByteArray);
    }

    @Override
    public void parseBytes(byte[] btValues) {
        dataParser.onData(btValues);
    }

    @Override
    public void reset() {
        preFlashNum = 0;
        dataParser.reset();
        dataParser.stopRecording();
    }

    /**
     * Looks up the hub's current DeviceMaster for the device instead of using the field, and reads
     * the flags from that master's Device. Returns false when that master is not ready or either
     * flag is missing. Otherwise it returns true when either flag is false, e.g. lead true and
     * sampling false gives true.
     */
    public final boolean isPatchReady() {
        DeviceMaster deviceMaster = DeviceHub.getInstance().getDeviceHandler(device);
        if (!deviceMaster.isReady()) {
            return false;
        }
        Device device = deviceMaster.getDevice();
        Boolean leadStatus = (Boolean) device.getExtraInfo("patchLeadStatus");
        Boolean samplingStatus = (Boolean) device.getExtraInfo("patchSamplingStatus");
        if (leadStatus == null || samplingStatus == null) {
            return false;
        }
        return !leadStatus || !samplingStatus;
    }

    /**
     * Posted on the default event bus when a status frame reports flash count 0 and isPatchReady
     * holds.
     */
    public static class PatchFinishEvent {
        public Device device;

        public PatchFinishEvent(Device device) {
            this.device = device;
        }
    }
}
