package com.brirotro.sdk.entity;

/** A device row (table added at schema version 2). */
public class DeviceEntity extends SimpleEntity {
}
