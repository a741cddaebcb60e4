package com.quasanix.android.fw_update;

public interface FWParameterListener {
	/**
	 * indicates the async parameter read succeeded
	 * @param value the value of the parameter requested
	 */
	void onReadSuccess(String value);

	/**
	 * indicates the async parameter read failed
	 * @param statusCode the status code of the request
	 */
	void onReadFailure(int statusCode);
}
