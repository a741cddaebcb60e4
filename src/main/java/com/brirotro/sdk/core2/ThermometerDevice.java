/*
 * Decodes encrypted advertisement hex strings from a thermometer patch into temperature, battery,
 * firmware and charger-offset readings. Scan data stored with setScanData is sliced by fixed
 * character positions into id, parameter, nonce and payload fields. PacketCipher.encryptMessage
 * then decodes them with either a fixed key or the device password. While the device is enabled
 * and more than two seconds have passed since the last update, parseScanData reports realtime and
 * history readings to a VDICommonBleListener and uploads each through uploadVitalData; otherwise
 * it only refreshes cached state through handleRealtimeFrame. parseChargerInfo saves a per-device
 * offset preference that the realtime and history paths read back and add to their readings.
 */
package com.brirotro.sdk.core2;

import com.brirotro.model.CacheTempData;
import com.brirotro.model.ChargerInfo;
import android.text.TextUtils;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.Uploader;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdireaderimpl.CommonFunction;
import com.brirotro.vdireaderimpl.VDIBleThermometer;
import com.brirotro.vdiutility.viLog;

import java.util.ArrayList;

public class ThermometerDevice extends DeviceSession {

  /**
   * Hex string of the latest advertisement; parsers index it by character, so two characters make
   * one byte.
   */
  public String scanData = "";
  /**
   * Returned by getPassword unless the device type is CACHED, and cleared by stopTimers.
   */
  public String devicePassword = "";
  /**
   * Written only by parseStatusMessage when the status byte marks an error; normal status reports
   * go to the inherited temperature field instead.
   */
  public float lastTemperature = 0;
  public boolean errorFlag = false;
  /**
   * -1 means disarmed: setLatestUpdateTime advances it only when it holds another value, and
   * stopTimers sets it back to -1.
   */
  public int timeOffset = -1;
  public VDIType.DEVICE_TYPE deviceType;
  /**
   * Latest realtime record built by the parsers; history records are never stored here.
   */
  public CacheTempData lastData;

  public final static String TAG = "@@@Device";

  /**
   * Back-dates a sample by 3000 per earlier publish and 300 per earlier index, then multiplies by
   * 1000. Callers pass initialEpoch in seconds, so the result is on the millisecond scale.
   * Example: msgRecTime 10000, publishNum 2, dataIndex 3 gives (10000 - 3000 - 600) * 1000 =
   * 6400000.
   */
  public static long sampleTime(long msgRecTime, int publishNum, int dataIndex) {
    return (msgRecTime - (publishNum - 1) * 3000 - (dataIndex - 1) * 300) * 1000;
  }

  public void setDeviceType(VDIType.DEVICE_TYPE deviceType) {
    this.deviceType = deviceType;
  }

  @Override
  public void setLatestUpdateTime(long latestUpdateTime) {
    // The previous time is read before delegating to the superclass, so the elapsed span below
    // starts from the earlier update.
    long previousUpdateTime = getLastUpdateTime();
    super.setLatestUpdateTime(latestUpdateTime);
    // Elapsed time is measured to the current clock, not to the passed-in time, and divided into
    // whole scan periods; integer division drops any partial period.
    if (timeOffset != -1) {
      long timeSpend = (System.currentTimeMillis() - previousUpdateTime) / VDIBleThermometer.scanPeriod;
      timeOffset += timeSpend;
    }

  }

  public ThermometerDevice(String macAddress, String deviceId, long latestUpdateTime) {
    super(macAddress, deviceId, latestUpdateTime);
  }

  public void setScanData(String scanData) {
    this.scanData = scanData;
  }

  public void setPassword(String password) {
    this.devicePassword = password;
  }

  /**
   * Returns true only when the password decodes the stored scan data and the data is a "0918"
   * status message; fewer than 62 characters returns false before any decoding.
   */
  public boolean verifyPassword(String password) {
    if (scanData.isEmpty() || scanData.length() < 62) {
      return false;
    }

    // Same layout as parseEncryptedScan and frame 255: id at characters 18–25, parameter from 6–15
    // plus 26–41, nonce at 10–25 overlapping the id, payload at 42–61.
    String did = scanData.substring(18, 26);
    String param = scanData.substring(6, 16) + scanData.substring(26, 42);
    String nonce = scanData.substring(10, 26);
    String payLoad = scanData.substring(42, 62);

    String result = PacketCipher.encryptMessage(password, did, param, nonce, payLoad, 4);
    if (result == "-1" && (password.contains("l") || password.contains("1"))) {
      // retry with "l" and "1" swapped, as the two are easily confused
      if (password.contains("l")) {
        // A password holding both characters only gets the l-to-1 swap.
        String newPass = password.replace("l", "1");
        result = PacketCipher.encryptMessage(newPass, did, param, nonce, payLoad, 4);
      } else {
        String newPass = password.replace("1", "l");
        result = PacketCipher.encryptMessage(newPass, did, param, nonce, payLoad, 4);
      }
    }

    if (result == "-1") return false;

    // A successful decode still returns false unless characters 10–13 read "0918" in any letter
    // case; parseStatusMessage then updates battery, temperature and firmware as a side effect.
    if (scanData.substring(10, 14).equalsIgnoreCase("0918")) {
      return parseStatusMessage(did, result);
    }

    return false;

  }

  public boolean checkStoredPassword() {
    String data = getPassword();
    // An empty password, including the unset default for non-CACHED devices, returns false without
    // decoding.
    if (data.isEmpty())
      return false;
    else
      return verifyPassword(data);
  }


  /**
   * Dispatches on the frame id at characters 26–27: 255 carries battery and firmware, other frames
   * carry a realtime value plus history deltas or the f8f8 marker. Returns false only for short,
   * malformed or undecodable data; a decoded frame returns true even when it is skipped because
   * the last update was too recent.
   */
  public boolean parseScanData(String macAdress, int rssi, final VDICommonBleListener listener) {
    if (scanData.isEmpty() || scanData.length() < 28)
      return false;
    else {

      // The byte at characters 14–15 is a length; subtracting 6 and doubling gives the payload
      // length in hex characters. Example: "0c" is 12, so (12 - 6) * 2 = 12 characters starting at
      // character 28.
      int dataLen = (Integer.parseInt(scanData.substring(14, 16), 16) - 6) * 2;
      int frmId = Integer.parseInt(scanData.substring(26, 28), 16);
      // Frame 255 needs the fixed 62-character layout; other frames need a non-negative length
      // whose payload ends inside the string, so length 12 needs at least 40 characters.
      if (frmId == 255 ? scanData.length() < 62 : (dataLen < 0 || dataLen + 28 > scanData.length())) {
        viLog.d(TAG, "invalid scan data length");
        return false;
      }
      String flag = scanData.substring(26, 28);

      String did = scanData.substring(18, 26);
      // frame 255 has a fixed layout, other frames carry a payload sized by the length byte
      String param = frmId == 255 ? scanData.substring(6, 16) + scanData.substring(26, 42)
          : scanData.substring(6, 16) + "ff060504030201" + flag;
      String nonce = scanData.substring(10, 26);
      String payLoadToDecode = frmId == 255 ? scanData.substring(42, 62) : scanData.substring(28, dataLen + 28);

      // Uses the same fixed key that getPassword returns for CACHED devices, not devicePassword.
      // The branches below read up to character 7 of the result, hence the 8-character minimum.
      String result = PacketCipher.encryptMessage("on2f1tu8", did, param, nonce, payLoadToDecode, 4);
      if (result == "-1") {
        viLog.d(TAG, "decrypt false");
        return false;
      }
      if (result.length() < 8) {
        viLog.d(TAG, "decrypt result too short");
        return false;
      }

      viLog.d(TAG, "decrypt " + result);
      long timeSpend = System.currentTimeMillis() - getLastUpdateTime();

      // A disabled device only refreshes temperature, battery, firmware and lastData, with no
      // listener call or upload.
      if (!isEnabled()) {
          handleRealtimeFrame(result, macAdress, rssi, frmId);
      }

      // timeSpend / 1000 is integer division, so at least 3000 ms must pass: 2999 ms gives 2 and
      // the frame is not reported.
      if (isEnabled() && timeSpend / 1000 > 2) {
        int tempRaw = Integer.parseInt(result.substring(0, 4), 16);
        float measuredTemperature = tempRaw * DeviceConstants.scaleFactor;
        // Raw values from 61440 up are read as negative by subtracting from 65536; raw 65535
        // becomes -1 * scaleFactor.
        if (tempRaw >= 61440) {
          measuredTemperature = (65536 - (tempRaw & 0xFFFF)) * DeviceConstants.scaleFactor * -1.0F;
        }
        // The offset saved by parseChargerInfo is added only to the displayed value, with 0.28
        // until one is saved; updateTemperature and convertRawTemperature get the value without
        // it.
        float temperature = measuredTemperature + CommonFunction.getFloatPreferenceValue(deviceId + "V200OffsetPrefix", 0.28F);

        applyScale(CommonFunction.getFloatPreferenceValue(deviceId + "V200OffsetPrefix", 0.28F));
        updateTemperature(measuredTemperature, System.currentTimeMillis());

        CacheTempData cacheTemperatureData = new CacheTempData(deviceId, temperature, convertRawTemperature(measuredTemperature), System.currentTimeMillis(), firmwareVersion, battery, macAdress, rssi, VDIType.FRAME_STATUS.REALTIME);
        cacheTemperatureData.setTemperatureStatus(getSensorStatus());
        if (frmId == 255) { //battery info

          // Battery level is the byte at characters 4–5; characters 6 and 7 are one hex digit each
          // of the firmware version, so "23" gives "V2.3".
          battery = Integer.parseInt(result.substring(4, 6), 16);

          String patchVersion = "V" + Integer.parseInt(result.substring(6, 7), 16) + "." + Integer.parseInt(result.substring(7, 8), 16);
          firmwareVersion = patchVersion;
          cacheTemperatureData.setPatchFW(patchVersion);
          cacheTemperatureData.setPatchBatteryLevel(battery);

          // Set before the listener call, so a listener calling getLastData sees this frame.
          lastData = cacheTemperatureData;

          listener.onCachedRealTemperatureUpdated(cacheTemperatureData);

          uploadVitalData(
            cacheTemperatureData.getMacAddress(),
              cacheTemperatureData.getSN(),
              cacheTemperatureData.getTempTime(),
              System.currentTimeMillis(),
              cacheTemperatureData.getRawTemperature(),
              cacheTemperatureData.getDisplayTemperature(),
              cacheTemperatureData.getPatchFW(),
              cacheTemperatureData.getRSSI(),
              cacheTemperatureData.getPatchBatteryLevel(),
              false,
              cacheTemperatureData.temperatureStatus

          );


        } else {
          // Non-255 frames upload the realtime value first, ahead of any history values.
          uploadVitalData(
            cacheTemperatureData.getMacAddress(),
            cacheTemperatureData.getSN(),
            cacheTemperatureData.getTempTime(),
            System.currentTimeMillis(),
            cacheTemperatureData.getRawTemperature(),
            cacheTemperatureData.getDisplayTemperature(),
            cacheTemperatureData.getPatchFW(),
            cacheTemperatureData.getRSSI(),
            cacheTemperatureData.getPatchBatteryLevel(),
            false,
            cacheTemperatureData.temperatureStatus
          );

          // f8f8 in characters 4–7 means no history follows; the listener gets the realtime record
          // with a null history list.
          if (result.substring(4, 8).equalsIgnoreCase("f8f8")) {

            lastData = cacheTemperatureData;
            listener.onCachedHistoryTemperatureUpdated(cacheTemperatureData, null);

            return true;
          }

          ArrayList<CacheTempData> historicTempArrays = new ArrayList<>();
          // History timestamps start in seconds, back-dated 12 per frame id; frmId 3 gives
          // now/1000 - 36, and sampleTime subtracts further per index.
          long initialEpoch = System.currentTimeMillis() / 1000 - frmId * 12;

          boolean skipLast = false;
          // The first history sample is a full 16-bit value at characters 4–7, signed like the
          // realtime value; later samples are one-byte deltas from it.
          int histRaw = Integer.parseInt(result.substring(4, 8), 16);
          float hist = histRaw >= 61440 ? (65536 - (histRaw & 0xFFFF)) * DeviceConstants.scaleFactor * -1.0F : histRaw * DeviceConstants.scaleFactor;

          float firstHist = hist + CommonFunction.getFloatPreferenceValue(deviceId + "V200OffsetPrefix", 0.28F);

          // History records carry -1 for the converted temperature and the battery.
          historicTempArrays.add(
              new CacheTempData(
                deviceId,
                firstHist,
                -1,
                sampleTime(initialEpoch, frmId, 1), firmwareVersion, -1, macAdress, rssi, VDIType.FRAME_STATUS.HISTORY
          ));

            // Uploaded with isCached true, so uploadVitalData stores rssi -1 for it.
            uploadVitalData(
                    cacheTemperatureData.getMacAddress(),
                    deviceId,
                    sampleTime(initialEpoch, frmId, 1),
                    System.currentTimeMillis(),
                    firstHist,
                    -1,
                    firmwareVersion,
                    rssi,
                    -1,
                    true,
                    cacheTemperatureData.temperatureStatus);

          // Delta h sits at characters 8 + (h - 2) * 2 to 10 + (h - 2) * 2, and the loop also
          // stops once that pair would pass the end of result. Example: dataLen 20 gives 20 / 2 -
          // 6 = 4, so h is 2 and 3, reading characters 8–9 and 10–11.
          for (int h = 2; h < dataLen / 2 - 6 && 10 + (h - 2) * 2 <= result.length(); h++) {
            int nextHist = Integer.parseInt(result.substring(8 + (h - 2) * 2, 10 + (h - 2) * 2), 16);
            // Reads the byte as signed: 251 becomes -5, while 5 stays 5.
            nextHist = nextHist > 127 ? nextHist - 256 : nextHist;
            if (nextHist == 127 || nextHist == -128)  {
              // a marker value makes the next delta be skipped
              skipLast = true;
            } else {
              // The delta right after a marker is dropped and never added to hist, so later
              // samples build on the value before it. Neither the marker nor the dropped delta
              // adds a record, which leaves gaps in the h indices used for timestamps.
              if (skipLast) {
                skipLast = false;
                continue;
              }
              // hist accumulates deltas without the offset, which is added afresh to each stored
              // value so it is not compounded.
              hist += nextHist * DeviceConstants.scaleFactor;
              float stabilizedHist = hist + CommonFunction.getFloatPreferenceValue(deviceId + "V200OffsetPrefix", 0.28F);
              historicTempArrays.add(
                      new CacheTempData(
                          deviceId,
                          stabilizedHist,
                          -1,
                          sampleTime(initialEpoch, frmId, h), firmwareVersion, -1, macAdress, rssi, VDIType.FRAME_STATUS.HISTORY
              ));

                uploadVitalData(
                        cacheTemperatureData.getMacAddress(),
                        deviceId,
                        sampleTime(initialEpoch, frmId, h),
                        System.currentTimeMillis(),

                        stabilizedHist,
                        -1,
                        firmwareVersion,
                        rssi,
                        -1,
                        true,
                        cacheTemperatureData.temperatureStatus);
            }
          }


          // The listener gets the realtime record plus all accumulated history records; lastData
          // keeps only the realtime one.
          lastData = cacheTemperatureData;
          listener.onCachedHistoryTemperatureUpdated(cacheTemperatureData, historicTempArrays);

        }
      }
    }
    return true;
  }

    /**
     * Repeats the realtime part of parseScanData for a disabled device: same sign handling and
     * offset, battery and firmware from frame 255, and lastData set on every branch, but no
     * listener call and no upload. An empty MAC address returns before any state changes.
     */
    public final void handleRealtimeFrame(String result, String macAdress, int rssi, int frmId) {
        if (TextUtils.isEmpty(macAdress)) return;

        int tempRaw = Integer.parseInt(result.substring(0, 4), 16);
        float measuredTemperature = tempRaw * DeviceConstants.scaleFactor;
        if (tempRaw >= 61440) {
          measuredTemperature = -1.0f * ((65536 - (tempRaw & 0xFFFF)) * DeviceConstants.scaleFactor);
        }
        float temperature = measuredTemperature + CommonFunction.getFloatPreferenceValue(deviceId + "V200OffsetPrefix", 0.28F);

        applyScale(CommonFunction.getFloatPreferenceValue(deviceId + "V200OffsetPrefix", 0.28F));
        updateTemperature(measuredTemperature, System.currentTimeMillis());

        CacheTempData cacheTemperatureData = new CacheTempData(deviceId, temperature, convertRawTemperature(measuredTemperature), System.currentTimeMillis(), firmwareVersion, battery, macAdress, rssi, VDIType.FRAME_STATUS.REALTIME);

        cacheTemperatureData.setTemperatureStatus(getSensorStatus());
        if (frmId == 255)///battery info
        {

          battery = Integer.parseInt(result.substring(4, 6), 16);

          String patchVersion = "V" + Integer.parseInt(result.substring(6, 7), 16) + "." + Integer.parseInt(result.substring(7, 8), 16);
          firmwareVersion = patchVersion;

          cacheTemperatureData.setPatchFW(patchVersion);
          cacheTemperatureData.setPatchBatteryLevel(battery);
          lastData = cacheTemperatureData;


        } else {

          if (result.substring(4, 8).equalsIgnoreCase("f8f8")) {
            lastData = cacheTemperatureData;
            return;
          }

          lastData = cacheTemperatureData;


        }

    }

    /**
     * Reads a decoded status payload: temperature from characters 0–3 without the negative-value
     * handling used elsewhere, battery from 4–5, then an error marker or firmware digits. Battery
     * changes even for an error report. Always returns true; a non-error payload needs 12 hex
     * characters or substring throws.
     */
    public final boolean parseStatusMessage(String did, String result) {
    float temp = Integer.parseInt(result.substring(0, 4), 16) * DeviceConstants.scaleFactor;
    battery = Integer.parseInt(result.substring(4, 6), 16);

    // "fe" stores the reading in lastTemperature and sets errorFlag, leaving the inherited
    // temperature and firmware unchanged.
    if (result.substring(6, 8).equalsIgnoreCase("fe"))//error
    {
      lastTemperature = temp;
      errorFlag = true;
      return true;
    }


    errorFlag = false;
    temperature = temp;

    String firmwarePatchVersion = "V" + Integer.parseInt(result.substring(6, 7), 16) + "." + Integer.parseInt(result.substring(7, 8), 16);
    firmwareVersion = firmwarePatchVersion;
    // the trailing field is parsed but not kept
    Integer.parseInt(result.substring(8, 12), 16);

    return true;
  }

  /**
   * Decodes a charger message with getPassword(), which is the fixed key for CACHED devices and
   * devicePassword otherwise. There is no length check here, so data must hold at least 62
   * characters or substring throws. Returns false for an empty password, a failed decode or a type
   * other than "0a18".
   */
  public boolean parseEncryptedScan(String data, String macAdress, int rssi, VDICommonBleListener listener) {
    String password = getPassword();
    if (password.isEmpty()) {
      viLog.d(TAG, "password empty for decrypt compenTemp");
      return false;
    }
    String did = data.substring(18, 26);
    String param = data.substring(6, 16) + data.substring(26, 42);
    String nonce = data.substring(10, 26);
    String payLoad = data.substring(42, 62);
    String result = PacketCipher.encryptMessage(password, did, param, nonce, payLoad, 4);
    if (result == "-1") {
      viLog.d(TAG, "decrypt compenTemp fail");
      return false;
    }

    if (data.substring(10, 14).equalsIgnoreCase("0a18")) {
      return parseChargerInfo(macAdress, rssi, did, result, listener);
    } else {
      viLog.d(TAG, "not compenTemp message");
      return false;
    }

  }

  /**
   * Characters 4–5 give a power flag where only 1 means LOW, 6 and 7 the firmware digits, and 0–3
   * a compensation offset. Always returns true.
   */
  public final boolean parseChargerInfo(String macAdress, int rssi, String did, String result, VDICommonBleListener listener) {
    int power = Integer.parseInt(result.substring(4, 6), 16);
    String patchVersion = "V" + Integer.parseInt(result.substring(6, 7), 16) + "." + Integer.parseInt(result.substring(7, 8), 16);
    VDIType.CHARGER_BATTERY_STATUS power_status = VDIType.CHARGER_BATTERY_STATUS.NORMAL;
    if (power == 1) {
      power_status = VDIType.CHARGER_BATTERY_STATUS.LOW;
    }
    float compenTempValue = 0.28f;
    // "ffff" means no offset: 0.28 is reported but neither applied nor saved, so an earlier saved
    // offset stays in effect.
    if (!result.substring(0, 4).equalsIgnoreCase("ffff")) {
      int compenTempRaw = Integer.parseInt(result.substring(0, 4), 16);
      // Sign and magnitude, not two's complement: the top bit marks negative and the other 15 bits
      // count steps of 0.0001. Example: 0x0118 = 280 gives 0.028, and 0x8118 = 33048 gives -(33048
      // - 32768) * 0.0001 = -0.028.
      compenTempValue = (compenTempRaw >= Math.pow(2, 15) ? (0f - (float)(compenTempRaw - Math.pow(2, 15)) * 0.0001f) : (float)compenTempRaw * 0.0001f);
      viLog.d(TAG,deviceId + " offset  value is " + compenTempValue);
      applyScale(compenTempValue);
      // Stored under the key the temperature paths read, so later readings add this offset.
      CommonFunction.saveFloatPreferenceValue(deviceId + "V200OffsetPrefix", compenTempValue);
    }

    // The offset is applied and saved even when disabled; only the listener callback depends on
    // isEnabled.
    if (isEnabled()) {
      ChargerInfo chargerInfo = new ChargerInfo(deviceId, patchVersion, power_status, compenTempValue);
      chargerInfo.setMacAddress(macAdress);
      chargerInfo.setRSSI(rssi);
      listener.onChargerInfoUpdate(chargerInfo);
    }
    return true;
  }

  /**
   * Packs one reading into a VitalData record for model VV200 and posts it with a new Uploader.
   * The MAC address fills deviceID and the serial fills both name and serial. Temperatures go in
   * as strings and the status as its enum ordinal; history records store rssi -1 whatever is
   * passed.
   */
  public void uploadVitalData(String macAddress, String sn, long dataTime, long receiveTime, float temperature,
                              float displayTemperature, String fw, int rssi, int battery, boolean isCached, VDIType.TEMPERATURE_STATUS temperatureStatus) {
      VitalData vitalData = new VitalData();
      vitalData.deviceID = macAddress;
      vitalData.deviceModel = DeviceModel.VV200;
      vitalData.deviceName = sn;
      vitalData.deviceSN = sn;
      vitalData.time = dataTime;
      vitalData.putData(DataType.DataKey.time, dataTime);
      vitalData.putData(DataType.DataKey.receiveTime, receiveTime);
      vitalData.putData(DataType.DataKey.flash, isCached);
      vitalData.putData("fw", fw);
      if (isCached) {
          vitalData.putData("rssi", -1);
      } else {
          vitalData.putData("rssi", rssi);
      }
      vitalData.putData("battery", battery);
      vitalData.putData("rawTemp", temperature + "");
      vitalData.putData("displayTemp", displayTemperature + "");
      vitalData.putData("displayTemp", displayTemperature + "");
      vitalData.putData("temperatureStatus", temperatureStatus.ordinal());

      new Uploader().postDataSaveEvent(vitalData);
  }

  public float getLastTemperature() {
    return lastTemperature;
  }

  public String getScanData() {
    return scanData;
  }

  /**
   * CACHED devices always use the fixed key also used by parseScanData; other types use
   * devicePassword, which stays empty until setPassword is called.
   */
  public String getPassword() {
    if(getDeviceType() == VDIType.DEVICE_TYPE.CACHED){
      return "on2f1tu8";
    }else {
    return devicePassword;}
  }

  public VDIType.DEVICE_TYPE getDeviceType() {
    return deviceType;
  }

  /**
   * Besides the superclass timers, clears the password, disarms timeOffset and blanks the nonce
   * preference stored for this deviceId.
   */
  @Override
  public void stopTimers() {
    super.stopTimers();
    devicePassword = "";
    timeOffset = -1;
    CommonFunction.saveStringPreferenceValue("Patch" + deviceId + "Nonce", "");
  }

  public CacheTempData getLastData() {
    return lastData;
  }
}
