package com.brirotro.sdk.entity;

/** A sport summary record. */
public class SportItem extends RecordEntity {
}
