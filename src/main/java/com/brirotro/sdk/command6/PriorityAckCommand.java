/*
 * Builds a six-slot acknowledgement frame that is reported under the heartbeat type, and completes
 * only on a matching seven-byte reply.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

public class PriorityAckCommand extends RealCommand {

	public PriorityAckCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
		super(device, request, callback);
		// Set after the super call, so it replaces whatever priority the base constructor
		// assigned.
		priority = Priority.HIGH;
	}

	@Override
	public byte[] getRequestData() {
		int[] result = new int[]{0xff, 0xfe, 49, 0, 0, 0};
		initCheckSum(result);
		return ByteUtils.intArray2ByteArray(result);
	}

	@Override
	public int getType() {
		return CommandAllType.sendHeartBeat;
	}

	@Override
	public void onResponse(byte[] response) {
		// A null reply, a wrong length or other marker bytes go to onDataParseError. For example,
		// a seven-byte reply with 10 at index 2 and 51 at index 3 completes, while 50 at index 3
		// does not.
		if (response != null && response.length == 7 &&
				(response[2] & 0xFF) == 10 && (response[3] & 0xFF) == 51) {
			onComplete();
		} else {
			onDataParseError(response);
		}
	}

}
