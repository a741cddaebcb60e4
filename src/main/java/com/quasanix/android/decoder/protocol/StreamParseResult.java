package com.quasanix.android.decoder.protocol;

import java.util.ArrayList;

/**
 * A wrapper for the stream parse result along with the result code
 */
public class StreamParseResult {
	/**
	 * the stream parse result result
	 */
	private ArrayList<StreamNativeValue> streamNativeValues;
	/**
	 * the result code
	 */
	private int resultCode;

	private void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	private void setStreamNativeValues(ArrayList<StreamNativeValue> streamNativeValues) {
		this.streamNativeValues = streamNativeValues;
	}

	/**
	 * get the decode result
	 *
	 * @return the result code
	 */
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * get the stream native value list
	 *
	 * @return the stream native values
	 */
	public ArrayList<StreamNativeValue> getStreamNativeValues() {
		return streamNativeValues;
	}

	@Override
	public String toString() {
		return "StreamParseResult{" +
				"streamNativeValues=" + streamNativeValues +
				", resultCode=" + resultCode +
				'}';
	}
}
