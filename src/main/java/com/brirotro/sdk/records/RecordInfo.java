package com.brirotro.sdk.records;

/**
 * The summary of a record that a task read, handed to event.Dispatcher's task listeners.
 */
public class RecordInfo {
}
