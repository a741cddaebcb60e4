package com.brirotro.sdk.entity;

/** An alarm record. */
public class AlarmRecord extends RecordEntity {
}
