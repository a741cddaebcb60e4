package com.brirotro.sdk.entity;

/** An interval data packet. */
public class IntervalRecord extends CardEntity {
}
