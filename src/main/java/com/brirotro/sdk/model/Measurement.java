package com.brirotro.sdk.model;

/**
 * One blood-pressure measurement of the protocol2 device, as its utilities keep them in a list.
 */
public class Measurement {
}
