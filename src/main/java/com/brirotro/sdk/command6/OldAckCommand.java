/*
 * Sends a fixed five-slot request frame and finishes once the device acknowledges it, or as soon
 * as the write completes for devices that ReadHelper reports as old-ack. getType reports 1007 to
 * the command framework.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

public class OldAckCommand extends RealCommand {

	public OldAckCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
		super(device, request, callback);
	}

	@Override
	public byte[] getRequestData() {
		int[] result = new int[]{0xff, 0xfe, 6, 0, 0};
		initCheckSum(result);
		return ByteUtils.intArray2ByteArray(result);
	}

	@Override
	public int getType() {
		return 1007;
	}

	@Override
	public void onCharacterWriteComplete(byte[] sendData) {
		// Old-ack devices are completed here right after the write, without waiting for
		// onResponse.
		if (ReadHelper.isOldAck(device)) {
			onComplete();
		}
	}

	@Override
	public void onResponse(byte[] response) {
		// A missing response counts as success rather than as a parse error, unlike the length and
		// byte checks below.
		if (response == null) {
			onComplete();
			return;
		}
		// Only a seven-byte reply with 10 at index 2 and 21 at index 3 completes. Masking with
		// 0xFF compares the bytes as unsigned values from 0 to 255.
		if (response.length == 7 &&
				(response[2] & 0xFF) == 10 && (response[3] & 0xFF) == 21) {
			onComplete();
		} else {
			onDataParseError(response);
		}
	}

}
