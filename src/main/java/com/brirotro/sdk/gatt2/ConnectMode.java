/*
 * Five connection modes that carry no data of their own, only their names and declared order.
 */
package com.brirotro.sdk.gatt2;

public enum ConnectMode {
    Sync,
    Pair,
    Upgrade,
    Connect,
    PairToSync
}
