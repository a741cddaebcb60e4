/*
 * Declares the GATT calls one connection offers. Each call takes a listener interface nested in
 * its request class, which receives the typed answer. Each call also takes a loggable flag for
 * that request's log output. Characteristics are addressed by a service UUID plus a characteristic
 * UUID, and descriptor calls add a third UUID for the descriptor.
 */
package com.brirotro.sdk.common.ble.connect.base;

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
 * The GATT operations of one connection; each is queued as one request.
 */
public interface IOOperation {
    /**
     * The listener gets the discovered services.
     */
    void discoverService(DiscoverService.DiscoverServiceListener listener, boolean loggable);

    void readCharacteristic(UUID service, UUID character, CharacterRead.CharacterReadListener listener, boolean loggable);

    void readDescriptor(UUID service, UUID character, UUID descriptor, DescriptorRead.DescriptorReadListener listener, boolean loggable);

    /**
     * The answer is the transmit PHY, the receive PHY and the GATT status, delivered through
     * ReadPhyRequest.PhyListener.
     */
    void readPhy(ReadPhyRequest.PhyListener listener, boolean loggable);

    void readRemoteRssi(ReadRemoteRssi.ReadRssiListener listener, boolean loggable);

    /**
     * priority is passed as the caller gives it; nothing here checks its range.
     */
    void requestConnectionPriority(int priority, ConnectionPriorityRequest.ConnectionPriorityListener listener, boolean loggable);

    void requestMtu(int mtu, MtuRequest.MtuListener listener, boolean loggable);

    /**
     * enable true switches indications on and false switches them off. An indicated value is
     * acknowledged by the client, unlike a notified one. The switch is a write to the Client
     * Characteristic Configuration descriptor.
     */
    void setCharacteristicIndication(UUID service, UUID character, boolean enable, IndicateRequest.IndicateListener listener, boolean loggable);

    void setCharacteristicNotification(UUID service, UUID character, boolean enable, NotifyRequest.NotifyChangeListener listener, boolean loggable);

    /**
     * value holds the raw bytes written to the characteristic.
     */
    void writeCharacteristic(UUID service, UUID character, byte[] value, CharacterWrite.CharacterWriteListener listener, boolean loggable);

    void writeCharacteristicReliable(UUID service, UUID character, byte[] value, CharacterWriteReliable.CharacterWriteReliableListener listener, boolean loggable);

    /**
     * A raw descriptor write, such as the Client Characteristic Configuration bytes, without the
     * notify or indicate wrappers.
     */
    void writeDescriptor(UUID service, UUID character, UUID descriptor, byte[] value, DescriptorWrite.DescriptorWriteListener listener, boolean loggable);
}
