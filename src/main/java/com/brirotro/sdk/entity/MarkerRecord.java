package com.brirotro.sdk.entity;

/** A marker data packet. */
public class MarkerRecord extends CardEntity {
}
