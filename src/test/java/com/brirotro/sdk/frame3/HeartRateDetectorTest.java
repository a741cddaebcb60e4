/*
 * Checks HeartRateDetector, whose state is static and is reset first, on a synthetic ECG in
 * one-second blocks of 128 samples with a spike every 96 samples.
 */
package com.brirotro.sdk.frame3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartRateDetectorTest {

  /** 128 Hz blocks of one second with an R peak every 96 samples (0.75 s, 80 beats a minute). */
  private static int[] block(int second) {
    int[] ecg = new int[128];
    for (int i = 0; i < ecg.length; i++) {
      // The index continues across blocks, so the spacing holds at block borders. Block 0 spikes
      // at sample 40, and the next spike, at 136, falls at index 8 of block 1. Spikes are 1000
      // against a baseline of 10.
      ecg[i] = (second * 128 + i) % 96 == 40 ? 1000 : 10;
    }
    return ecg;
  }

  @Test
  public void peaksEvery750msGive80BeatsAMinute() {
    HeartRateDetector.reset();
    // The first second alone is expected to report no beats. Over the next nine seconds the
    // detector must report beats, with 80 beats a minute, which is 60 / 0.75.
    assertFalse(HeartRateDetector.detectBeats(block(0), 128));
    boolean found = false;
    for (int s = 1; s < 10; s++) {
      found |= HeartRateDetector.detectBeats(block(s), 128);
    }
    assertTrue(found);
    assertEquals(80, HeartRateDetector.getHeartRate());
  }
}
