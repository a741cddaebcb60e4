/*
 * Builds a nine-slot frame that carries four integer settings read from the request parameters,
 * and reports completion as soon as the write finishes. isParameterOK checks each parameter's type
 * and range. getRequestData reads the parameters again into the public fields and fills slots 3 to
 * 6 after the fixed 0xff 0xfe 0x10 header. initCheckSum is then applied to the array before it is
 * converted to bytes.
 */
package com.brirotro.sdk.commands;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

import java.util.Map;

public class FlashOperateCommand extends RealCommand {

  public int mode;
  public int isFlash;
  public int operate;
  public int subN;

  public FlashOperateCommand(@NonNull Device device, @NonNull CommandRequest request,
      @NonNull Callback callback) {
    super(device, request, callback);
    this.priority = Priority.Immediately;
  }

  @Override
  public byte[] getRequestData() {
    mode = (int) params.get("mode");
    isFlash = (int) params.get("isFlash");
    operate = (int) params.get("operate");
    subN = (int) params.get("subN");
    // Slots 7 and 8 are not written here, so they are still zero when initCheckSum runs.
    int[] data = new int[9];
    data[0] = 0xff;
    data[1] = 0xfe;
    data[2] = 0x10;
    data[3] = mode;
    data[4] = isFlash;
    data[5] = operate;
    // Only the low byte of subN is kept, so a subN of 300 is sent as 44.
    data[6] = subN & 0xff;
    initCheckSum(data);
    return ByteUtils.intArray2ByteArray(data);
  }

  @Override
  public int getType() {
    return CommandAllType.sendDataAck;
  }

  @Override
  public boolean isParameterOK() {
    // Checks stop at the first failing parameter and return false. Range failures report error
    // code 5000 through onError.
    if (!isTypeParameterOK(Integer.class, params.get("mode"), "mode")) {
      return false;
    } else {
      int mode = (int) params.get("mode");
      if (mode < 0x01 || mode > 0x04) {
        onError(5000, "parameter mode must in [1, 4], current = " + mode);
        return false;
      }
    }

    if (!isTypeParameterOK(Integer.class, params.get("isFlash"), "isFlash")) {
      return false;
    } else {
      int isFlash = (int) params.get("isFlash");
      if (isFlash < 0x00 || isFlash > 0x01) {
        onError(5000, "parameter isFlash must in [0, 1], current = " + isFlash);
        return false;
      }
    }

    if (!isTypeParameterOK(Integer.class, params.get("operate"), "operate")) {
      return false;
    } else {
      int operate = (int) params.get("operate");
      if (operate < 0x00 || operate > 0x01) {
        onError(5000, "parameter operate must in [0, 1], current = " + operate);
        return false;
      }
    }

    // subN gets only a type check, so any int passes and is later truncated to its low byte in
    // getRequestData.
    if (!isTypeParameterOK(Integer.class, params.get("subN"), "subN")) {
      return false;
    } else {
      int subN = (int) params.get("subN");

    }
    return true;
  }

  @Override
  public void onCharacterWriteComplete(byte[] bytes) {
    // Completion is signalled on write completion because onResponse and onCommandCompleteEvent
    // ignore incoming data.
    onComplete();

  }

  @Override
  public void onResponse(byte[] bytes) {
    // no response
  }

  @Override
  public void onCommandErrorEvent(int errorCode, String errorMessage) {
    super.onCommandErrorEvent(errorCode, errorMessage);
  }

  @Override
  public void onCommandCompleteEvent(Map<String, Object> returns) {
    // no response
  }
}
