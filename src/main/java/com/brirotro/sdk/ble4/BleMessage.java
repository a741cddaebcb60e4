/*
 * Mutable holder for one BLE command: the operation type fixed at construction, plus key, target
 * MAC, command number and payload set later through public fields or setters.
 */
package com.brirotro.sdk.ble4;

import java.util.Arrays;

public class BleMessage {

  public String getMsgKey() {
    return msgKey;
  }

  public int getCmd() {
    return cmd;
  }

  public void setCmd(int cmd) {
    this.cmd = cmd;
  }

  public void setDeviceMac(String deviceMac) {
    this.deviceMac = deviceMac;
  }

  //唯一标识
  public String msgKey;
  //目标设备id
  public String deviceMac;

  /**
   * Stays 0 until setCmd is called, since the constructor sets only msgType.
   */
  public int cmd;
  //命令数据
  public byte[] data;
  //命令操作类型
  public CommandType msgType;

  public void setMsgKey(String msgKey) {
    this.msgKey = msgKey;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  /**
   * Returns the stored array itself, so changes by the caller show up in this message.
   */
  public byte[] getData() {
    return this.data;
  }

  public BleMessage(CommandType msgType) {
    this.msgType = msgType;
  }

  @Override public String toString() {
    return "IBPushMessage{" +
            "msgKey='" + msgKey + '\'' +
            ", deviceMac='" + deviceMac + '\'' +
            ", cmd=" + cmd +
            ", data=" + Arrays.toString(data) +
            ", msgType=" + msgType +
            '}';
  }

}
