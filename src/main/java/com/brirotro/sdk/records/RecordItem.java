package com.brirotro.sdk.records;

/**
 * One file of a record that a task read, handed to event.Dispatcher's task listeners.
 */
public class RecordItem {
}
