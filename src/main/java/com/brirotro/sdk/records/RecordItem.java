package com.brirotro.sdk.records;

import com.brirotro.sdk.entity.RecordEntity;

/**
 * One file of a record that a task read, handed to event.Dispatcher's task listeners. Stored per
 * bound watch in the RECORD_ITEM table (RecordRepository).
 */
public class RecordItem extends RecordEntity {
}
