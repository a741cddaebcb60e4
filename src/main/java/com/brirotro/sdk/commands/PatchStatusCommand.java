/*
 * Parses a device status reply into a PatchStatusInfo holding battery, lead and sampling flags,
 * work mode and upload state, and returns it under the key "data". Replies that are null, shorter
 * than ten bytes, or not marked 0x0e in byte 2 go to onDataParseError instead. Battery decoding of
 * bytes 4 to 7 is delegated to the ECG device master's stream protocol.
 */
package com.brirotro.sdk.commands;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.CommandBase;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.model.WorkMode;

import java.util.HashMap;
import java.util.Map;

public class PatchStatusCommand extends CommandBase {

  public PatchStatusCommand(@NonNull Device device, @NonNull CommandRequest request,
      @NonNull Callback callback) {
    super(device, request, callback);
  }

  @Override
  public void onResponse(byte[] bytes) {
    boolean isErrorResponse = bytes == null || bytes.length < 10 || (bytes[2] & 0xff) != 0x0e;
    if (!isErrorResponse) {
      Map<String, Object> returns = new HashMap<String, Object>();
      PatchStatusInfo device = new PatchStatusInfo();
      device.batteryInfo = getEcgDeviceMaster().streamProtocol
          .getBatteryInfo(bytes[4], bytes[5], new byte[]{bytes[6], bytes[7]});
      // Byte 8 is read only when the reply is exactly 11 bytes long; otherwise leadOn and sampling
      // keep their defaults.
      if (bytes.length == 11) {
        byte lead = bytes[8];
        // Bit 0 set means lead on, and bit 1 set means not sampling, so a lead byte of 0x03 gives
        // leadOn true and sampling false.
        device.leadOn = (lead & 0x01) == 0x01;
        device.sampling = (lead & 0x02) != 0x02;
      }
      // Several codes share a mode. 0x05 and 0x03 both give mode 3, and 0x04 and 0x01 both give
      // mode 1, differing only in uploading. An unknown code leaves mode unset but still
      // completes.
      int mode = bytes[3] & 0xff;
      switch (mode) {
        case 0x05:
          device.mode = WorkMode.valueOf(3);
          device.uploading = true;
          break;
        case 0x4:
          device.mode = WorkMode.valueOf(1);
          device.uploading = true;
          break;
        case 0x03:
          device.mode = WorkMode.valueOf(3);
          device.uploading = false;
          break;
        case 0x02:
          device.mode = WorkMode.valueOf(2);
          device.uploading = false;
          break;
        case 0x01:
          device.mode = WorkMode.valueOf(1);
          device.uploading = false;
          break;
        case 0x00:
          device.mode = WorkMode.valueOf(0);
          device.uploading = false;
          break;
        default:
          break;
      }
      returns.put("data", device);
      onComplete(returns);
    } else {
      onDataParseError(bytes);
    }
  }
}
