package com.brirotro.sdk.model;

/**
 * A study subject that a device's data is recorded for; its save event carries it to the store.
 */
public class Subject {
}
