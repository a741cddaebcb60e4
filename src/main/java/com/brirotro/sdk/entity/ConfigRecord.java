package com.brirotro.sdk.entity;

/** A configuration record (table added at schema version 3). */
public class ConfigRecord extends SimpleEntity {
}
