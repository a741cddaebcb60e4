/*
 * Shared SimpleDateFormat instances for date-time, date, time with milliseconds, and compact date
 * patterns, built with the default locale and time zone.
 */
package com.brirotro.sdk.codec;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class DateFormats {

  public static final SimpleDateFormat DATETIME_FORMAT = new
      SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public static final SimpleDateFormat DATE_FORMAT = new
      SimpleDateFormat("yyyy-MM-dd");

  public static final SimpleDateFormat TIME_FORMAT = new
      SimpleDateFormat("HH:mm:ss:SSS");

  public static final SimpleDateFormat COMPACT_DATE_FORMAT = new
      SimpleDateFormat("yyyyMMdd");
}
