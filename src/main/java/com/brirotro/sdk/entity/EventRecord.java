package com.brirotro.sdk.entity;

/** An event record. */
public class EventRecord extends RecordEntity {
}
