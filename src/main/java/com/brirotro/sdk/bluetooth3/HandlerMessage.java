/*
 * Bundles everything about one Bluetooth event into a single object: the device info and its MAC
 * address, a payload, a packet type, a connection state, the GATT handle, the service and
 * characteristic UUIDs involved, and a string form of the source data. Fields are public and there
 * is no constructor, so each instance starts with nulls and a packet type of 0 until its setters
 * run. Accessors for device, data, MAC address, packet type and GATT synchronize on the instance;
 * those for connection state, service, characteristic and source data do not.
 */
package com.brirotro.sdk.bluetooth3;

import android.bluetooth.BluetoothGatt;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

import java.util.UUID;

public class HandlerMessage {

    public BTDeviceInfo device;
    /**
     * Typed as Object, so callers must know what kind of payload the sender stored and cast it
     * when reading.
     */
    public Object data;
    public String macAddress;
    public int packetType;
    public ConnectionState connectState;
    public UUID serviceName;
    public UUID characteristicName;
    public BluetoothGatt gatt;
    public String srcData;

    public UUID getCharacteristicName() {
        return characteristicName;
    }

    public ConnectionState getConnectState() {
        return connectState;
    }

    public synchronized void setPacketType(int packetType) {
        this.packetType = packetType;
    }

    public void setSrcData(String srcData) {
        this.srcData = srcData;
    }

    public synchronized void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setServiceName(UUID serviceName) {
        this.serviceName = serviceName;
    }

    public synchronized void setDevice(BTDeviceInfo device) {
        this.device = device;
    }

    public void setConnectState(ConnectionState connectState) {
        this.connectState = connectState;
    }

    public synchronized void setData(Object data) {
        this.data = data;
    }

    public synchronized void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setCharacteristicName(UUID characteristicName) {
        this.characteristicName = characteristicName;
    }

    @Override
    public String toString() {
        // The device field is printed under the label lsDevice.
        return "HandlerMessage{" +
                "lsDevice=" + device +
                ", data=" + data +
                ", macAddress='" + macAddress + '\'' +
                ", packetType=" + packetType +
                ", connectState=" + connectState +
                ", serviceName=" + serviceName +
                ", characteristicName=" + characteristicName +
                ", gatt=" + gatt +
                ", srcData='" + srcData + '\'' +
                '}';
    }

    public synchronized Object getData() {
        return data;
    }

    public synchronized BluetoothGatt getGatt() {
        return gatt;
    }

    public synchronized BTDeviceInfo getDevice() {
        return device;
    }

    public synchronized String getMacAddress() {
        return macAddress;
    }

    public synchronized int getPacketType() {
        return packetType;
    }

    public UUID getServiceName() {
        return serviceName;
    }

    public String getSrcData() {
        return srcData;
    }
}
