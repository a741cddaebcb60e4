/*
 * Round-trips SampleData through its file JSON form and back into a SampleData. It also checks
 * that the glucose upload form gets the measurement context both from a live object and from a
 * sample rebuilt from its string form.
 */
package com.brirotro.sdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.no.nordicsemi.android.nrftoolbox.gls.GlucoseRecord;
import com.brirotro.sdk.device.sig.glucose.BleSigGlucoseConstants;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.VitalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataJsonConverterTest {

    /**
     * Base sample with the device fields and a fixed time that both tests share.
     */
    private static SampleData sample() {
        SampleData sample = new SampleData();
        sample.deviceID = "AA:BB:CC:DD:EE:FF";
        sample.deviceSN = "SN1";
        sample.deviceName = "Patch";
        sample.deviceModel = DeviceModel.VV330;
        sample.setTime(1_700_000_000_000L);
        // The time is also stored under the time data key, besides setTime.
        sample.putData(DataType.DataKey.time, 1_700_000_000_000L);
        return sample;
    }

    @Test
    public void aSampleWrittenToItsFileFormatReadsBackTheSame() {
        SampleData sample = sample();
        sample.setHR(72);
        sample.setFlash(true);
        sample.addECG(1, -2, 3);
        sample.addACC(new Motion(1, 2, 3), new Motion(-4, 5, -6));

        String json = sample.toFileString();
        // Acceleration is written as nested [x,y,z] arrays and the flash flag as 1.
        assertTrue(json, json.contains("\"acc\":[[1,2,3],[-4,5,-6]]"));
        assertTrue(json, json.contains("\"flash\":1"));

        // The map from fromFileJson is wrapped back into a SampleData for the getters.
        SampleData back = new SampleData(DataJsonConverter.fromFileJson(json));
        assertEquals("AA:BB:CC:DD:EE:FF", back.getDeviceID());
        assertEquals(DeviceModel.VV330, back.getDeviceModel());
        assertEquals(Integer.valueOf(72), back.getHR());
        assertEquals(Boolean.TRUE, back.isFlash());
        // Negative ECG values keep their sign through the round trip.
        assertArrayEquals(new int[]{1, -2, 3}, back.getECG());
        assertArrayEquals(new Motion[]{new Motion(1, 2, 3), new Motion(-4, 5, -6)}, back.getACC());
    }

    @Test
    public void aGlucoseContextIsUploadedWhetherMeasuredNowOrReadFromAFile() {
        GlucoseRecord.MeasurementContext context = new GlucoseRecord.MeasurementContext();
        context.meal = 2;
        SampleData measured = sample();
        measured.putData(BleSigGlucoseConstants.DataKeys.glucose, 95);
        measured.putData(BleSigGlucoseConstants.DataKeys.context, context);
        // Measured now: the context object sits in the sample and meal 2 reaches the upload form.
        assertEquals(Integer.valueOf(2), new DataJsonConverter.DataFormatNetBleSigGlucoseRaw(new VitalData(measured)).context.meal);

        // Rebuilt from toString, the context is read again and still gives meal 2.
        SampleData stored = DataJsonConverter.toSampleData(measured.toString());
        assertEquals(Integer.valueOf(2), new DataJsonConverter.DataFormatNetBleSigGlucoseRaw(new VitalData(stored)).context.meal);
    }
}
