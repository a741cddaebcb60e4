package com.quasanix.android.fw_update;

public interface FWParameterReader {
	/**
	 * requests the m4 version for this device
	 * @param listener the listener handling the callback
	 */
	void readM4Version(FWParameterListener listener);

	/**
	 * requests the BLE version for this device
	 * @param listener the listener handling the callback
	 */
	void readBLEVersion(FWParameterListener listener);

	/**
	 * request the hw version (rev) for this device
	 * @param listener the listener handling the callback
	 */
	void readHWVersion(FWParameterListener listener);

	/**
	 * requests the as7000 version for this device
	 * @param listener the listener handling the callback
	 */
	void readAS7000Version(FWParameterListener listener);

	/**
	 * Reads the device status
	 * @param listener the listener handling the callback
	 */
	void readDeviceStatus(FWParameterListener listener);
}
