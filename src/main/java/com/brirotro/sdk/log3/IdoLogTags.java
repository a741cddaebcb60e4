/*
 * Log tag strings used across the SDK: plain tags for command, device-data, native-library and GPS
 * logs, plus bracketed prefixes with a trailing space for bind, sync, info and settings commands.
 */
package com.brirotro.sdk.log3;

public class IdoLogTags {

  public static final String CMD_TAG = "IDO_CMD";             // 指令打印的TAG
  public static final String BIND_UNBIND_TAG = "[BIND_UNBIND] ";       // 绑定/解绑命令LOG
  public static final String SYNC_DATA_TAG = "[SYNC_DATA] ";         // [同步数据]命令LOG
  public static final String GET_INFO_TAG = "[GET_INFO] ";          // [获取信息]命令LOG
  public static final String SET_PARA_TAG = "[SET_PARA] ";          // [设置参数]命令LOG
  public static final String DATA_TAG = "IDO_DATA";           // 从智能设备发来的数据上报的TAG
  public static final String SO_LIB_ACTION_TAG = "SO_LIB_ACTION";     // 调用SO库产生的TAG
  public static final String GPS_TAG = "IDO_GPS";             // GPS相关数据的TAG
}
