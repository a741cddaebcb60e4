package com.brirotro.sdk.entity;

/** A heart-rate data packet. */
public class HeartRateData extends CardEntity {
}
