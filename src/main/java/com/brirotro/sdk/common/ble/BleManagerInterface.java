/*
 * Declares the Bluetooth LE operations a manager offers per device address: connecting, notify and
 * indicate switches, reads and writes of characteristics and descriptors, link settings, cache
 * refresh and scanning. Outcomes come back through the listener each method takes, not through
 * return values. Every method except stopScan has an empty default body, and the boolean queries
 * default to false. An implementation therefore needs to supply only stopScan and override what it
 * supports. A method left at its default does nothing and never calls the listener it was handed.
 */
package com.brirotro.sdk.common.ble;

import android.annotation.TargetApi;

import com.brirotro.sdk.common.ble.connect.BleConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.ble.connect.request.CharacterWrite;
import com.brirotro.sdk.common.ble.connect.request.CharacterWriteReliable;
import com.brirotro.sdk.common.ble.connect.request.ConnectionPriorityRequest;
import com.brirotro.sdk.common.ble.connect.request.DescriptorRead;
import com.brirotro.sdk.common.ble.connect.request.DescriptorWrite;
import com.brirotro.sdk.common.ble.connect.request.IndicateRequest;
import com.brirotro.sdk.common.ble.connect.request.MtuRequest;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadPhyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadRemoteRssi;
import com.brirotro.sdk.common.ble.connect.request.RefreshCache;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;

import java.util.UUID;

public interface BleManagerInterface {

    default void closeIndicate(String address, UUID service, UUID character, IndicateRequest.IndicateListener response, boolean loggable) {
    }

    default void closeNotify(String address, UUID service, UUID character, NotifyRequest.NotifyChangeListener response, boolean loggable) {
    }

    /**
     * With the default body the callback is never invoked, so a caller waiting on it would wait
     * indefinitely.
     */
    default void connect(String address, BleConnectOptions options, BleConnectListener callback) {
    }

    default void destroy() {
    }

    default void disableBle() {
    }

    default void disconnect(String address) {
    }

    default void disconnect(String address, BleConnectListener callback) {
    }

    default void disconnectAll() {
    }

    default void disconnectQuietly(String address) {
    }

    default void enableBle() {
    }

    default void forceCloseGatt(String address) {
    }

    /**
     * By default every address reports not connected; isConnecting and isDisconnecting behave the
     * same way.
     */
    default boolean isConnected(String address) {
        return false;
    }

    default boolean isConnecting(String address) {
        return false;
    }

    default boolean isDisconnecting(String address) {
        return false;
    }

    default void openIndicate(String address, UUID service, UUID character, IndicateRequest.IndicateListener response, boolean loggable) {
    }

    default void openNotify(String address, UUID service, UUID character, NotifyRequest.NotifyChangeListener response, boolean loggable) {
    }

    default void readCharacter(String address, UUID service, UUID character, CharacterRead.CharacterReadListener response, boolean loggable) {
    }

    default void readDescriptor(String address, UUID service, UUID character, UUID descriptor, DescriptorRead.DescriptorReadListener response, boolean loggable) {
    }

    @TargetApi(26)
    default void readPhy(String address, ReadPhyRequest.PhyListener response, boolean loggable) {
    }

    default void readRemoteRssi(String address, ReadRemoteRssi.ReadRssiListener response, boolean loggable) {
    }

    default void refreshDeviceCache(String address, RefreshCache.RefreshCacheListener listener, boolean loggable) {
    }

    /**
     * The same lint-only marker, here for API 21, applies to connection priority and to requestMtu
     * below.
     */
    @TargetApi(21)
    default void requestConnectionPriority(String address, int connectPriority, ConnectionPriorityRequest.ConnectionPriorityListener listener, boolean loggable) {
    }

    @TargetApi(21)
    default void requestMtu(String address, int mtu, MtuRequest.MtuListener response, boolean loggable) {
    }

    /**
     * The default does nothing, even though the matching stopScan has to be implemented.
     */
    default void startScan(ScanOptions scanOptions, BleScanListener callback) {
    }

    /**
     * This is the single abstract method, so every implementation must provide it;
     * BleDeviceManager forwards it to its scanner.
     */
    void stopScan(BleScanListener callback);

    default void writeCharacter(String address, UUID service, UUID character, byte[] value, CharacterWrite.CharacterWriteListener response, boolean loggable) {
    }

    default void writeCharacterNoRsp(String address, UUID service, UUID character, byte[] value, CharacterWrite.CharacterWriteListener response, boolean loggable) {
    }

    default void writeCharacterReliable(String address, UUID service, UUID character, byte[] value, CharacterWriteReliable.CharacterWriteReliableListener callback, boolean loggable) {
    }

    default void writeDescriptor(String address, UUID service, UUID character, UUID descriptor, byte[] value, DescriptorWrite.DescriptorWriteListener response, boolean loggable) {
    }
}
