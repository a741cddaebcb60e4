/*
 * Intercepts each sample: live samples are recorded, the sample is queued for a database save, and
 * it is returned unchanged. Live samples in FullDualMode are recorded but not saved, flash samples
 * are saved but not recorded, and all other live samples get both.
 */
package com.brirotro.sdk.sample2;

import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.upload.SampleRecorder;

public class SampleStorer extends AbstractSampleInterceptor {

    public SampleStorer(Device device) {
        super(device, false);
    }

    @Override
    public SampleData storeSample(SampleData sampleData) {

        VitalData vitalData = new VitalData(sampleData);

        // Null when there is no device master, so the FullDualMode skip cannot apply and the
        // sample is saved.
        DataStreamMode mode = getDeviceMaster() != null ? getDeviceMaster().getDataStreamMode() : null;

        // Data replayed from flash is not recorded.
        if (!sampleData.isFlash()) {
            SampleRecorder.getInstance().record(sampleData);
        }

        // Live data in FullDualMode is not stored locally.
        if (mode == DataStreamMode.FullDualMode && !sampleData.isFlash()) {
            return sampleData;
        }
        DatabaseManager.postDataSaveEvent(vitalData);
        return sampleData;
    }

}
