package com.brirotro.sdk.entity;

/** A sleep data packet. */
public class SleepItem extends CardEntity {
}
