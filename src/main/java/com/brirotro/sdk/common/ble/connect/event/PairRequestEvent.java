package com.brirotro.sdk.common.ble.connect.event;

import com.brirotro.sdk.common.ble.connect.event.base.Event;

/**
 * A pairing request from a device; the receiver puts the details in its data.
 */
public class PairRequestEvent extends Event {
}
