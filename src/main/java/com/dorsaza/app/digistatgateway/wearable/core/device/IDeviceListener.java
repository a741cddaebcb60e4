/*
 * Joins the SDK's status, connection, measure and offline data listener interfaces into one type.
 * Each notifier Runnable in this package casts its listener to it.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

import com.brirotro.sdk.device8.DeviceConnectionListener;
import com.brirotro.sdk.device8.DeviceMeasureListener;
import com.brirotro.sdk.device8.OfflineDataListener;
import com.brirotro.sdk.device8.DeviceStatusUpdateListener;

public interface IDeviceListener extends
        DeviceStatusUpdateListener,
        DeviceConnectionListener,
        DeviceMeasureListener,
        OfflineDataListener
{
}
