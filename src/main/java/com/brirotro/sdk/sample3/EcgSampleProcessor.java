/*
 * Validates raw ECG samples and converts them to millivolts, optionally adding a smoothed copy
 * from the library filter. convertToMillivolt unboxes time and magnification directly, so it
 * relies on isValid having checked them and filled in the default. lastSampleTime carries state
 * from one call to the next and sets the filter's flag.
 */
package com.brirotro.sdk.sample3;

import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.processor.SampleProcessor;

public class EcgSampleProcessor extends SampleProcessor {

  public long lastSampleTime;
  public boolean smoothEnabled;

  public EcgSampleProcessor(Device device, boolean flash, boolean smoothEnabled) {
    super(device, flash);
    this.smoothEnabled = smoothEnabled;
  }

  @Override
  public boolean isValid(SampleData sampleData) {
    Long time = (Long) sampleData.getData(DataType.DataKey.time);
    Integer magnification = (Integer) sampleData.getData(DataType.DataKey.magnification);
    int[] ecg = (int[]) sampleData.getData(DataType.DataKey.ecg);
    if (time == null || time <= 0 || ecg == null || ecg.length <= 0) {
      return false;
    }
    // Missing or non-positive magnification becomes 3776, so the later division has a positive
    // divisor.
    if (magnification == null || magnification <= 0) {
      // Default magnification
      sampleData.putData(DataType.DataKey.magnification, 3776);
    }
    return super.isValid(sampleData);
  }

  @Override
  public SampleData convertToMillivolt(SampleData sampleData) {
    long time = (Long) sampleData.getData(DataType.DataKey.time);
    int magnification = (Integer) sampleData.getData(DataType.DataKey.magnification);
    int[] ecg = (int[]) sampleData.getData(DataType.DataKey.ecg);
    float[] ecgInMillivolt = new float[ecg.length];
    for (int i = 0; i < ecg.length; i++) {
      // Each raw count is divided by the magnification; with 3776, a value of 1888 becomes 0.5.
      ecgInMillivolt[i] = ecg[i] / (magnification * 1.0f);
    }
    sampleData.putData(DataType.DataKey.ecgInMillivolt, ecgInMillivolt);

    float[] smoothEcgInMillivolt = null;
    if (smoothEnabled) {
      // The filter flag depends on the interval since the previous sample
      boolean sampleRateChanged = true;
      // The first sample passes true. Later samples pass true only when the gap is strictly
      // between 500 and 2000: a gap of 1000 gives true, while 500 or 2500 give false.
      if (lastSampleTime > 0) {
        // lastSampleTime > 0, not the 1st data
        sampleRateChanged = (500L < (time - lastSampleTime)) && ((time - lastSampleTime) < 2000L);
      }
      smoothEcgInMillivolt = BrirotroLibrary.filterEcg(ecgInMillivolt, sampleRateChanged);
      sampleData.putData(DataType.DataKey.smoothEcgInMillivolt, smoothEcgInMillivolt);
    }
    // Updated on every call, even with smoothing off, so turning smoothing on later compares
    // against the most recent sample.
    lastSampleTime = time;
    return sampleData;
  }
}
