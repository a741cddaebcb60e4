/*
 * Parcelable.Creator for BTDeviceInfo, used when the system unparcels one or an array of them.
 */
package com.brirotro.sdk.bluetooth3;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

/**
 * Rebuilds a BTDeviceInfo from the parcel that it wrote.
 */
public class BTDeviceInfoCreator implements Parcelable.Creator<BTDeviceInfo> {

    @Override
    public BTDeviceInfo createFromParcel(Parcel in) {
        // The BTDeviceInfo parcel constructor must read fields in the order they were written.
        return new BTDeviceInfo(in);
    }

    @Override
    public BTDeviceInfo[] newArray(int size) {
        return new BTDeviceInfo[size];
    }
}
