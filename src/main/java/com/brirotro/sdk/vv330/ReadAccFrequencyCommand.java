/*
 * Asks the device for its accelerometer sampling frequency and returns it under the key
 * accFrequency. The class extends AbstractCommand but calls RealCommand's static initCheckSum to
 * finish the request frame.
 */
package com.brirotro.sdk.vv330;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.commandbase.AbstractCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.base.RealCommand;

import java.util.HashMap;
import java.util.Map;

public class ReadAccFrequencyCommand extends AbstractCommand {


	public ReadAccFrequencyCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
		super(device, request, callback);
	}

	@Override
	public byte[] getRequestData() {
		int[] result = new int[]{0xff, 0xfe, 68, 0, 0};
		RealCommand.initCheckSum(result);
		return ByteUtils.intArray2ByteArray(result);
	}

	@Override
	public int getType() {
		return 3011;
	}

	@Override
	public void onResponse(byte[] response) {

		// Only a 6-byte reply with 64 at index 2 is parsed. Null or any other size goes to
		// onDataParseError.
		if (response == null || response.length != 6 || (response[2] & 0xFF) != 64) {
			onDataParseError(response);
			return;
		}
		Map<String, Object> data = new HashMap<>();
		// Read as unsigned, so the byte 0xC8 gives 200 instead of -56.
		int accFrequency = response[3] & 0xFF;

		data.put("accFrequency", accFrequency);
		onComplete(data);
	}
}
