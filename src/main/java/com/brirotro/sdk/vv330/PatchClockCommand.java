/*
 * Reads the patch clock. doWriteCharacter refuses unsupported devices before any write,
 * getRequestData sends a frame carrying a placeholder value, and onResponse turns the reply into
 * milliseconds under the key time. clockValue is set while the frame is built.
 */
package com.brirotro.sdk.vv330;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class PatchClockCommand extends RealCommand {
	public long clockValue;

	public PatchClockCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
		super(device, request, callback);
	}

	@Override
	public void doWriteCharacter() {

		String firmwareVersion = DeviceInfoUtils.getFwVersion(device);
		// Any one of three conditions blocks the write: an old-ack device, firmware that
		// FirmwareChecker rejects, or a version at or below 2.1.0 according to VersionUtils.
		boolean unSupport = ReadHelper.isOldAck(device) ||
				!FirmwareChecker.isFirmwareSupported(DeviceInfoUtils.getFwVersion(device), device.getModel())
				|| VersionUtils.compareVersion(firmwareVersion, "2.1.0") <= 0;
		// On refusal, onError reports 4024 with the version, and super.doWriteCharacter is not
		// called.
		if (unSupport) {
			onError(4024, "unsupported command, fwVersion = " + firmwareVersion);
			return;
		}
		super.doWriteCharacter();

	}

	@Override
	public byte[] getRequestData() {
		int[] result = new int[]{0xff, 0xfe, 50, 0, 0, 0, 0, 0, 0};
		// Set to 1 on every build, replacing any earlier value.
		clockValue = 1;
		// time2Bytes gives the four bytes copied into indices 3 to 6, each widened to the range 0
		// to 255.
		byte[] bytes = TimeUtils.time2Bytes((int) clockValue);
		result[3] = ByteUtils.toUnsignedInt(bytes[0]);
		result[4] = ByteUtils.toUnsignedInt(bytes[1]);
		result[5] = ByteUtils.toUnsignedInt(bytes[2]);
		result[6] = ByteUtils.toUnsignedInt(bytes[3]);
		initCheckSum(result);
		return ByteUtils.intArray2ByteArray(result);
	}

	@Override
	public int getType() {
		return 1019;
	}

	@Override
	public void onResponse(byte[] response) {
		// Only an 11-byte reply with 50 at index 2 is parsed. Seconds sit at indices 3 to 6 and
		// milliseconds at 7 to 8.
		if (response != null && response.length == 11 && (response[2] & 0xff) == 50) {
			long seconds = ByteUtils.byte2UnsignedInt(response[3], response[4], response[5], response[6]);
			// the patch echoes the sent placeholder value when its clock could not be read
			if (seconds == 1L) {
				onError(4028, "read patch clock failed!");
				return;
			}
			long millis = ByteUtils.byte2UnsignedInt(response[7], response[8]);
			Map<String, Object> data = new HashMap<>();
			// Seconds are scaled to milliseconds and the remainder is added, so 100 seconds and
			// 250 ms give 100250. The long arithmetic keeps large second counts from overflowing
			// int.
			data.put("time", seconds * 1000L + millis);
			onComplete(data);
		} else {
			onDataParseError(response);
		}
	}

}
