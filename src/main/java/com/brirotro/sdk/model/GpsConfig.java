package com.brirotro.sdk.model;

/**
 * The watch's GPS settings as the SDK sends them (command 155).
 */
public class GpsConfig {
    public int mode;
    public int channel;
    /** Fix interval, in milliseconds. */
    public int interval;
    /** 1 on, 0 off. */
    public int enabled;
}
