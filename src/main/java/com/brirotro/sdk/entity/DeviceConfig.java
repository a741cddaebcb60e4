package com.brirotro.sdk.entity;

/**
 * Device configuration kept by the health monitor.
 */
public class DeviceConfig {
}
