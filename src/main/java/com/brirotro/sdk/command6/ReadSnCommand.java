/*
 * Requests the device serial number and passes the reply to onComplete as a map with the key sn.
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

public class ReadSnCommand extends RealCommand {


	public ReadSnCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
		super(device, request, callback);
	}

	@Override
	public byte[] getRequestData() {
		int[] result = new int[]{0xff, 0xfe, 11, 0, 0};
		initCheckSum(result);
		return ByteUtils.intArray2ByteArray(result);
	}

	@Override
	public int getType() {
		return 1015;
	}

	@Override
	public void onResponse(byte[] response) {

		// Accepts only a 19-byte reply whose index 2 is 12. Anything else, including null, is a
		// parse error.
		if (response == null || response.length != 19 || (response[2] & 0xFF) != 12) {
			onDataParseError(response);
			return;
		}
		Map<String, Object> data = new HashMap<>();
		StringBuilder equipmentNumber = new StringBuilder();
		// Indices 3 to 16 hold up to 14 characters, and zero bytes are skipped wherever they
		// appear, so 'A','B',0,0 yields "AB". Each byte is cast straight to char with no charset
		// decoding.
		for (int i = 3; i < 17; i++) {
			byte b = response[i];
			if (b != 0) {
				equipmentNumber.append((char) b);
			}
		}
		data.put("sn", equipmentNumber.toString());
		onComplete(data);
	}

}
