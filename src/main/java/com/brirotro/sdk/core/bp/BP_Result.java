package com.brirotro.sdk.core.bp;

/**
 * Result object that the native estimate_bp_new returns; no Java code reads its fields.
 */
public class BP_Result {
}
