/*
 * Drives a blood-pressure monitor's A1 command set. Each request builds a frame that starts with
 * 0xa1 and a command code, starts a 4000 ms timeout for that code through the IdentifyInterface,
 * and hands the frame to the inherited packager. Replies come back through haveNewData, which
 * stops that command's timeout and routes the payload either to a parser that emits JSON through
 * insCallback or, for unknown codes, to the superclass. History download spans several replies:
 * getMemoryDataWithUserID resets memoryBuffer, each packet is appended and the next one requested
 * until a packet flags the end, and only then are the records parsed.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1InSet_KD723 extends A1InsSetCommon {
	private static final String logTag = "A1InSet_KD723";

    /**
     * Kept here as well as passed to the superclass, because every command method below starts its
     * timeout through it and haveNewData stops it.
     */
    private IdentifyInterface identifyInterface;

	public static final int COMMAND_SET_TIME = 0x23;
	public static final int COMMAND_DELETE_HISTORY_DATA = 0x42;
	public static final int COMMAND_GET_FUNCTION_INFORMATION = 0x24;
	public static final int COMMAND_GET_HISTORY_COUNT = 0x40;
	public static final int COMMAND_GET_HISTORY_DATA = 0x41;

	// Offset of the last variable-length field (serial number) in the function information reply
	private static final int FUNCTION_INFO_MIN_LENGTH = 91;

    public A1InSet_KD723(Context context, BaseComm baseComm, String mac, String clientId, String keyId, InsCallback
            insCallBack, BaseCommCallback baseCommCallback, boolean open, IdentifyInterface identifyInterface) {
        super(context, baseComm, mac, clientId, keyId, insCallBack, baseCommCallback, open,identifyInterface);
        Log.p(logTag, Log.Level.INFO, "A1InSet_KD723——Constructor", mac, clientId, keyId);
        this.identifyInterface = identifyInterface;
    }
	
	// Length of the zero-terminated string starting at index, capped after 16 bytes
	private int getStringLength(byte[] byteArray,int index){
		int temp = 0;
		for(int i=index;i<byteArray.length;i++){
			if(byteArray[i]!=0){
				temp++;
				if(temp>15){
					return temp;
				}
			}else{
				break;
			}
		}
		return temp;
		
	}
	
	private void analyzeFunctionInfo(byte[] data) {
		// Null data passes this check but is skipped by the next one, so neither a short array nor
		// null sends any notification.
		if (data != null && data.length < FUNCTION_INFO_MIN_LENGTH) {
			Log.p(logTag, Log.Level.WARN, "analyzeFunctionInfo", "unexpected length", data.length);
			return;
		}
		if(data!=null){
			int lastOperatingState = data[0]&0xff;
			boolean upAirMeasureFlg = (data[1]&0x01)!=0;
			boolean armMeasureFlg = (data[1]&0x02)!=0;
			boolean haveAngleSensor = (data[1]&0x04)!=0;
			boolean haveRepeatedlyMeasure = (data[1]&0x08)!=0;
			boolean haveOffline = (data[1]&0x10)!=0;
			boolean haveHSD = (data[1]&0x40)!=0;
			int memoryGroup = data[2]&0xff;
			// Capacity is split across non-adjacent bytes: data[3] is the low byte and data[7] the
			// high one, e.g. 0x2C and 0x01 give 44 + 256 = 300.
			int maxMemoryCapacity = (data[3]&0xff)+256*(data[7]&0xff);
			boolean haveShowUnitSetting = (data[4]&0x10)!=0;
			// Left as the masked bit, so showUnit is 0 or 32, not 0 or 1.
			int showUnit = (data[4]&0x20);
			boolean haveAngleSet = (data[6]&0x01)!=0;
			boolean haveUserChooseYesOrNo = (data[6]&0x02)!=0;
			boolean haveSelfUpdate = (data[6]&0x04)!=0;
			boolean haveBackLightSetting = (data[8]&0x01)!=0;
			boolean haveClockShowSetting = (data[8]&0x02)!=0;
			int year = data[11]&0xff;
			int month = data[12]&0xff;
			int day = data[13]&0xff;
			int hour = data[14]&0xff;
			int minute = data[15]&0xff;
			int second = data[16]&0xff;
			// True when byte 17 is zero, matching setTime, which sends 0x00 for 24-hour display.
			boolean unitDisplayState = (data[17]&0xff)==0;
			// Each byte is formatted as a character, so ASCII '1','0','2' give 1.0.2; this value
			// is only logged.
			String testVersion = String.format("%c.%c.%c", data[18]&0xff,data[19]&0xff,data[20]&0xff);
			Log.d(logTag, "--analyzeFunctionInfo--testVersion:" + testVersion);

			// Bytes 11 to 16 hold a two-digit year placed after "20", then month, day, hour,
			// minute and second, each zero-padded to two digits.
			String deviceTime = "20"+String.format(Locale.US, "%02d", year)+"-"+String.format(Locale.US, "%02d", month)+"-"+String.format(Locale.US, "%02d", day)+" "+
					String.format(Locale.US, "%02d", hour)+":"+String.format(Locale.US, "%02d", minute)+":"+String.format(Locale.US, "%02d", second);
			// Text fields sit in 16-byte slots at offsets 21, 37, 59, 75 and 91, each cut at its
			// first zero byte; the version fields at 53 and 56 are three characters each.
			byte[] protocolByte = new byte[getStringLength(data,21)];
			System.arraycopy(data, 21, protocolByte, 0, protocolByte.length);
			byte[] deviceNameByte = new byte[getStringLength(data,37)];
			System.arraycopy(data, 37, deviceNameByte, 0, deviceNameByte.length);
			byte[] softwareVersion = new byte[3];
			System.arraycopy(data, 53, softwareVersion, 0, 3);
			byte[] hardwareVersion = new byte[3];
			System.arraycopy(data, 56, hardwareVersion, 0, 3);
			byte[] manufacturer = new byte[getStringLength(data,59)];
			System.arraycopy(data, 59, manufacturer, 0, manufacturer.length);
			byte[] modelNumber = new byte[getStringLength(data,75)];
			System.arraycopy(data, 75, modelNumber, 0, modelNumber.length);
			byte[] serialNumber = new byte[getStringLength(data,91)];
			System.arraycopy(data, 91, serialNumber, 0, serialNumber.length);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("lastOperatingState", lastOperatingState);
				jsonObject.put("upAirMeasureFlg", upAirMeasureFlg);
				jsonObject.put("armMeasureFlg", armMeasureFlg);
				jsonObject.put("haveAngleSensor", haveAngleSensor);
				jsonObject.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
				jsonObject.put("haveOffline", haveOffline);
				jsonObject.put("haveHSD", haveHSD);
				jsonObject.put("memoryGroup", memoryGroup);
				jsonObject.put("maxMemoryCapacity", maxMemoryCapacity);
				jsonObject.put("haveShowUnitSetting", haveShowUnitSetting);
				jsonObject.put("showUnit", showUnit);

				jsonObject.put("haveAngleSet", haveAngleSet);
				jsonObject.put("mutableUpload", haveUserChooseYesOrNo);
				jsonObject.put("selfUpdate", haveSelfUpdate);
				jsonObject.put("haveBackLightSetting", haveBackLightSetting);
				jsonObject.put("haveClockShowSetting", haveClockShowSetting);
				jsonObject.put("deviceTime", deviceTime);
				jsonObject.put("is24Hour", unitDisplayState);

				String protocolString = new String(protocolByte, "UTF-8");
				String deviceNameString = new String(deviceNameByte, "UTF-8");
				String softwareVersionStr = String.format("%c.%c.%c", softwareVersion[0],softwareVersion[1],softwareVersion[2]);
				String hardwareVersionStr = String.format("%c.%c.%c", hardwareVersion[0],hardwareVersion[1],hardwareVersion[2]);
				String manufacturerStr = new String(manufacturer, "UTF-8");
				String modelNumberStr = new String(modelNumber, "UTF-8");
				String serialNumberStr = new String(serialNumber, "UTF-8");
				jsonObject.put("protocol", protocolString);
				jsonObject.put("accessoryName", deviceNameString);
				jsonObject.put("firmwareVersion", softwareVersionStr);
				jsonObject.put("hardwareVersion", hardwareVersionStr);
				jsonObject.put("manufacture", manufacturerStr);
				jsonObject.put("modelNumber", modelNumberStr);
				jsonObject.put("serialNumber", serialNumberStr);
				insCallback.onNotify(mac, clientId, "function_info_bp", jsonObject.toString());
			} catch (JSONException e) {
				Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java runtime supports, so this branch is not expected
				// to run.
				throw new RuntimeException(e);
			}
		}
	
	}
	
    /**
	 * send setTime command
	 * 
	 */
    public void setTime(boolean unitDisplayState) {
        Log.p(logTag, Log.Level.INFO, "setTime");
        //year, month, day, hour, min, sed
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        // The device stores the year as a one-byte offset from 2000; years before 2000 are sent as
        // 0.
        int year = calendar.get(Calendar.YEAR)<2000?0:calendar.get(Calendar.YEAR)-2000;
        // Calendar months count from 0, so one is added to send 1 to 12.
        int month =calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sed = calendar.get(Calendar.SECOND);
        Log.d(logTag, "setTime year:"+year+", month:"+month+", day:"+day+", hour:"+hour+", min:"+min+", sed:"+sed+", is24Hour:"+unitDisplayState);
        // The last byte is 0x00 for 24-hour display and 0x01 otherwise.
        byte[] bytes = new byte[]{(byte) 0xa1, (byte) COMMAND_SET_TIME, (byte)year, (byte)month, (byte)day, (byte)hour, (byte)min, (byte)sed, (byte)(unitDisplayState?0x00:0x01)};
        // The timeout is armed before the frame goes out, so the stopTimeout call in haveNewData
        // finds it.
        identifyInterface.startTimeout(COMMAND_SET_TIME,4000L, COMMAND_SET_TIME);
        packager.packageData(mac, bytes);
    }

	@Override
	public String getCommandDescription(int command){
		// Adds names for codes 96 and 97 and leaves every other code to the superclass.
		switch (command){
			case 96 :
				return "getStatusOfDisplay()";
			case 97 :
				return "setStatusOfDisplay()";
			default:
				return super.getCommandDescription(command);
		}
	}


	public void deleteMemoryData(int userId) {
		Log.p(logTag, Log.Level.INFO,"deleteHistoryData");
		// The user id is cast to a single byte, so values above 255 wrap, e.g. 256 is sent as 0.
		byte[] bytes = new byte[] { (byte) 0xa1, (byte)COMMAND_DELETE_HISTORY_DATA, (byte) userId };
		identifyInterface.startTimeout(COMMAND_DELETE_HISTORY_DATA,4000L, COMMAND_DELETE_HISTORY_DATA);
		packager.packageData(mac, bytes);
	}
	
	@Override
	public void getFunctionInfo() {
		Log.p(logTag, Log.Level.INFO,"getFunctionInformation");
		identifyInterface.startTimeout(COMMAND_GET_FUNCTION_INFORMATION,4000L, COMMAND_GET_FUNCTION_INFORMATION);
		packager.packageData(mac, new byte[] { (byte) 0xa1,(byte)COMMAND_GET_FUNCTION_INFORMATION });
	}

	public void getMemoryCountWithUserID(int userId) {
		Log.p(logTag, Log.Level.INFO,"getHistoryCountWithUserID",userId);
		byte[] bytes = new byte[] { (byte) 0xa1, (byte)COMMAND_GET_HISTORY_COUNT, (byte) userId };
		identifyInterface.startTimeout(COMMAND_GET_HISTORY_COUNT,4000L, COMMAND_GET_HISTORY_COUNT);
		packager.packageData(mac, bytes);
	}

	public void getMemoryDataWithUserID(int userId) {
		Log.p(logTag, Log.Level.INFO,"getHistoryDataWithUserID",userId);
		// A new download: bytes left from an unfinished one are dropped.
		memoryBuffer = null;
		byte[] bytes = new byte[] { (byte) 0xa1, (byte)COMMAND_GET_HISTORY_DATA, (byte) userId };
		identifyInterface.startTimeout(COMMAND_GET_HISTORY_DATA,4000L, COMMAND_GET_HISTORY_DATA);
		packager.packageData(mac, bytes);
	}

	private void analyzeMemoryCount(byte[] bytes) {
		if (bytes == null || bytes.length < 2) {
			Log.p(logTag, Log.Level.WARN, "analyzeMemoryCount", "unexpected length");
			return;
		}
		// The count is big-endian over the first two bytes, e.g. 0x01, 0x2C gives 300; any further
		// bytes are ignored.
		int memoryCount = ((bytes[0]&0xff)*256)+(bytes[1]&0xff);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryCount", memoryCount);
            insCallback.onNotify(mac, clientId, "action_get_memory_count", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

	/**
	 * Accumulates data packets across replies. It is cleared after a packet whose byte 1 is zero
	 * has been analyzed, and when a new download starts.
	 */
	private byte[] memoryBuffer;

	// Collects memory packets; a zero in bytes[1] marks the last one, otherwise the next is requested
	private void handleMemoryDataPacket(byte[] bytes) {
		if (bytes == null || bytes.length < 2) {
			Log.p(logTag, Log.Level.WARN, "handleMemoryDataPacket", "unexpected length");
			return;
		}
		// Bytes 0 and 1 are header bytes and are not stored: byte 1 marks whether more packets
		// follow, and byte 0 is echoed back in the next request.
		byte[] currentData = ByteBufferUtil.bytesCutt(2, bytes.length - 1, bytes);
		memoryBuffer = ByteBufferUtil.BufferMerger(memoryBuffer, currentData);
		if (bytes[1] == 0) {
			if(memoryBuffer!=null){
				// The parser reads the memoryBuffer field rather than only its argument, so the
				// field is cleared only after the parser returns.
				analyzeMemoryData(memoryBuffer);
				memoryBuffer = null;
			}
		} else {
			identifyInterface.startTimeout(COMMAND_GET_HISTORY_DATA,4000L, COMMAND_GET_HISTORY_DATA);
			// Requests the next packet, passing byte 0 of this reply as the parameter in the place
			// where the first request carried the user id.
			packager.packageData(mac, new byte[] { (byte) 0xa1, (byte)COMMAND_GET_HISTORY_DATA, (byte) (bytes[0] & 0xff) });
		}
	}

	private void analyzeMemoryData(byte[] bytes) {
		JSONArray array = new JSONArray();
		// Records are 12 bytes each and any shorter tail is dropped, e.g. 30 buffered bytes give 2
		// records.
		int length = bytes.length / 12;
		for (int i = 0; i < length; i++) {
			int year = memoryBuffer[i * 12 + 0] & 0xff;
			int month = memoryBuffer[i * 12 + 1] & 0xff;
			int day = memoryBuffer[i * 12 + 2] & 0xff;
			int hour = memoryBuffer[i * 12 + 3] & 0xff;
			int min = memoryBuffer[i * 12 + 4] & 0xff;
			int sec = memoryBuffer[i * 12 + 5] & 0xff;
			String measureTime = "20"
					+ String.format(Locale.US, "%02d", year) + "-"
					+ String.format(Locale.US, "%02d", month) + "-"
					+ String.format(Locale.US, "%02d", day) + " "
					+ String.format(Locale.US, "%02d", hour) + ":"
					+ String.format(Locale.US, "%02d", min) + ":"
					+ String.format(Locale.US, "%02d", sec);

			int sub = memoryBuffer[i * 12 + 6] & 0xff;
			int dia = memoryBuffer[i * 12 + 7] & 0xff;
			// Byte 6 is stored relative to dia, so sys is their sum, e.g. 40 and 80 give 120.
			int sys = sub + dia;
			int heartRate = memoryBuffer[i * 12 + 8] & 0xff;
			int schemeID = memoryBuffer[i * 12 + 9] & 0xff;
			// Byte 10 packs flags: bit 0 is isRightTime, bit 6 is bodyMovement and bit 7 is
			// irregular.
			boolean isRightTime = (memoryBuffer[i * 12 + 10] & 0x01) != 0;
			boolean irregular = (memoryBuffer[i * 12 + 10] & 0x80) != 0;
			boolean bodyMovement = (memoryBuffer[i * 12 + 10] & 0x40) != 0;

			// md5
			String rawDataID = sub + heartRate + dia + "";
			String id = ByteBufferUtil.getBPDataID(mac, rawDataID,
					ByteBufferUtil.String2TS(measureTime));
			// Hashed with MD5 to give the dataID reported with each record.
			String dataID = MD5.md5String(id);
			StatisticalManager.getInstance().statisticalPoint(
					2, measureTime,
					this.clientId, mac);

			// analyze
			JSONObject object = new JSONObject();
			// A failed put is printed, and the partly filled record is still added to the array.
			try {
				object.put("time", measureTime);
				object.put("sys", sys);
				object.put("dia", dia);
				object.put("heartRate", heartRate);
				object.put("schemeID", schemeID);
				object.put("irregular", irregular);
				object.put("bodyMovement", bodyMovement);
				object.put("dataID", dataID);
				object.put("isRightTime", isRightTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(object);
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("memoryData", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// All records go out in one notification under memoryData; a buffer shorter than 12 bytes
		// yields an empty array.
		insCallback.onNotify(mac, clientId, "action_get_memory_data",
				jsonObject.toString());
	}

	@Override
	public void haveNewData(int subCmd, int result, byte[] data) {
		Log.p(logTag, Log.Level.DEBUG, "haveNewData",
				String.format("0x%02X", subCmd), result,
				ByteBufferUtil.Bytes2HexString(data));
        // Every reply stops the timeout for its code before dispatch, including codes handed on to
        // the superclass.
        identifyInterface.stopTimeout(subCmd);
		switch (subCmd) {
			case COMMAND_SET_TIME:
				// The set-time and delete replies carry no payload to the caller, so they notify
				// with null data.
				insCallback.onNotify(mac, clientId, "action_set_time", null);
				break;
			case COMMAND_DELETE_HISTORY_DATA:
				insCallback.onNotify(mac,clientId, "action_delete_memory_data",null);
				break;
			case COMMAND_GET_FUNCTION_INFORMATION:
				analyzeFunctionInfo(data);
				break;
			case COMMAND_GET_HISTORY_COUNT:
				analyzeMemoryCount(data);
				break;
			case COMMAND_GET_HISTORY_DATA:
				handleMemoryDataPacket(data);
				break;
			default:
				// Codes not handled here go to A1InsSetCommon.
				super.haveNewData(subCmd, result, data);
				break;
		}
	}
	
	@Override
	public void destroy() {
		Log.p(logTag, Log.Level.INFO,"destroy");
		// Only logs before handing cleanup to the superclass.
		super.destroy();
	}

}
