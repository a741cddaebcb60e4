/*
 * Wraps a native RR-interval estimator addressed by an int handle. Each SampleData packet's R-wave
 * slots, accelerometer samples and ECG are prepared in Java, passed to newrr_append_ecg, and the
 * result is filtered into lastRr. processSample is the entry point: it returns INVALID_RR for the
 * first packet and after a repeated timestamp gap, which also rebuilds the handle, but it still
 * feeds that packet to the estimator. reset and recreateHandle replace the handle and reapply the
 * stored cal-rwl flag and frequency. Scratch arrays come from two ObjectPools that are rebuilt
 * when the needed size changes.
 */
package com.brirotro.sdk.core.rr;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.vv330.config.DeviceSetup;
import com.brirotro.sdk.loader.NativeLoader;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.packetloss.PackageValidator;
import com.brirotro.sdk.utils.ObjectPool;

public class NewRR {

  public static final String TAG = "NewRR";
  /**
   * Returned when there is no usable value and for native results below 5. Results above the
   * allowed maximum return -102 instead.
   */
  public static final int INVALID_RR = -101;
  public Device device;

  public int handle;

  public ObjectPool<int[]> intPool;
  public Integer intPoolSize;
  public ObjectPool<double[]> doublePool;
  public Integer doublePoolSize;
  public int frequency;
  /**
   * Holds the last accepted value and is returned again when the native call gives a non-positive
   * code other than 4.
   */
  public float lastRr = INVALID_RR;
  /**
   * Stays zero until the first computeRr and is cleared by reset, which makes the next packet
   * count as the first.
   */
  public long lastTimestamp;
  public PackageValidator gapChecker;

  static {
    // Runs once at class initialisation, so the native library is loaded before any newrr_ call.
    NativeLoader.loadLibrary();
  }

  public int setFrequency(int frequency) {
    // Stored so that reset and recreateHandle can reapply it; computeRr also uses it as the ECG
    // buffer length.
    this.frequency = frequency;
    return newrr_set_hz(handle, frequency);
  }

  public float processSample(int accSamplingAccuracy, SampleData sampleData, int magnification) {
    long timestamp = (long) sampleData.getData(DataType.DataKey.time);
    if (lastTimestamp <= 0) {
      computeRr(accSamplingAccuracy, sampleData, magnification);
      lastRr = INVALID_RR;
      return lastRr;
    }
    // Gap detection is delegated to PackageValidator and compares this packet's timestamp with the
    // previous one.
    boolean discontinuous = gapChecker.isRepeatedDiscontinuity(timestamp, lastTimestamp);
    if (discontinuous) {
      recreateHandle();
      computeRr(accSamplingAccuracy, sampleData, magnification);
      lastRr = INVALID_RR;
      return lastRr;
    }
    return computeRr(accSamplingAccuracy, sampleData, magnification);
  }

  public float getLastRr() {
    return lastRr;
  }

  public final float computeRr(int accSamplingAccuracy, SampleData sampleData, int magnification) {
    long timestamp = (long) sampleData.getData(DataType.DataKey.time);
    int[] rwl = (int[]) sampleData.getData(DataType.DataKey.rwl);
    // A missing rwl becomes five -1 placeholders stored back into sampleData, and countValidRwl
    // then reports 0 valid entries.
    if (rwl == null) {
      rwl = new int[]{-1, -1, -1, -1, -1};
      sampleData.putData(DataType.DataKey.rwl, rwl);
    }
    for (int i = 0; i < rwl.length; ++i) {
      // Entries are divided in place, so the array held in sampleData is changed, while -1 markers
      // are preserved.
      rwl[i] = rwl[i] == -1 ? -1 : rwl[i] / magnification;
    }
    Motion[] motion = (Motion[]) sampleData.getData(DataType.DataKey.acc);
    // Normally at most 5 accelerometer samples are used. Exactly 10 samples are used whole unless
    // DeviceSetup disables that for this device. With 25 samples, accLength is 5 and accIndex is
    // 5, picking indexes 0, 5, 10, 15 and 20.
    int accLength = Math.min(5, motion.length);
    if (motion.length == 10) {
      boolean closeTenFSinputRRAlgo = DeviceSetup.getInstance().isCloseTenFSInputRRAlgo(device);
      if (!closeTenFSinputRRAlgo) {
        accLength = 10;
      }
    }

    ObjectPool<int[]> intPool = ensureIntPool(accLength, 3);
    int accIndex = motion.length / accLength;
    int[] x = intPool.getInstance();
    int[] y = intPool.getInstance();
    int[] z = intPool.getInstance();
    // Raw axis values are scaled down by a factor of accuracy / 2048. For example, 8192 gives a
    // divisor of 4, and anything below 4096 gives 1.
    int fs = Math.max(1, accSamplingAccuracy / 2048);
    for (int i = 0; i < accLength; i++) {
      x[i] = motion[i * accIndex].getX() / fs;
      y[i] = motion[i * accIndex].getY() / fs;
      z[i] = motion[i * accIndex].getZ() / fs;
    }

    // The ECG buffer length equals frequency. scaleToDouble decimates when the source is longer,
    // so 256 samples into 128 slots take every second sample.
    ObjectPool<double[]> doublePool = ensureDoublePool(frequency, 1);
    double[] doubleECG = doublePool.getInstance();
    scaleToDouble(sampleData.getMagnification(), sampleData.getECG(), doubleECG);
    double rrValue = newrr_append_ecg(this.handle, doubleECG, doubleECG.length, rwl,
        countValidRwl(rwl), accLength, x, y, z);
    movingAverage = newrr_get_moving_average(handle);
    // The arrays go back to their pools only after the native call, which has finished with them.
    intPool.freeInstance(x);
    intPool.freeInstance(y);
    intPool.freeInstance(z);
    doublePool.freeInstance(doubleECG);
    lastTimestamp = timestamp;
    // Positive results within [5, max] are rounded to one decimal, so 12.345 becomes 12.3. The
    // maximum is 35 with 5 accelerometer samples and 60 otherwise. Out-of-range results are
    // returned without touching lastRr.
    if (rrValue > 0d) {
      int maxRr = accLength == 5 ? 35 : 60;
      if (rrValue < 5) {
        return INVALID_RR;
      } else if (rrValue > maxRr) {
        return -102;
      } else {
        rrValue = Math.round(rrValue * 10) / 10d;
        lastRr = (float) rrValue;
      }
    } else {
      // Non-positive results encode an error as rrValue + 10000. For example, -9996 gives code 4,
      // which also clears lastRr.
      int code = (int) (rrValue + 10000d);
      if (code == 4) {
        lastRr = INVALID_RR;
      }
      logAppendError(code);
    }
    return lastRr;
  }

  public final void logAppendError(int code) {
    // Code -2 is not logged.
    if (code != -2) {
      LogUtils.w(TAG, "newrr_append_ecg return error code = " + code);
    }
  }

  /**
   * Counts the non-negative entries, so {120, -1, -1, -1, -1} gives 1.
   */
  public static int countValidRwl(int[] rwl) {
    if (rwl == null) {
      return 0;
    }
    int valid = rwl.length;
    for (int i : rwl) {
      if (i < 0) {
        valid--;
      }
    }
    return valid;
  }

  /**
   * The pool is rebuilt when the requested size differs from the size it was created for. limit is
   * passed through to ObjectPool.
   */
  public final ObjectPool<int[]> ensureIntPool(int size, int limit) {
    if (intPool == null || (intPoolSize != null && intPoolSize != size)) {
      intPoolSize = size;
      intPool = new ObjectPool<>(this::createIntArray, limit);
      return intPool;
    }
    return intPool;
  }

  /**
   * The array length is read from intPoolSize when the pool creates an instance.
   */
  private int[] createIntArray() {
    return new int[intPoolSize];
  }

  public final ObjectPool<double[]> ensureDoublePool(int size, int limit) {
    if (doublePool == null || (doublePoolSize != null && doublePoolSize != size)) {
      doublePoolSize = size;
      doublePool = new ObjectPool<>(this::createDoubleArray, limit);
      return doublePool;
    }
    return doublePool;
  }

  private double[] createDoubleArray() {
    return new double[doublePoolSize];
  }

  public static void scaleToDouble(int magnification, int[] source, double[] target) {
    // When the target is longer than the source, only source.length slots are written.
    int length = Math.min(target.length, source.length);
    int step = source.length / length;
    for (int i = 0; i < length; ++i) {
      target[i] = source[i * step] / (double) magnification;
    }
  }

  public NewRR(Device device) {
    this.device = device;
    handle = newrr_new();
    gapChecker = new PackageValidator();
  }

  public void reset() {
    newrr_release(handle);
    handle = newrr_new();
    if (calRwlEnabled) {
      newrr_set_cal_rwl(handle, 1);
    }
    if (frequency != 0) {
      newrr_set_hz(handle, frequency);
    }
    // Clearing lastTimestamp makes the next processSample call behave as a first packet.
    lastTimestamp = 0;
  }

  public void recreateHandle() {
    // The handle is rebuilt only at 128 or 250 Hz; at any other frequency the current handle is
    // kept.
    if (frequency != 128 && frequency != 250) {
      return;
    }
    newrr_release(handle);
    handle = newrr_new();
    if (calRwlEnabled) {
      newrr_set_cal_rwl(handle, 1);
    }
    newrr_set_hz(handle, frequency);
  }

  /**
   * Remembered so that a rebuilt handle gets cal-rwl set again. It is volatile because it may be
   * set from a different thread than the one processing samples.
   */
  public volatile boolean calRwlEnabled = false;

  public void enableCalRwl() {
    calRwlEnabled = true;
    newrr_set_cal_rwl(handle, 1);
  }

  /**
   * Stays at Integer.MIN_VALUE until the first newrr_append_ecg call updates it.
   */
  public double movingAverage = Integer.MIN_VALUE;

  public float getMovingAverage() {
    return (float) movingAverage;
  }

  public static native int newrr_get_use_fft_fusion(int handle);

  public static native int newrr_get_use_acc_result(int handle);

  public static native int newrr_new();

  public static native void newrr_release(int handle);

  public static native void newrr_set_cal_rwl(int handle, int cal);

  public static native double newrr_append_ecg(int handle, double[] ecg, int ecg_length, int[] rwl,
      int lRWLLength, int lAccHz, int[] acc_x, int[] acc_y, int[] acc_z);

  public static native double newrr_get_moving_average(int handle);

  public static native int newrr_set_hz(int handle, int hz);

}
