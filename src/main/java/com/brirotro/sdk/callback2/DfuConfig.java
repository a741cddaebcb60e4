/*
 * Holds the parameters of one firmware upgrade: zip path, target MAC address, device id and packet
 * receipt value. Each setter returns this, so calls can chain. DfuManager.checkConfig accepts it
 * only when path, MAC and id are non-empty.
 */
package com.brirotro.sdk.callback2;

public class DfuConfig {

	public String deviceId;


	public String filePath;
	public String macAddress;

	public int packetsReceiptValue;


	public String getDeviceId() {
		return deviceId;
	}

	public String getFilePath() {
		return filePath;
	}


	public String getMacAddress() {
		return macAddress;
	}


	public int getPacketsReceiptValue() {
		return packetsReceiptValue;
	}


	public DfuConfig setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		return this;
	}


	public DfuConfig setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}


	public DfuConfig setMacAddress(String macAddress) {
		this.macAddress = macAddress;
		return this;
	}

	public DfuConfig setPacketsReceiptValue(int packetsReceiptValue) {
		this.packetsReceiptValue = packetsReceiptValue;
		return this;
	}
}
