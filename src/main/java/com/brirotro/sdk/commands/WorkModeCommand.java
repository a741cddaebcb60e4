/*
 * Switches the device to one of four WorkMode values by sending a six-slot frame with code 0x02
 * and the mode number in slot 3. It then reads a seven-byte reply whose byte 3 names the active
 * mode, returned under "type". Sent numbers 0 to 3 and reply codes 0x03 to 0x06 map to the same
 * four modes in order, so a reply code is the sent number plus three.
 */
package com.brirotro.sdk.commands;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.WorkMode;

import java.util.HashMap;
import java.util.Map;

public class WorkModeCommand extends RealCommand {

  public static final String MODE_KEY = "mode";

  public WorkMode mode;

  public WorkModeCommand(@NonNull Device device, @NonNull CommandRequest request,
      @NonNull Callback callback) {
    super(device, request, callback);
  }

  @Override
  public byte[] getRequestData() {
    mode = (WorkMode) params.get(MODE_KEY);
    // Slots 4 and 5 stay zero, and initCheckSum runs on the array once slot 3 is set.
    int[] data = new int[]{0xff, 0xfe, 0x02, 0x00, 0x00, 0x00};
    switch (mode) {
      case ZERO_ECGACC:
        data[3] = 0x00;
        break;
      case ONE_RRIACC:
        data[3] = 0x01;
        break;
      case TWO_RRIECG:
        data[3] = 0x02;
        break;
      case THREE_RRI:
        data[3] = 0x03;
        break;
      default:
        break;
    }
    initCheckSum(data);
    return ByteUtils.intArray2ByteArray(data);
  }

  @Override
  public int getType() {
    return CommandAllType.switchMode;
  }

  @Override
  public boolean isParameterOK() {
    if (!isTypeParameterOK(WorkMode.class, params.get(MODE_KEY), MODE_KEY)) {
      return false;
    }
    return true;
  }

  @Override
  public void onResponse(byte[] bytes) {
    Map<String, Object> returns = new HashMap<>();
    // Byte 2 must be 0x0a, the same acknowledgement marker SetTimeCommand checks.
    boolean invalid = bytes == null || bytes.length != 7 || (bytes[2] & 0xff) != 0x0a;
    if (invalid) {
      onDataParseError(bytes);
      return;
    } else {
      int mode = bytes[3] & 0xff;
      switch (mode) {
        case 0x03:
          returns.put("type", WorkMode.ZERO_ECGACC);
          break;
        case 0x04:
          returns.put("type", WorkMode.ONE_RRIACC);
          break;
        case 0x05:
          returns.put("type", WorkMode.TWO_RRIECG);
          break;
        case 0x06:
          returns.put("type", WorkMode.THREE_RRI);
          break;
        // An unrecognised mode code still completes, but with an empty map and no "type" key.
        default:
          break;
      }

      onComplete(returns);
    }
  }
}
