/*
 * Drives a blood-pressure monitor over a byte command protocol and reports its replies as JSON
 * through insCallback.onNotify. The public requests build frames that start with 0xA1, arm a
 * timeout through identifyInterface, and hand the frame to packager. Replies arrive in
 * haveNewData, which stops that command's timeout and sends the payload by command code to a
 * parser. Offline history works as a loop: the count reply triggers a packet request, and each
 * packet is appended to offlineBuffer. When a packet's byte 1 is zero, the records are parsed as
 * 10-byte or 11-byte entries, chosen by protocolString. Codes not handled here fall through to
 * A1InsSetCommon.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1InSet_KN550BT extends A1InsSetCommon {
	/**
	 * Kept beside the copy passed to super so this class can start and stop per-command timeouts
	 * itself.
	 */
	private IdentifyInterface identifyInterface;
	/**
	 * Tag name of class A1InSet_KN550BT
	 */
	private static final String TAG = "A1InSet_KN550BT";
	/**
	 * Collects offline record bytes across several 0x46/0x4A reply packets; it is null before the
	 * first packet and is reset to null once the final packet has been parsed.
	 */
	private byte[] offlineBuffer;

	/**
	 * Requests an offline data packet with command 0x4A, carrying userId in the third byte. The
	 * 0x4A timeout is armed before sending, and the stopTimeout(cmd) in haveNewData cancels it
	 * when the 0x4A reply comes back.
	 */
	private void requestOfflineDataNew(){
		Log.p(TAG, Log.Level.INFO, "getOfflineData_new");
		byte[] respondData = new byte[]{(byte) 0xA1, (byte) 0x4A, (byte) userId, (byte) 0x00, (byte) 0x00};
		identifyInterface.startTimeout(0x4A, 4000,0x4A,56);
		packager.packageData(mac, respondData);
	}

	/**
	 * Reads the level as an unsigned byte and clamps out-of-range values to 100. For example, 0
	 * becomes 100, 150 becomes 100, and 57 stays 57.
	 */
	private void parseBattery(byte[] data) {
		int battery = data[0] & 0xFF;
		if (battery <= 0) {
			battery = 100;
		} else if (battery > 100) {
			battery = 100;
		}
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("battery", battery);
			insCallback.onNotify(mac, clientId, "battery_bp", jsonObj.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	/**
	 * Returns -1, 0 or 1 by comparing the first single-digit "d.d.d" match in s with d, where the
	 * version is weighted as 100*major+10*minor+patch. For example, "2.0.1" gives 201, so a call
	 * with 201 returns 0 and a call with 200 returns 1. A null string, or one with no match,
	 * returns -1, the same as a lower version.
	 */
	private int compareVersion(String s,int d){
		//传入String s，验证s是否满足格式
		Pattern p = Pattern.compile("\\d\\.\\d\\.\\d");
		Matcher m = p.matcher(s == null ? "" : s);
		//符合格式，将版本号与传入值比较大小
		if(!m.find()){
			return -1;
		}
		String strings[] = m.group().split("\\.");
		int i = 100*Integer.parseInt(strings[0])+10*Integer.parseInt(strings[1])+Integer.parseInt(strings[2]);
		if(i < d){
			return -1;
		}else if(i == d){
			return 0;
		}else{
			return 1;
		}
	}

	/**
	 * Decodes the capability bits of byte 1 (bits 0, 1, 2, 4 and 6) and byte 6 (bits 0 to 2) into
	 * booleans. Bits 3, 5 and 7 of byte 1 are not reported. The payload needs at least 7 bytes.
	 */
	private void handleFunctionInfo(byte[] bytes) {
		if (null == bytes) {
			return;
		}
		boolean upAirMeasureFlg = false;
		byte f = bytes[1];
		if ((f & 0x01) != 0x00)
			upAirMeasureFlg = true;
		boolean armMeasureFlg = false;
		if ((f & (0x01 << 1)) != 0x00)
			armMeasureFlg = true;
		boolean haveAngleSensor = false;
		if ((f & (0x01 << 2)) != 0x00)
			haveAngleSensor = true;
		boolean haveOffline = false;
		if ((f & (0x01 << 4)) != 0x00)
			haveOffline = true;
		boolean haveHSD = false;
		if ((f & (0x01 << 6)) != 0x00)
			haveHSD = true;

		boolean haveAngleSet = false;
		boolean mutableUpload = false;
		boolean selfUpdate = false;
		byte f3 = bytes[6];
		if ((f3 & 0x01) != 0x00)
			haveAngleSet = true;
		if ((f3 & (0x01 << 1)) != 0x00)
			mutableUpload = true;
		if ((f3 & (0x01 << 2)) != 0x00)
			selfUpdate = true;

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("upAirMeasureFlg", upAirMeasureFlg);
			jsonObj.put("armMeasureFlg",armMeasureFlg);
			jsonObj.put("haveAngleSensor", haveAngleSensor);
			jsonObj.put("haveOffline", haveOffline);
			jsonObj.put("haveHSD", haveHSD);
			jsonObj.put("haveAngleSet", haveAngleSet);
			jsonObj.put("mutableUpload", mutableUpload);
			jsonObj.put("selfUpdate", selfUpdate);
			insCallback.onNotify(mac, clientId, "function_info_bp", jsonObj.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	/**
	 * Handles the richer capability reply used with the 11-byte-record protocol. It reports the
	 * same bits as handleFunctionInfo, plus the extra fields from bytes 0, 2, 3, 4, 7 and 8, under
	 * the same "function_info_bp" event, so the payload needs at least 9 bytes.
	 */
	private void handleFunctionInfoExtended(byte[] data) {
		if (data == null)
			return;
		int function_operating_state = data[0] & 0XFF;
		boolean upAirMeasureFlg = false;
		byte f = data[1];
		if ((f & 0x01) != 0x00)
			upAirMeasureFlg = true;
		boolean armMeasureFlg = false;
		if ((f & (0x01 << 1)) != 0x00)
			armMeasureFlg = true;
		boolean haveAngleSensor = false;
		if ((f & (0x01 << 2)) != 0x00)
			haveAngleSensor = true;
		boolean function_have_repeatedly_measure = false;
		if ((f & (0x01 << 7)) != 0x00)
			function_have_repeatedly_measure = true;
		boolean haveOffline = false;
		if ((f & (0x01 << 4)) != 0x00)
			haveOffline = true;
		boolean haveHSD = false;
		if ((f & (0x01 << 6)) != 0x00)
			haveHSD = true;
		// The capacity is little-endian across two bytes that are not adjacent: data[3] is the low
		// byte and data[7] is the high byte. For example, 0x2C and 0x01 give 44 + 256 = 300.
		int function_memory_group = data[2] & 0XFF;
		int function_max_memory_capacity = (data[3] & 0XFF)+(data[7] & 0XFF)*256;
		boolean function_have_show_unit_setting = false;
		byte f2 = data[4];
		if ((f2 & (0x01 << 4)) != 0x00){
			function_have_show_unit_setting = true;
		}
		// Bit 5 of byte 4 selects the display unit as 0 or 1, and bit 4 only says whether the unit
		// can be set.
		int function_show_unit = 0;
		if ((f2 & (0x01 << 5)) != 0x00) {
			function_show_unit = 1;
		}

		boolean haveAngleSet = false;
		boolean mutableUpload = false;
		boolean selfUpdate = false;
		byte f3 = data[6];
		if ((f3 & 0x01) != 0x00)
			haveAngleSet = true;
		if ((f3 & (0x01 << 1)) != 0x00)
			mutableUpload = true;
		if ((f3 & (0x01 << 2)) != 0x00)
			selfUpdate = true;

		boolean function_have_backLight_setting = false;
		boolean function_have_clockShow_setting = false;
		byte f4 = data[8];
		if ((f4 & (0x01)) != 0x00)
			function_have_backLight_setting = true;
		if ((f4 & (0x01 << 1)) != 0x00)
			function_have_clockShow_setting = true;

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("function_operating_state", function_operating_state);
			jsonObj.put("upAirMeasureFlg", upAirMeasureFlg);
			jsonObj.put("armMeasureFlg", armMeasureFlg);
			jsonObj.put("haveAngleSensor", haveAngleSensor);
			jsonObj.put("function_have_repeatedly_measure", function_have_repeatedly_measure);
			jsonObj.put("haveOffline", haveOffline);
			jsonObj.put("haveHSD", haveHSD);
			jsonObj.put("function_memory_group", function_memory_group);
			jsonObj.put("function_max_memory_capacity", function_max_memory_capacity);
			jsonObj.put("function_have_show_unit_setting",
					function_have_show_unit_setting);
			jsonObj.put("function_show_unit", function_show_unit);
			jsonObj.put("haveAngleSet", haveAngleSet);
			jsonObj.put("mutableUpload", mutableUpload);
			jsonObj.put("selfUpdate", selfUpdate);
			jsonObj.put("function_have_backLight_setting", function_have_backLight_setting);
			jsonObj.put("function_have_clockShow_setting", function_have_clockShow_setting);

			insCallback.onNotify(mac, clientId, "function_info_bp", jsonObj.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	/**
	 * Reads the count from byte 1, and the getOfflineData flag decides what happens next. With the
	 * flag set, a zero count reports an empty historical-data object at once, and a non-zero count
	 * starts the packet loop. With the flag clear, only the count is reported.
	 */
	private void handleOfflineNum(byte[] bytes) {
		int offlineNum = bytes[1] & 0xFF;
		JSONObject object = new JSONObject();
		if (offlineNum == 0 && getOfflineData) {
			// Get historical data
			insCallback.onNotify(mac, clientId, "historicaldata_bp", object.toString());
		} else if (offlineNum != 0 && getOfflineData) {
			// Get offlinenum > 0
			if("com.jiuan.BPAV21".equals(protocolString)){
				requestOfflineDataNew();
			} else {
				getOfflineData();
			}
		} else if(!getOfflineData){
			// return offline num
			try {
				object.put("offlinenum", offlineNum);
				insCallback.onNotify(mac, clientId, "offlinenum", object.toString());
			} catch (JSONException e) {
				Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
			}
		}
	}

	/**
	 * Appends the packet body, the slice of data from index 2 returned by bytesCutt, to
	 * offlineBuffer. A zero at data[1] marks the final packet: the whole buffer is parsed and
	 * cleared. Any other value requests the next packet with the protocol-specific command, so the
	 * loop keeps going until the device sends a zero there.
	 */
	private void handleOfflineDataPacket(byte[] data) {
		int index = 2;
		int dataLength = data.length - 1;
		byte[] tempData = ByteBufferUtil.bytesCutt(index, dataLength, data);
		offlineBuffer = ByteBufferUtil.BufferMerger(offlineBuffer, tempData);
		if (data[1] == 0) {
			if (offlineBuffer != null) {
				if("com.jiuan.BPAV21".equals(protocolString)){
					parseOfflineRecords11(offlineBuffer);
				} else {
					parseOfflineRecords10(offlineBuffer);
				}
				// Cleared here so the next download starts with an empty buffer instead of adding
				// to records already reported.
				offlineBuffer = null;
			}

			//当前版本小于2.0.1时，需要抛回getOfflineDataOver()
			String strVersion = iHealthDevicesManager.getInstance().getIdps(mac).getAccessoryFirmwareVersion();
			// Firmware whose first d.d.d match is below 2.0.1, or that has no readable version,
			// gets getOfflineDataOver() called from here after the last packet.
			if(compareVersion(strVersion,201) == -1){
				getOfflineDataOver();
			}

		} else {
			if("com.jiuan.BPAV21".equals(protocolString)){
				requestOfflineDataNew();
			} else {
				getOfflineData();
			}
		}
	}

	/**
	 * Parses whole 10-byte records, and any bytes left over after count*10 are ignored. Bytes 0
	 * and 1 hold the year and month in their low 7 bits, and their top bits hold the arrhythmia
	 * and hsd flags. Bytes 8 and 9 of each record are not read. The seconds are always written as
	 * "00".
	 */
	private void parseOfflineRecords10(byte[] data) {
		JSONArray array = new JSONArray();
		int length = data.length;
		int count = length / 10;
		int year;
		int month;
		int day;
		int hour;
		int minute;
		for (int i = 0; i < count; i++) {
			year = data[10 * i] & 0x7F;
			month = data[10 * i + 1] & 0x7F;
			day = data[10 * i + 2] & 0xFF;
			hour = data[10 * i + 3] & 0xFF;
			minute = data[10 * i + 4] & 0xFF;
			String time = "20"
					+ String.format(Locale.US, "%02d", year)
					+ "-" + String.format(Locale.US, "%02d", month)
					+ "-" + String.format(Locale.US, "%02d", day)
					+ " " + String.format(Locale.US, "%02d", hour)
					+ ":" + String.format(Locale.US, "%02d", minute) + ":" + "00";

			int sysdata = data[10 * i + 5] & 0xFF;
			int diadata = data[10 * i + 6] & 0xFF;
			// The record stores the systolic value as its difference from diastolic, so the sum
			// rebuilds it. For example, sysdata 40 and diadata 80 give sys 120 and dia 80.
			int sys = sysdata + diadata;
			int dia = diadata;

			int pulse = data[10 * i + 7] & 0xFF;

			boolean arrhythmai;
			boolean hsd;

			if ((data[10 * i + 0] & 0x80) != 0x00) {
				arrhythmai = true;
			} else {
				arrhythmai = false;
			}
			if ((data[10 * i + 1] & 0x80) != 0x00) {
				hsd = true;
			} else {
				hsd = false;
			}

			// The salt is the decimal sum of the three raw bytes. getBPDataID combines it with mac
			// and the record timestamp, and MD5 hashes the result, so the same reading from the
			// same device gets the same dataID.
			String salt = "" + (sysdata + pulse + diadata);
			String originalDataID = ByteBufferUtil.getBPDataID(mac, salt,
					ByteBufferUtil.String2TS(time));
			String dataID = MD5.md5String(originalDataID);

			StatisticalManager.getInstance().statisticalPoint(2, time, clientId, mac);

			JSONObject object = new JSONObject();
			try {
				object.put("time", time);
				object.put("sys", sys);
				object.put("dia", dia);
				object.put("heartRate", pulse);
				object.put("arrhythmia", arrhythmai);
				object.put("hsd", hsd);
				object.put("dataID", dataID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(object);
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("data", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		insCallback.onNotify(mac, clientId, "historicaldata_bp", jsonObject.toString());
	}

	/**
	 * Parses whole 11-byte records: six time bytes including seconds, then sysdata, diadata,
	 * pulse, a scheme number and a flag byte. Bit 7 of the flag byte is arrhythmia and bit 4 is
	 * body movement.
	 */
	private void parseOfflineRecords11(byte[] data){
		JSONArray array = new JSONArray();
		int length = data.length;
		int count = length / 11;
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second = 0;
		for (int i = 0; i < count; i++) {
			year = data[11*i]&0XFF;
			month = data[11*i+1]&0XFF;
			day = data[11*i+2]&0XFF;
			hour = data[11*i+3]&0XFF;
			minute = data[11*i+4]&0XFF;
			second = data[11*i+5]&0XFF;

			String time = "20"
					+ String.format(Locale.US, "%02d", year)
					+ "-" + String.format(Locale.US, "%02d", month)
					+ "-" + String.format(Locale.US, "%02d", day)
					+ " " + String.format(Locale.US, "%02d", hour)
					+ ":" + String.format(Locale.US, "%02d", minute) + ":" + String.format(Locale.US, "%02d", second);

			int sysdata = data[11 * i + 6] & 0xFF;
			int diadata = data[11 * i + 7] & 0xFF;
			// As in the 10-byte format, systolic is stored as its difference from diastolic.
			int sys = sysdata + diadata;
			int dia = diadata;

			int pulse = data[11 * i + 8] & 0xFF;

			int NO = data[11 * i + 9] & 0xFF;
			boolean arrhythmai;
			boolean bodyMovement;
			boolean timeCalibration;

			byte f1 = data[11*i+10];
			if ((f1&0x80)!=0x00){
				arrhythmai = true;
			}else{
				arrhythmai = false;
			}
			if ((f1&(0x01<<4))!=0x00){
				bodyMovement = true;
			}else{
				bodyMovement = false;
			}

			String salt = "" + (sysdata + pulse + diadata);
			String originalDataID = ByteBufferUtil.getBPDataID(mac, salt,ByteBufferUtil.String2TS(time));
			String dataID = MD5.md5String(originalDataID);

			StatisticalManager.getInstance().statisticalPoint(2, time, clientId, mac);

			JSONObject object = new JSONObject();
			try {
				object.put("time", time);
				object.put("sys", sys);
				object.put("dia", dia);
				object.put("heartRate", pulse);
				object.put("scheme_id", NO);
				object.put("arrhythmia", arrhythmai);
				object.put("body_movement",bodyMovement);
				object.put("dataID",dataID);

				//当前的版本号大于2.0.0时，上传time_calibration解析
				String strVersion = iHealthDevicesManager.getInstance().getIdps(mac).getAccessoryFirmwareVersion();
				// time_calibration is added only when the version reads above 2.0.0. It comes from
				// bit 0 of the flag byte, read through offlineBuffer, which is still the same
				// array as data here because the caller clears it only after this method returns.
				if (compareVersion(strVersion,200) == 1){
					if ((offlineBuffer[11*i+10]&0x01) !=0x00){
						timeCalibration = true;
					}else{
						timeCalibration = false;
					}
					object.put("time_calibration", timeCalibration);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(object);
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("data", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		insCallback.onNotify(mac, clientId, "historicaldata_bp", jsonObject.toString());
	}

	/**
	 * Reports the code from byte 0 together with clientId and the text from getErrorDescription.
	 */
	private void handleError(byte[] bytes) {
		int errorCode = bytes[0] & 0xFF;
		JSONObject object = new JSONObject();
		try {
			object.put("type", clientId);
			object.put("error", errorCode);
			object.put("description", getErrorDescription(errorCode));
			insCallback.onNotify(mac, clientId, "error_bp", object.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	/**
	 * Decodes the same bit layout that setStatusOfDisplay writes: bit 0 is backlight and bit 1 is
	 * clock.
	 */
	private void handleShowConfig(byte[] data) {
		boolean is_backLight_on_bp;
		boolean is_clock_on_bp;
		byte f = data[0];
		if((f&0x01)!=0x00){
			is_backLight_on_bp = true;
		}else{
			is_backLight_on_bp = false;
		}
		if((f&(0x01<<1))!=0x00){
			is_clock_on_bp = true;
		}else{
			is_clock_on_bp = false;
		}
		JSONObject object = new JSONObject();
		try {
			object.put("is_backLight_on_bp", is_backLight_on_bp);
			object.put("is_clock_on_bp", is_clock_on_bp);
			insCallback.onNotify(mac, clientId, "action_show_config", object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats six unsigned bytes as a "20yy-MM-dd HH:mm:ss" string, the same layout the offline
	 * parsers use.
	 */
	private void handleTime(byte[] data) {
		int year = data[0]&0XFF;
		int month = data[1]&0XFF;
		int day = data[2]&0XFF;
		int hour = data[3]&0XFF;
		int minute = data[4]&0XFF;
		int second = data[5]&0XFF;
		JSONObject object = new JSONObject();
		try {
			String date = "20"+String.format(Locale.US, "%02d", year)+"-"+String.format(Locale.US, "%02d", month)
					+"-"+String.format(Locale.US, "%02d", day)+" "+String.format(Locale.US, "%02d", hour)
					+":"+String.format(Locale.US, "%02d", minute)+":"+String.format(Locale.US, "%02d", second);
			object.put("date",date);
			insCallback.onNotify(mac, clientId, "action_get_time", object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void destroy() {
		Log.p(TAG, Log.Level.INFO, "destroy");
		super.destroy();
	}

	/**
	 * Adds names for the display commands 0x60 and 0x61 and sends every other code to the parent's
	 * table.
	 */
	@Override
	public String getCommandDescription(int command) {
		String result = null;
		switch (command) {

			case 0x60:
				result = "getStatusOfDisplay()";
				break;
			case 0x61:
				result = "setStatusOfDisplay()";
				break;
			default:
				result = super.getCommandDescription(command);
				break;
		}
		return result;
	}

	public A1InSet_KN550BT(Context context, BaseComm comm, String mac, String deviceType,
		String protocolString,InsCallback insCallback,
		BaseCommCallback commCallback, boolean getOfflineData, IdentifyInterface identifyInterface) {
		super(context, comm, mac, deviceType,protocolString,insCallback, commCallback, getOfflineData, identifyInterface);
		Log.p(TAG, Log.Level.INFO, "A1InSet_KN550BT——Constructor", mac, deviceType, protocolString);
		this.identifyInterface = identifyInterface;
	}

	/**
	 * Queries the display settings with command 0x60. The reply is decoded by handleShowConfig.
	 */
	public void getStatusOfDisplay() {
		Log.p(TAG, Log.Level.INFO, "querySettingOfShow");
		identifyInterface.startTimeout(0x60, 4000,0x60,56);
		byte[] respondData = new byte[]{(byte) 0xA1, (byte) 0x60, (byte) 0x00, (byte) 0x00, (byte) 0x00};
		packager.packageData(mac, respondData);
	}

	/**
	 * Whether the display is opened after the measurement
	 * 
	 * @param isLigthOn
	 *            whether open display
	 * @param isClockOn
	 *            whether open clock
	 */
	public void setStatusOfDisplay(boolean isLigthOn, boolean isClockOn) {
		Log.p(TAG, Log.Level.INFO, "configSettingOfShow", isLigthOn, isClockOn);
		byte[] respondData = new byte[] { (byte) 0xA1, (byte) 0x61, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		// Packs both switches into byte 2, with bit 0 for light and bit 1 for clock, so both on
		// gives 3 and only clock gives 2.
		respondData[2] = (byte) (isLigthOn ? ((byte) 1) : 0);
		respondData[2] |= (byte) (isClockOn ? ((byte) 2) : 0);
		identifyInterface.startTimeout(0x61, 4000,0x61,56);
		packager.packageData(mac, respondData);
	}

	/**
	 * Sends a two-byte 0x62 request. The reply is routed to handleTime.
	 */
	public void getTime(){
		Log.p(TAG, Log.Level.INFO, "getTime");
		identifyInterface.startTimeout(0x4A, 4000,0x62,56);
		byte[] data = new byte[]{(byte) 0xA1,(byte) 0x62};
		packager.packageData(mac,data);
	}

	/**
	 * Single entry point for device replies: once the command's timeout is stopped, the code
	 * selects a parser or a direct notification.
	 */
	@Override
	public void haveNewData(int cmd, int serialNum, byte[] data) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", cmd), serialNum, ByteBufferUtil.Bytes2HexString(data));
		// Every response stops the timeout of its command
		identifyInterface.stopTimeout(cmd);
		switch (cmd) {
			case 0x20:
				// Get battery info
				parseBattery(data);
				break;
			case 0x21:
				if("com.jiuan.BPAV21".equals(protocolString)){
					handleFunctionInfoExtended(data);
				}else{
					handleFunctionInfo(data);
				}
				break;
			case 0x40:
				// Get offline data number
				handleOfflineNum(data);
				break;
			// 0x46 has no break, so it falls through to the 0x4A case. Both reply formats go
			// through the same packet accumulation.
			case 0x46:
				// Get offline data
			case 0x4A:
				handleOfflineDataPacket(data);
				break;

			case 0x47:
				// Sent with a null payload; only the event name carries meaning.
				insCallback.onNotify(mac, clientId, "get_historical_over_bp", null);
				break;
			case 0x38:
				// Error information from host
				handleError(data);
				break;
			case 0x62:
				handleTime(data);
				break;

			case 0x60:
				handleShowConfig(data);
				break;

			// The set command's acknowledgement is reported as success with no payload and no
			// decoding.
			case 0x61:
				insCallback.onNotify(mac, clientId, "action_set_status_display_success", null);
				break;

			// Any code not listed above, including ones the parent class handles, is passed on
			// unchanged.
			default:
				super.haveNewData(cmd, serialNum, data);
				break;
		}
	}

}
