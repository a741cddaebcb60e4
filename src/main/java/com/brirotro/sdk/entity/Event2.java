package com.brirotro.sdk.entity;

/** A stored event. */
public class Event2 extends MonthEntity {
}
