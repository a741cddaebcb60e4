/*
 * Holds the log tag that DfuManager passes to every LogTool call.
 */
package com.brirotro.sdk.callback2;

public class DfuTag {
	public static final String TAG = "IDO_BLE_DFU";
}
