/*
 * Connects BleManager's scan and connect callbacks to one DirectBleDeviceCallback held in a shared
 * instance. startScan picks the service UUID list of a supported device type and scans. Each
 * advertisement is parsed into a map carrying isBound and, for KD-5811BT names, DeviceColor, then
 * handed to the listener. connect uses the stored application context, and connection events pass
 * straight to the listener, with a statistics point on success and a DeviceController removal on
 * disconnect.
 */
package com.ellelor.communication.manager;

import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import android.bluetooth.le.ScanRecord;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.callback.BleConnectCallback;
import com.ellelor.sdk.ble.callback.BleScanCallback;
import com.ellelor.sdk.controller.DeviceController;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;

import java.util.HashMap;
import java.util.Map;

/**
 * init must run before scanning or connecting: the callbacks use listener, and connect uses
 * context.
 */
public class DirectBleDeviceManager {
	private final String tag = DirectBleDeviceManager.class.getSimpleName();
	private static DirectBleDeviceManager sInstance;

	private Context context;
	private DirectBleDeviceCallback listener;

	public static DirectBleDeviceManager getInstance() {
		if (sInstance == null) {
			synchronized (DirectBleDeviceManager.class) {
				if (sInstance == null) {
					sInstance = new DirectBleDeviceManager();
				}
			}
		}
		return sInstance;
	}

	public void init(Application application, DirectBleDeviceCallback listener) {
		this.listener = listener;
		this.context = application;
	}

	private final BleScanCallback scanCallback = new BleScanCallback() {
		@Override
		public void onLeScan(String mac, String name, int rssi, byte[] scanRecord) {

			ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
			SparseArray<byte[]> manufactureArray = record.getManufacturerSpecificData();
			Map<String, Object> matrix = new HashMap<>();
			// DeviceColor is filled in before isBound, so the listener always receives isBound and
			// may also receive DeviceColor.
			checkDeviceColor(mac, name, manufactureArray, matrix);

			// The manufacturer data array is keyed by company identifier; any data under
			// identifier 1 marks the device as bound.
			if (null != manufactureArray.get(1)) {
				matrix.put("isBound", true);
				listener.onScanResult(mac, name, rssi, matrix);
			} else {
				matrix.put("isBound", false);
				listener.onScanResult(mac, name, rssi, matrix);
			}
		}

		@Override
		public void onScanFinished() {
			listener.onScanFinished();
		}

		@Override
		public void onScanTimeout() {
			listener.onScanTimeout();
		}

	};

	/**
	 * BleManager passes the type first and the mac second, and both are forwarded in that order
	 * into the listener's (mac, name) parameters.
	 */
	private final BleConnectCallback connectCallback = new BleConnectCallback() {
		@Override
		public void onConnectSuccess(String type, String mac) {
			listener.onConnectSuccess(type, mac);
			StatisticalManager.getInstance().statisticalPoint(1, null, mac, type);
		}

		@Override
		public void onGattConnectSuccess(String type, String mac) {
			listener.onGattConnectSuccess(type, mac);
		}

		@Override
		public void onConnectFail(String type, String mac) {
			listener.onConnectFail(type, mac);
		}

		@Override
		public void onDisConnected(String type, String mac) {
			// The device is removed from DeviceController before the listener hears of the
			// disconnect.
			DeviceController.getInstance().removeDevice(type, mac);
			listener.onDisConnected(type, mac);
		}

		@Override
		public void onAuthFailed(String type, String mac) {
			listener.onAuthFailed(type, mac);
		}

	};

	/**
	 * Only "KD-5811BT", "BG5A" and "AM6" start a scan. Any other type returns without scanning or
	 * calling the listener, and a null type throws from the string switch.
	 */
	public void startScan(String deviceType) {
		String[] serviceUUIDs = null;
		switch (deviceType) {
		case "KD-5811BT":
			serviceUUIDs = Kd5811BtController.ServiceUUID;
			break;

		case "BG5A":
			serviceUUIDs = Bg5aController.ServiceUUID;
			break;

		case "AM6":
			serviceUUIDs = Am6Controller.ServiceUUID;
			break;

		default:
			break;
		}
		if (serviceUUIDs != null) {
			BleManager.getInstance().scan(serviceUUIDs, scanCallback);
		}
	}

	// 从广播的厂商数据中读取设备颜色
	private void checkDeviceColor(String deviceMac, String deviceName, SparseArray<byte[]> manufactureDataArray, Map<String, Object> matrix) {
		if (deviceName.contains("KD-5811BT")) {
			for (int i = 0; i < manufactureDataArray.size(); i++) {
				byte[] manufactureData = manufactureDataArray.valueAt(i);
				Log.d(tag, "mac:" + deviceMac + ", 广播里的manufactureData:" + ByteBufferUtil.Bytes2HexString(manufactureData) + ", len:" + manufactureData.length);
				if (manufactureData.length == 10) {
					// The shift keeps the byte's sign: a first byte of 0x1A gives 1 and
					// DeviceColor 1, while 0x9A gives -7 and DeviceColor 0.
					int deviceColor = manufactureData[0] >> 4;
					Log.d(tag, "manufactureData deviceColor:" + deviceColor);
					if (deviceColor == 1) {
						matrix.put("DeviceColor", 1);
					}
					else {
						matrix.put("DeviceColor", 0);
					}
				} else {
					matrix.put("DeviceColor", 0);
				}

			}
		}
	}


	public void connect(String mac, String type) {
		BleManager.getInstance().connect(context, mac, type, connectCallback);
	}

	public void stopScan() {
		BleManager.getInstance().stopScan();
	}

}
