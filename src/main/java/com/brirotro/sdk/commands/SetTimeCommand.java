/*
 * Sends either the requested time or the system clock to the device as an eleven-slot frame with
 * code 0x01. It completes only on a seven-byte acknowledgement whose bytes 2 and 3 are 0x0a and
 * 0x02. Whole seconds are encoded by TimeUtils.time2Bytes into slots 3 to 6, and the millisecond
 * remainder fills slots 7 and 8.
 */
package com.brirotro.sdk.commands;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.TimeUtils;

/**
 * Set device time stamp.
 */
public class SetTimeCommand extends RealCommand {

  public static final String TIME_KEY = "time";
  public long time;

  public SetTimeCommand(@NonNull Device device, @NonNull CommandRequest request,
      @NonNull Callback callback) {
    super(device, request, callback);
  }

  @Override
  public byte[] getRequestData() {
    int[] data = new int[11];
    // The time parameter is optional, and a missing value falls back to the current wall-clock
    // milliseconds.
    if (params.get(TIME_KEY) == null) {
      time = System.currentTimeMillis();
    } else {
      time = (long) params.get(TIME_KEY);
    }
    data[0] = 0xff;
    data[1] = 0xfe;
    data[2] = 0x01;
    // The time is split into seconds and milliseconds; for example, time 5123 gives 5 seconds for
    // time2Bytes and a remainder of 123 for int2Byte.
    byte[] bytes = TimeUtils.time2Bytes((int) (time / 1000));
    byte[] idxBytes = ByteUtils.int2Byte((int) (time % 1000));

    data[3] = ByteUtils.toUnsignedInt(bytes[0]);
    data[4] = ByteUtils.toUnsignedInt(bytes[1]);
    data[5] = ByteUtils.toUnsignedInt(bytes[2]);
    data[6] = ByteUtils.toUnsignedInt(bytes[3]);
    // Only the last two bytes of int2Byte's result are sent, which is enough for a remainder below
    // 1000.
    data[7] = ByteUtils.toUnsignedInt(idxBytes[idxBytes.length - 2]);
    data[8] = ByteUtils.toUnsignedInt(idxBytes[idxBytes.length - 1]);
    initCheckSum(data);
    return ByteUtils.intArray2ByteArray(data);
  }

  @Override
  public int getType() {
    return 1006;
  }

  @Override
  public boolean isParameterOK() {
    if (params.get(TIME_KEY) == null) {
      return true;
    }
    // Only a boxed Long is accepted, so an Integer value is rejected with error 5000.
    if (!Long.class.isInstance(params.get(TIME_KEY))) {
      onError(5000, "parameter must be a digit long number!");
      return false;
    }

    return true;
  }

  @Override
  public void onResponse(byte[] bytes) {
    boolean valid = !(bytes == null || bytes.length != 7 || (bytes[2] & 0xff) != 0x0a
        || (bytes[3] & 0xff) != 0x02);
    if (valid) {
      onComplete();
    } else {
      onDataParseError(bytes);
    }
  }
}
