package com.brirotro.sdk.entity;

/** A blood-pressure measurement. */
public class BloodPressureItem extends MonthEntity {
}
