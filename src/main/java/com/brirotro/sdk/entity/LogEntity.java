package com.brirotro.sdk.entity;

/** A log row (table added at schema version 2). */
public class LogEntity extends SimpleEntity {
}
