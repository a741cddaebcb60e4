/*
 * Holds one snapshot of a patch's reported state: sampling and lead flags, ECG and acceleration
 * sample frequencies, battery, work mode, several nullable on/off switches, and an open-ended
 * extras map. Nullable Boolean fields use null to mean "not set", and toString prints only the
 * ones that hold a value. toString builds its text from the private get...String helpers in a
 * fixed order. SampleFrequency turns an integer code into a frequency constant. FirmwareStatus and
 * Key are standalone holders that no other member of this class uses.
 */
package com.brirotro.sdk.model;

import com.brirotro.sdk.command.vv330_1.ABPM_DataType_Control;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PatchStatusInfo implements Serializable {
    private static final long serialVersionUID = 4509278838897589820L;
    /**
     * sampling and leadOn are primitives that start as false, so toString always prints them.
     */
    public boolean sampling = false;
    public boolean leadOn = false;
    /**
     * These defaults stay until a setter replaces them; toString never prints ecgSampleFrequency,
     * accSampleFrequency or samplingMultiple.
     */
    public int ecgSampleFrequency = 128;
    public int accSampleFrequency = 5;
    public int samplingMultiple = 1;

    public BatteryInfo batteryInfo;
    public WorkMode mode;
    /**
     * Null means no value was set, and toString then leaves this entry out.
     */
    public Boolean uploading;//是否正在运行离线文件上传
    @Deprecated
    public SampleFrequency sampleFrequency;

    public ABPM_DataType_Control.DataType dataType;

    /**
     * toString prints baseLineAlgoOpen, RTSDataSend and RTSDataSaveToFlash only when they are
     * non-null; it never prints flashChannelEnable or RTSChannelEnable.
     */
    public Boolean baseLineAlgoOpen;//BaseLine算法状态
    public Boolean RTSDataSend;//是否开启实时数据发送
    public Boolean RTSDataSaveToFlash;//是否开启实时flash写入
    public Boolean flashChannelEnable;//开启flash写道
    public Boolean RTSChannelEnable;//开启实时数据发送通道


    /**
     * setExtras replaces this map outright, and getExtras hands out the live map, so a caller's
     * edits change this object.
     */
    public Map<String, Object> extras = new HashMap<>();

    public interface Key {
        @Deprecated
        String enable = "enable";

        String accSamplingEnable = "accSamplingEnable";
        String leadOffAccEnable = "leadOffAccEnable";//导联脱落加速度开关
    }

    /**
     * Each fragment helper returns either "" or text that starts with ", ", so toString can join
     * them without checking which ones are present.
     */
    private String getWorkModeString() {
        if (mode != null) return ", mode=" + mode;
        return "";
    }

    private String getUploadingString() {
        if (uploading != null) return ", uploading=" + uploading;
        return "";
    }

    private String getSamplingString() {
        return ", sampling=" + sampling;
    }

    private String getLeadOnString() {
        return ", leadOn=" + leadOn;
    }

    private String getSampleFrequencyString() {
        if (sampleFrequency != null) return ", sampleFrequency=" + sampleFrequency.toString();
        return "";
    }

    /**
     * This fragment has no leading comma because it comes first; when batteryInfo is null, the
     * output starts "PatchStatusInfo{, sampling=false, leadOn=false...".
     */
    private String getBatteryInfoString() {
        if (batteryInfo != null) return "batteryInfo=" + batteryInfo.toShortString();
        return "";
    }

    private String getBaseLineAlgoOpenString() {
        if (baseLineAlgoOpen != null) return ", baseLineAlgoOpen=" + baseLineAlgoOpen;
        return "";
    }

    /**
     * The printed label is RTSDataOpen, not the field name RTSDataSend.
     */
    private String getRTSDataOpenString() {
        if (RTSDataSend != null) return ", RTSDataOpen=" + RTSDataSend;
        return "";
    }

    private String getRTSFlashSaveString() {
        if (RTSDataSaveToFlash != null) return ", RTSFlashSave=" + RTSDataSaveToFlash;
        return "";
    }

    public enum SampleFrequency {

        _250(0x00),
        _128(0x04),;

        public int value;

        /**
         * Does a linear scan by code and returns null for an unknown code: 0x04 gives _128, and 1
         * gives null. It overloads the built-in valueOf(String) and does not replace it.
         */
        public static SampleFrequency valueOf(int value) {
            SampleFrequency[] values = SampleFrequency.values();
            for (SampleFrequency frequency : values) {
                if (frequency.value == value) {
                    return frequency;
                }
            }

            return null;
        }

        SampleFrequency(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            switch (this) {
                case _128:
                    return "128Hz";
                case _250:
                    return "250Hz";
            }
            // Reached only if a constant is added without a matching case.
            return "Unknown Hz";
        }
    }

    public static class FirmwareStatus {
        public long timeStamp;
        public int cpuStatus;
        public int flashStart;//flash已使用的最开始地址
        public int flashEnd;//flash已使用的最靠后的地址
        public int flashNum;//flash上操作过的段数
        public int ackStatus;//是否处于升级信息确认阶段状态
    }

    @Override
    public String toString() {
        return "PatchStatusInfo{" +
                getBatteryInfoString() +
                getWorkModeString() +
                getUploadingString() +
                getSamplingString() +
                getLeadOnString() +
                getSampleFrequencyString() +
                getBaseLineAlgoOpenString() +
                getRTSDataOpenString() +
                getRTSFlashSaveString() +
                '}';
    }

    public BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }

    public void setBatteryInfo(BatteryInfo batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    /**
     * Boxes the primitive field, so it never returns null.
     */
    public Boolean isSampling() {
        return sampling;
    }

    public Boolean isLeadOn() {
        return leadOn;
    }

    public WorkMode getMode() {
        return mode;
    }

    public void setMode(WorkMode mode) {
        this.mode = mode;
    }

    @Deprecated
    public SampleFrequency getSampleFrequency() {
        return sampleFrequency;
    }

    @Deprecated
    public void setSampleFrequency(SampleFrequency sampleFrequency) {
        this.sampleFrequency = sampleFrequency;
    }

    public void setEcgSampleFrequency(int sampleFrequency) {
        this.ecgSampleFrequency = sampleFrequency;
    }

    public int getEcgSampleFrequency() {
        return ecgSampleFrequency;
    }

    public int getAccSampleFrequency() {
        return accSampleFrequency;
    }

    public void setAccSampleFrequency(int accSampleFrequency) {
        this.accSampleFrequency = accSampleFrequency;
    }

    public int getSamplingMultiple() {
        return samplingMultiple;
    }

    public void setSamplingMultiple(int samplingMultiple) {
        this.samplingMultiple = samplingMultiple;
    }

    public Boolean getRTSDataSend() {
        return RTSDataSend;
    }

    public void setRTSDataSend(Boolean RTSDataSend) {
        this.RTSDataSend = RTSDataSend;
    }

    public Boolean getRTSDataSaveToFlash() {
        return RTSDataSaveToFlash;
    }

    public void setRTSDataSaveToFlash(Boolean RTSDataSaveToFlash) {
        this.RTSDataSaveToFlash = RTSDataSaveToFlash;
    }

    public Boolean getBaseLineAlgoOpen() {
        return baseLineAlgoOpen;
    }

    public void setBaseLineAlgoOpen(Boolean baseLineAlgoOpen) {
        this.baseLineAlgoOpen = baseLineAlgoOpen;
    }

    public Boolean getUploading() {
        return uploading;
    }

    public void setUploading(Boolean uploading) {
        this.uploading = uploading;
    }

    public void setLeadOn(Boolean leadOn) {
        this.leadOn = leadOn;
    }

    public void setSampling(Boolean sampling) {
        this.sampling = sampling;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException at the caller's
     * assignment, not here; an absent key and a key mapped to null both give null.
     */
    public <T> T getExtra(String key) {
        if (extras.get(key) == null) return null;
        return (T) extras.get(key);
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
