package com.brirotro.sdk.healthdata;

/**
 * A synced trend record, handed on unread by TrendCallbacks.
 */
public class TrendData {
}
