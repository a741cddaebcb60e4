/*
 * Provides empty implementations of the IOOperation request methods on top of
 * BluetoothGattCallback, so a subclass such as BaseIORequest overrides only the operation and GATT
 * callback methods it needs. Because the class is itself a BluetoothGattCallback, an instance can
 * receive GATT events directly. Any callback a subclass leaves alone falls through to the
 * platform's empty default. None of the bodies here start Bluetooth work, call a listener or read
 * the loggable flag, so a call that reaches one of them ends silently with no result.
 */
package com.brirotro.sdk.common.ble.connect.base;

import android.bluetooth.BluetoothGattCallback;

import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.ble.connect.request.CharacterWrite;
import com.brirotro.sdk.common.ble.connect.request.CharacterWriteReliable;
import com.brirotro.sdk.common.ble.connect.request.ConnectionPriorityRequest;
import com.brirotro.sdk.common.ble.connect.request.DescriptorRead;
import com.brirotro.sdk.common.ble.connect.request.DescriptorWrite;
import com.brirotro.sdk.common.ble.connect.request.DiscoverService;
import com.brirotro.sdk.common.ble.connect.request.IndicateRequest;
import com.brirotro.sdk.common.ble.connect.request.MtuRequest;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadPhyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadRemoteRssi;

import java.util.UUID;

/**
 * The class is concrete and adds no state, so it can be created or extended as it stands. The
 * ConnectionUpdateCallback contract adds nothing that has to be written here.
 */
public class AbsDefaultRequest extends BluetoothGattCallback implements ConnectionUpdateCallback, IOOperation {

    /**
     * The listener passed in is never called, so the caller gets no completion or failure unless a
     * subclass overrides this.
     */
    @Override
    public void discoverService(DiscoverService.DiscoverServiceListener listener, boolean loggable) {

    }

    @Override
    public void readCharacteristic(UUID service, UUID character, CharacterRead.CharacterReadListener listener, boolean loggable) {

    }

    @Override
    public void readDescriptor(UUID service, UUID character, UUID descriptor, DescriptorRead.DescriptorReadListener listener, boolean loggable) {

    }

    @Override
    public void readPhy(ReadPhyRequest.PhyListener listener, boolean loggable) {

    }

    @Override
    public void readRemoteRssi(ReadRemoteRssi.ReadRssiListener mReadRssiListener, boolean loggable) {
    }

    @Override
    public void requestConnectionPriority(int priority, ConnectionPriorityRequest.ConnectionPriorityListener listener, boolean loggable) {

    }

    @Override
    public void requestMtu(int mtu, MtuRequest.MtuListener listener, boolean loggable) {

    }

    @Override
    public void setCharacteristicIndication(UUID service, UUID character, boolean enable, IndicateRequest.IndicateListener listener, boolean loggable) {

    }

    @Override
    public void setCharacteristicNotification(UUID service, UUID character, boolean enable, NotifyRequest.NotifyChangeListener listener, boolean loggable) {

    }

    /**
     * The value array is ignored and no write happens; the same holds for every other empty body
     * below.
     */
    @Override
    public void writeCharacteristic(UUID service, UUID character, byte[] value, CharacterWrite.CharacterWriteListener listener, boolean loggable) {

    }

    @Override
    public void writeCharacteristicReliable(UUID service, UUID character, byte[] value, CharacterWriteReliable.CharacterWriteReliableListener listener, boolean loggable) {

    }

    @Override
    public void writeDescriptor(UUID service, UUID character, UUID descriptor, byte[] value, DescriptorWrite.DescriptorWriteListener listener, boolean loggable) {

    }
}
