/*
 * Reads the user info string stored on the device and returns it under the key userInfo.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

public class ReadUserInfoCommand extends RealCommand {


	public ReadUserInfoCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
		super(device, request, callback);
	}

	@Override
	public byte[] getRequestData() {
		int[] result = new int[]{0xff, 0xfe, 8, 0, 0};
		initCheckSum(result);
		return ByteUtils.intArray2ByteArray(result);
	}

	@Override
	public int getType() {
		return 1014;
	}

	@Override
	public void onResponse(byte[] response) {

		// Requires exactly 20 bytes with 11 at index 2. Null or any other shape is a parse error.
		if (response == null || response.length != 20 || (response[2] & 0xFF) != 11) {
			onDataParseError(response);
			return;
		}
		Map<String, Object> data = new HashMap<>();
		byte[] infoBytes = new byte[15];
		// Copies the 15 bytes at indices 3 to 17, the same length SetInfoCommand writes.
		System.arraycopy(response, 3, infoBytes, 0, infoBytes.length);
		// Decoded with the platform default charset. trim drops leading and trailing characters at
		// or below U+0020, which includes zero padding, so "abc" followed by twelve zero bytes
		// becomes "abc".
		data.put("userInfo", new String(infoBytes).trim());
		onComplete(data);
	}

}
