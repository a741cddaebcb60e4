package com.brirotro.sdk.common.ble.connect.event;

import com.brirotro.sdk.common.ble.connect.event.base.Event;

/**
 * A change of a device's bond state; the receiver puts the details in its data.
 */
public class BondEvent extends Event {
}
