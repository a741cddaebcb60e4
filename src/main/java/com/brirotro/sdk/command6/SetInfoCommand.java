/*
 * Writes a short text string taken from the request parameters to the device and completes on the
 * matching seven-byte acknowledgement. isParameterOK checks the info parameter against
 * String.class.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

public class SetInfoCommand extends RealCommand {

	public static final String INFO_KEY = "info";
	/**
	 * Longer strings are cut to this many bytes, not characters.
	 */
	public static final int MAX_INFO_LENGTH = 15;

	public String info;

	public SetInfoCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
		super(device, request, callback);
	}

	@Override
	public byte[] getRequestData() {
		// Expects params to hold a String under INFO_KEY. The value is also kept in the public
		// info field.
		info = (String) params.get(INFO_KEY);
		// The frame has 3 header slots, 15 info slots and 2 trailing slots, giving 20 in all.
		int[] result = new int[3 + MAX_INFO_LENGTH + 2];
		result[0] = 0xff;
		result[1] = 0xfe;
		result[2] = 7;
		// Copies bytes from the default-charset encoding. "abc" fills indices 3 to 5 and leaves 6
		// to 17 at zero, while a 20-byte string stops after 15 bytes.
		for (int i = 0; i < info.getBytes().length && i < MAX_INFO_LENGTH; i++) {
			result[i + 3] = ByteUtils.toUnsignedInt(info.getBytes()[i]);
		}
		initCheckSum(result);
		return ByteUtils.intArray2ByteArray(result);
	}

	@Override
	public int getType() {
		return 1012;
	}

	@Override
	public boolean isParameterOK() {
		return isTypeParameterOK(String.class, params.get(INFO_KEY), INFO_KEY);
	}

	@Override
	public void onResponse(byte[] response) {
		if (response != null && response.length == 7 &&
				(response[2] & 0xFF) == 10 && (response[3] & 0xFF) == 11) {
			onComplete();
		} else {
			onDataParseError(response);
		}
	}

}
