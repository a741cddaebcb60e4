package com.brirotro.sdk.entity;

/** A waveform record. */
public class WaveRecord extends RecordEntity {
}
