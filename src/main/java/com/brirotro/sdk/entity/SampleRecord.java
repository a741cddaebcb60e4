package com.brirotro.sdk.entity;

/** A sample record. */
public class SampleRecord extends RecordEntity {
}
