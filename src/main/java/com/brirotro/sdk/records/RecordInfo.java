package com.brirotro.sdk.records;

import com.brirotro.sdk.entity.RecordEntity;

/**
 * The summary of a record that a task read, handed to event.Dispatcher's task listeners. Stored per
 * bound watch in the RECORD_INFO table (RecordRepository).
 */
public class RecordInfo extends RecordEntity {
}
