/*
 * Decrypts each incoming packet when the device is flagged as encrypted, then sends status frames
 * to the receiver picked by ECG sampling frequency and all other frames to the ProtocolManager.
 * Decryption runs under a lock shared by every parser instance. The path is picked from the
 * firmware check and the firmware version. The data handler does not exist until init runs, and
 * onSamples forwards parsed samples to it. So init must come before samples arrive and before
 * setProfile or setUseAlgorithm. After that, startParsing, stopParsing and destroy pass lifecycle
 * calls on to the handler, receiver and decoder.
 */
package com.brirotro.sdk.datahandler;

import android.text.TextUtils;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.core.crypt.EcgCryptor;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.data.DataReceiver;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.error2.SdkException;
import com.brirotro.sdk.frame2.FrameCrypto;
import com.brirotro.sdk.frame3.Ecg128FrameReceiver;
import com.brirotro.sdk.frame3.Ecg250FrameReceiver;
import com.brirotro.sdk.frame3.LegacyFrameReceiver;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.protocol.ProtocolManager;
import com.brirotro.sdk.utils.ArrayUtils;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.vv330.FirmwareChecker;

import java.util.Arrays;

/**
 * Takes raw packets, decrypts them when the device uses encryption, and routes status frames to
 * dataReceiver and the rest to frameDecoder. Parsed samples come back through onSamples
 * into dataHandler.
 */
public class DataParser implements SampleCallback {

  public static final String TAG = "DataParser";

  public Device device;
  public DataReceiveListener listener;
  public EcgDeviceMaster deviceMaster;
  public ProtocolManager frameDecoder;
  public DataReceiver dataReceiver;
  public BaseDataHandler dataHandler;
  /**
   * Derived once in the constructor from the SN and hardware version, and used only for frames
   * whose first byte is 0x51, 0x52 or 0x53.
   */
  public byte[] aesKey;

  public DataParser(Device device, EcgDeviceMaster deviceMaster, DataReceiveListener listener) {
    this.device = device;
    this.listener = listener;
    this.deviceMaster = deviceMaster;
    /*************1. 判断是单包数据还是完整的帧数据*************/
    frameDecoder = new ProtocolManager(device, this);
    // The SN must be filled in before the key is derived below, and before any SN-based decryption
    // reads device.getSn().
    if (TextUtils.isEmpty(device.getSn())) {
      DeviceInfoUtils.initVVDeviceSN(device);
    }

    // Receiver by ECG sampling frequency: 250 with HR uses Ecg250FrameReceiver, 250 without HR uses
    // LegacyFrameReceiver, 128 uses Ecg128FrameReceiver, and any other value uses Ecg250FrameReceiver.
    if (DeviceInfoUtils.getEcgSamplingFrequency(device) == 250) {
      if (DeviceInfoUtils.hasHR(device)) {
        dataReceiver = new Ecg250FrameReceiver();
      } else {
        dataReceiver = new LegacyFrameReceiver();
      }
    } else if (DeviceInfoUtils.getEcgSamplingFrequency(device) == 128) {
      dataReceiver = new Ecg128FrameReceiver();
    } else {
      dataReceiver = new Ecg250FrameReceiver();
    }

    aesKey = EcgCryptor.getKeyBytes(device.getSn(), DeviceInfoUtils.getHwVersion(device));

  }

  @Override
  public void onError(int code, String msg) {
    LogUtils.d(TAG, LogCommon.getPrefix(device, this) + ", parse error: code = " + code + ", msg = " + msg);
  }

  @Override
  public boolean onSamples(SampleData... ret) {
    // dataHandler is set only by init, which must run before any samples arrive.
    return dataHandler.handleSamples(ret);
  }

  @Override
  public void onStart() {
    // Do nothing
  }

  /**** It is necessary to distinguish between device return code frames and data frames*****/
  public boolean isSupportedFrame(byte[] decrypted) {
    // Expects at least one byte; ProtocolManager judges the frame by its first (type) byte, which
    // stays readable after decryptWithDeviceKey because the two-byte header is kept plain.
    return frameDecoder.isSupported(decrypted[0]);
  }

  public boolean isStatusFrame(byte[] decrypted) {
    return frameDecoder.isStatusFrame(decrypted[0]);
  }

  /**
   * Picks the protocol handler from the type byte; an SdkException is logged and that frame is
   * dropped, so later packets are still parsed.
   */
  public final void parseFrame(byte[] decrypted) {
    try {
      frameDecoder
          .getProtocol(decrypted[0])
          .onFrame(decrypted);
    } catch (SdkException e) {
      LogUtils.e(e);
    }
  }

  public void setAutoAck(boolean autoAck) {
    frameDecoder.setAutoAck(autoAck);
  }

  public void destroy() {
    dataReceiver.destroy();
    frameDecoder.release();
    if(dataHandler!=null){
      dataHandler.reset();
    }
  }

  public void startParsing() {
    if(dataHandler!=null){
      dataHandler.onStart();
    }
  }

  /**
   * Open means the decoder is auto-acknowledging frames.
   */
  public boolean isOpen() {
    return frameDecoder.isAutoAck();
  }

  public void setErrorPolicy(long errorCount, long gapTime, long delay) {
    frameDecoder.onAckResult(errorCount, gapTime, delay);
  }

  public void stopParsing() {
    if(dataHandler!=null){
      dataHandler.stop();
    }
  }

  /**
   * Runs in two steps: get plain bytes (decrypted or passed through), then route them by the
   * status-frame check. Exceptions from the decrypt helpers are rethrown as RuntimeException and
   * leave this method.
   */
  public void receiveData(final byte[] newData) {
    byte[] decrypted;
    if (DeviceInfoUtils.isEncryption(device)) {
      //对设备进行加解密
      synchronized (DataParser.class) {
        if (FirmwareChecker.isFirmwareSupported(
            DeviceInfoUtils.getFwVersion(device),
            device.getModel()
        )) {
          // Firmware older than this version encrypts the whole packet, header included; newer
          // firmware leaves the first two bytes plain.
          if (VersionUtils.compareVersion(device.getFwVersion(), "2.1.0.0007") < 0) {
            decrypted = decryptLegacy(newData);
          } else {
            decrypted = decryptWithDeviceKey(newData);
          }
        } else {
          long startMillis = System.currentTimeMillis();
          BrirotroLibrary.aes128_init(device.getSn(), DeviceInfoUtils.getHwVersion(device));
          decrypted = BrirotroLibrary.aes128_Decrypt(newData);
          logDecryptTime(startMillis, System.currentTimeMillis(), decrypted);
        }
      }
    } else {
      decrypted = newData;
    }

    // 2. parse frame or data
    if (isStatusFrame(decrypted)) {
      dataReceiver.onFrame(device, decrypted, listener);
    } else {
      parseFrame(decrypted);
    }
  }

  public void setUseAlgorithm(boolean useAlgorithm) {
    dataHandler.setUseAlgorithm(useAlgorithm);
  }

  public void setMultiple(int multiple) {
    if(dataHandler!=null){
      dataHandler.setMultiple(multiple);
    }
  }

  //对设备进行加解密
  public final byte[] decryptWithDeviceKey(final byte[] newData) {
    long startMillis = System.currentTimeMillis();
    try {
      //解密
      // 1. decrypt
      byte[] head = Arrays.copyOfRange(newData, 0, 2);
      byte[] body = Arrays.copyOfRange(newData, 2, newData.length);
      byte[] decrypted;
      // Masking with 0xFF compares the unsigned byte value against the type codes.
      if ((newData[0] & 0xFF) == 0x51 || (newData[0] & 0xFF) == 0x52 || (newData[0] & 0xFF) == 0x53) {
        decrypted = FrameCrypto.decrypt(body, aesKey);
      } else {
        decrypted = FrameCrypto.decryptWithSn(body, device.getSn(), DeviceInfoUtils.getHwVersion(device));
      }
      decrypted = ArrayUtils.contact(head, decrypted);

      logDecryptTime(startMillis, System.currentTimeMillis(), decrypted);

      return decrypted;
    } catch (Exception e) {
      LogUtils.e(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Decrypts the whole packet, header included, with the SN-based key.
   */
  public final byte[] decryptLegacy(byte[] newData) {
    try {
      long startMillis = System.currentTimeMillis();
      byte[] decrypted = FrameCrypto.decryptWithSn(
          newData,
          device.getSn(),
          DeviceInfoUtils.getHwVersion(device)
      );
      logDecryptTime(startMillis, System.currentTimeMillis(), decrypted);

      return decrypted;
    } catch (Exception e) {
      LogUtils.e(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Logs elapsed milliseconds and the decrypted bytes.
   */
  public final void logDecryptTime(long startMillis, long endMillis, byte[] decrypted) {
    StringBuffer log = new StringBuffer();
    log.setLength(0);
    LogUtils.d(TAG, log.append(LogCommon.getPrefix(device, this))
        .append(", time = ").append(endMillis - startMillis)
        .append(", data▌decrypted: ").append(ByteUtils.getRawData(decrypted)).toString());
  }


  /**
   * Creates the handler only on the first call; later calls only reapply setDeviceEnabled with the
   * new device and baseline flag.
   */
  public void init(Device device, boolean baselineOpen) {
    if (dataHandler == null) {
      dataHandler = new DataHandler(deviceMaster, device, listener);
    }
    dataHandler.setDeviceEnabled(device, baselineOpen);
  }

  public void setProfile(Profile profile) {
    dataHandler.applyProfile(profile);
  }



}
