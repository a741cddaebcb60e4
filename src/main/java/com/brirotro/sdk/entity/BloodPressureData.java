package com.brirotro.sdk.entity;

/** A blood-pressure summary. */
public class BloodPressureData extends MonthEntity {
}
