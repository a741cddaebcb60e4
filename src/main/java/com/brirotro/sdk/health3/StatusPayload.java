package com.brirotro.sdk.health3;

/**
 * A watch event as the dispatcher reads it from the device's JSON; the callbacks hand it on
 * unread.
 */
public class StatusPayload {
}
