/*
 * Keeps one device's state: its identifiers, local and remote MAC strings, battery, firmware, two
 * Timer/TimerTask pairs and two temperature helpers that the constructor creates together.
 * updateTemperature feeds each raw sample to both helpers and saves their state under deviceId; on
 * the first call, applyTemperatureSample may reload saved state before that. Readers take
 * corrected values and status from one helper or the other, and stopTimers cancels both timer
 * pairs and clears enabled.
 */
package com.brirotro.sdk.core2;

import com.brirotro.sdk.temperature.TemperaturePredictor;
import com.brirotro.sdk.temperature.WarmupTemperatureTracker;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceSession {

    /**
     * Key under which both helpers save and load their state.
     */
    public String deviceId = "";

    public boolean enabled = false;

    public Timer pollTimer;
    public TimerTask pollTask;

    public Timer tempTimer;
    public TimerTask tempTask;

    public String firmwareVersion = "";
    /**
     * Stays -1 until setBattery is called.
     */
    public int battery = -1;

  public String remoteMac = "";
  public float temperature = 0.0f;

  /**
   * True from construction until the first updateTemperature call.
   */
  public boolean firstUpdate;

  public String macAddress = "";
  public TemperaturePredictor calibrator;
  public WarmupTemperatureTracker tracker;

  public void setFirmwareVersion(String fw) {
      this.firmwareVersion = fw;
  }

    public void setDeviceId(String device_id) {
        this.deviceId = device_id;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

  public void setEnabled(boolean enabled) {
      this.enabled = enabled;
  }

  public void setPollTimer(Timer pollTimer) {
      this.pollTimer = pollTimer;
  }

  /**
   * Gives both helpers the same compensation, so their corrected values use one scale.
   */
  public void applyScale(float scale) {
    calibrator.setCompensation(scale);
    tracker.setCompensation(scale);
  }

  public void setRemoteMac(String macAddress) {
    this.remoteMac = macAddress;
  }

  public Timer getTempTimer() {
      return tempTimer;
  }

  public void setPollTask(TimerTask pollTask) {
      this.pollTask = pollTask;
  }

  public void setTemperature(float temperature) {
    this.temperature = temperature;
  }

  public void setTempTimer(Timer tempTimer) {
      this.tempTimer = tempTimer;
  }

  public TimerTask getTempTask() {
      return tempTask;
  }

  public void setTempTask(TimerTask tempTask) {
      this.tempTask = tempTask;
  }

  public float calibrateTemperature(float rawTemp) {
    return calibrator.getMaxCorrectedTemperature(rawTemp);
  }

  public void setBattery(int battery) {
    this.battery = battery;
  }

  /**
   * Reloads saved state for deviceId only if the calibrator's last update came between 1 ms and
   * one hour (3,600,000 ms) before timestamp, and both that raw value and the new one exceed 33.0.
   * Example: last at 1,000,000 and new at 1,600,000 give a delta of 600,000, so state loads if
   * both temperatures are above 33.
   */
  public final void applyTemperatureSample(float temperature, long timestamp) {
    float lastRaw = calibrator.getLatestRawTemperature(deviceId);
    long lastUpdateTime = calibrator.getLatestUpdateTime(deviceId);
    long delta = timestamp - lastUpdateTime;
    if (delta > 0 && delta < 3600 * 1000 && temperature > 33.0f && lastRaw > 33.0f) {
      calibrator.loadState(deviceId);
      tracker.loadState(deviceId);
    }
  }

  public void setLatestUpdateTime(long timestamp) {
    calibrator.setLatestUpdateTime(timestamp);
    tracker.setLatestUpdateTime(timestamp);
  }

  public float convertRawTemperature(float rawTemperature) {
    return tracker.getMaxCorrectedTemperature(rawTemperature);
  }

  public void reportTemperature(String address, float temperature, final VDICommonBleListener listener) {
    tracker.checkAbnormalTemperature(address, temperature, listener);
  }

  /**
   * The reload check runs once, before the first sample is processed; after that, each helper
   * saves under deviceId right after it processes the sample.
   */
  public void updateTemperature(float rawTemperature, long timestamp) {
    if (firstUpdate) {
      applyTemperatureSample(rawTemperature, timestamp);
      firstUpdate = false;
    }
    calibrator.processTemperature(rawTemperature, timestamp);
    calibrator.saveState(deviceId);
    tracker.updateTemperatureSample(rawTemperature, timestamp);
    tracker.saveState(deviceId);
  }

  public DeviceSession(String macAddress, String deviceId, long timestamp) {
    this.macAddress = macAddress;
    this.deviceId = deviceId;
    calibrator = new TemperaturePredictor();
    calibrator.setLatestUpdateTime(timestamp);
    tracker = new WarmupTemperatureTracker();
    tracker.setLatestUpdateTime(timestamp);
    firstUpdate = true;
  }

  public String getDeviceId() {
        return deviceId;
    }

  public int getBattery() {
    return battery;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public String getRemoteMac() {
    return remoteMac;
  }

  /**
   * Time comes from the tracker, while applyTemperatureSample reads the calibrator's.
   */
  public long getLastUpdateTime() {
    return tracker.getLatestUpdateTime();
  }

  /**
   * Status here comes from the tracker; getTemperatureStatus reads the calibrator instead.
   */
  public VDIType.TEMPERATURE_STATUS getSensorStatus() {
    return tracker.getTemperatureStatus();
  }

    public Timer getPollTimer() {
        return pollTimer;
    }

    public TimerTask getPollTask() {
        return pollTask;
    }

  public VDIType.TEMPERATURE_STATUS getTemperatureStatus() {
    return calibrator.getTemperatureStatus();
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * True only when both MACs are non-empty and differ ignoring case, so "AA:01" against "aa:01"
   * gives false.
   */
  public boolean isMacChanged() {
    return macAddress.length() > 0 && remoteMac.length() > 0 && !macAddress.equalsIgnoreCase(remoteMac);
  }

  /**
   * Read from the tracker, unlike getTemperature, which returns the value last passed to
   * setTemperature.
   */
  public float getCurrentTemperature() {
    return tracker.getCorrectedTemperature();
  }

  public float getTemperature() {
    return temperature;
  }

  /**
   * Each timer and task is cancelled and nulled, so a second call only resets enabled; purge drops
   * the cancelled tasks from each timer's queue.
   */
  public void stopTimers() {

      if (pollTimer != null) {
          pollTimer.cancel();
          pollTimer.purge();
          pollTimer = null;
      }

      if (pollTask != null) {
          pollTask.cancel();
          pollTask = null;
      }

      if (tempTimer != null) {
          tempTimer.cancel();
          tempTimer.purge();
          tempTimer = null;
      }

      if (tempTask != null) {
          tempTask.cancel();
          tempTask = null;
      }

      enabled = false;
  }
}
