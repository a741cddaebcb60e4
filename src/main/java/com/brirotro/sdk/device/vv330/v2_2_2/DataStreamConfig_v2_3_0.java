/*
 * Switches the device's upload data mode by sending a command of type 2023 that carries the mode's
 * number. Local channel flags change only after the device reports completion. Every public switch
 * method funnels into switchToMode. Its callback forwards start, cancel and error to the caller
 * unchanged, so on error or cancel the flash, RTS and save-to-flash flags keep their previous
 * values.
 */
package com.brirotro.sdk.device.vv330.v2_2_2;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.device.vv330.AbsDataStreamConfig;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.device7.EcgDeviceMaster;

import java.util.Map;

public class DataStreamConfig_v2_3_0 extends AbsDataStreamConfig {

  public DataStreamConfig_v2_3_0(EcgDeviceMaster master, Device device) {
    super(master, device);
  }

  /**
   * Maps a mode to three flags. For example, RTSMode turns the flash channel off, turns the RTS
   * channel on, and keeps save-to-flash on. The default branch covers None and any other value: it
   * disables both channels but still leaves save-to-flash true.
   */
  private void setModeConfig(DataStreamMode mode) {
    switch (mode) {
      case FullDualMode:
        setFlashChannelEnable(Boolean.TRUE);
        setRTSChannelEnable(Boolean.TRUE);
        setRTSDataSaveToFlash(Boolean.TRUE);
        break;
      case LiveMode:
        setFlashChannelEnable(Boolean.TRUE);
        setRTSChannelEnable(Boolean.FALSE);
        setRTSDataSaveToFlash(Boolean.TRUE);
        break;
      case DualMode:
        setFlashChannelEnable(Boolean.TRUE);
        setRTSChannelEnable(Boolean.TRUE);
        setRTSDataSaveToFlash(Boolean.FALSE);
        break;
      case RTSMode:
        setFlashChannelEnable(Boolean.FALSE);
        setRTSChannelEnable(Boolean.TRUE);
        setRTSDataSaveToFlash(Boolean.TRUE);
        break;
      default:
        setFlashChannelEnable(Boolean.FALSE);
        setRTSChannelEnable(Boolean.FALSE);
        setRTSDataSaveToFlash(Boolean.TRUE);
        break;
    }
  }

  @Override
  public void switchToDualMode(Callback callback) {
    switchToMode(DataStreamMode.DualMode, callback);
  }

  @Override
  public void switchToFullDualMode(Callback callback) {
    switchToMode(DataStreamMode.FullDualMode, callback);
  }

  @Override
  public void switchToLiveMode(Callback callback) {
    switchToMode(DataStreamMode.LiveMode, callback);
  }

  /**
   * Any DataStreamMode can be passed here; mode.getNumber() supplies the "uploadDataMode"
   * parameter value.
   */
  public void switchToMode(DataStreamMode mode, Callback callback) {
    this.execute(new CommandRequest.Builder().setType(2023)
        .addParam("uploadDataMode", mode.getNumber()), new Callback() {

      public DataStreamMode preMode;

      @Override
      public void onStart() {
        callback.onStart();
      }

      @Override
      public void onCancel() {
        callback.onCancel();
      }

      @Override
      public void onComplete(Map<String, Object> data) {
        // Flags are updated before the caller's onComplete runs, so the caller already sees the
        // new configuration.
        setModeConfig(mode);

        callback.onComplete(data);
      }

      @Override
      public void onError(int code, String msg) {
        callback.onError(code, msg);
      }
    });
  }

  @Override
  public void switchToNone(Callback callback) {
    switchToMode(DataStreamMode.None, callback);
  }

  @Override
  public void switchToRTSMode(Callback callback) {
    switchToMode(DataStreamMode.RTSMode, callback);
  }
}
