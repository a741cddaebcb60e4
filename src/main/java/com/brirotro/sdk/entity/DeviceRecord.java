package com.brirotro.sdk.entity;

/** A device record (table added at schema version 3). */
public class DeviceRecord extends SimpleEntity {
}
