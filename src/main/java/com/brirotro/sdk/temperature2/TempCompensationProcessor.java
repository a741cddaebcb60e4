/*
 * Sample interceptor that screens temperature samples and, on firmware older than 2.3.0, adds the
 * ECG master's temperature compensation to the reading. isValidSample rejects samples lacking a
 * positive time or a temperature, or coming from devices that fail RealCommand.isOver_V2_2_0. Only
 * then does it defer to the superclass. compensateTemperature reads the compensation from the
 * deviceMaster field given to the constructor, not from getDeviceMaster.
 */
package com.brirotro.sdk.temperature2;

import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.device7.EcgDeviceMaster;

public class TempCompensationProcessor extends AbstractSampleInterceptor {

    /**
     * Set once in the constructor and used by compensateTemperature; getDeviceMaster does its own
     * lookup instead.
     */
    public EcgDeviceMaster deviceMaster;

    public TempCompensationProcessor(Device device, boolean flash, EcgDeviceMaster deviceMaster) {
        super(device, flash);
        this.deviceMaster = deviceMaster;
    }

    @Override
    public boolean isValidSample(SampleData sampleData) {
        Long time = (Long) sampleData.getData(DataType.DataKey.time);
        Float temperature = (Float) sampleData.getData(DataType.DataKey.temperature);
        if (time == null || time <= 0) {
            return false;
        }
        if (temperature == null) {
            return false;
        }

        // Devices failing this version check have every sample rejected, whatever the sample
        // holds.
        if (!RealCommand.isOver_V2_2_0(device)) {
            return false;
        }

        return super.isValidSample(sampleData);
    }

    @Override
    public EcgDeviceMaster getDeviceMaster() {
        // Looked up in DeviceHub on each call; yields null when no handler exists or it is not an
        // EcgDeviceMaster.
        DeviceMaster deviceHandler = DeviceHub.getInstance().getDeviceHandler(device);
        if (deviceHandler != null && deviceHandler instanceof EcgDeviceMaster) {
            return (EcgDeviceMaster) deviceHandler;
        }
        return null;
    }

    @Override
    public SampleData compensateTemperature(SampleData sampleData) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        // A negative result means the firmware is older than 2.3.0. For example, a reading of 36.2
        // with compensation 0.5 stores tempCompensation 0.5 and sets both tempInCompensation and
        // temperature to 36.7.
        if (VersionUtils.compareVersion(fwVersion, "2.3.0") < 0) {
            // Unboxing a missing temperature would throw NullPointerException; isValidSample
            // rejects such samples.
            float temperature = (float) sampleData.getData(DataType.DataKey.temperature);
            float temperatureCompensation = deviceMaster.getTemperatureCompensation();
            sampleData.putData(DataType.DataKey.tempCompensation, temperatureCompensation);
            sampleData.putData(
                DataType.DataKey.tempInCompensation, temperature + temperatureCompensation);
            sampleData.putData(DataType.DataKey.temperature, temperature + temperatureCompensation);
        } else {
            // Temperature and calibration are read here but not applied to the sample
            float accChipTemp = (float) sampleData.getData(DataType.DataKey.temperature);
            int accChipTempCalibration = (int) device.getExtraInfo("accChipTempCalibration");
        }
        // The same instance is returned, modified in place.
        return sampleData;
    }
}
