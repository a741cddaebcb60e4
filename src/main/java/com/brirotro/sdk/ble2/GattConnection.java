/*
 * Fields here are shared by the GATT callback and the caller's methods. Discovery sets rx and tx
 * and then ready; send queues bytes in pending, and writeNext sends them one packet per
 * characteristic write, with each write's callback starting the next one. Subclasses receive every
 * event by overriding the empty notify methods.
 */
package com.brirotro.sdk.ble2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * A serial link over GATT: it connects on creation, takes the first service that has a notifying
 * characteristic (device to phone) and a writable one (phone to device), and reports through the
 * overridable hooks: notifyConnected when the link is ready, notifyDisconnected on a disconnect,
 * notifyConnectFailed when the connection fails, notifyDataReceived for received data,
 * notifySendProgress/notifyReceiveProgress for send/receive progress, notifyPacketSizeChanged for
 * the packet size and notifyMtuChanged for the MTU.
 */
@SuppressLint("MissingPermission")
public class GattConnection extends BaseConnection {

    /** The standard Client Characteristic Configuration descriptor. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCharacteristic tx;
    private boolean ready;
    /**
     * Bytes per write; it becomes MTU minus 3 once onMtuChanged runs.
     */
    private int packetSize = Connection.DEFAULT_PACKET_SIZE;
    private byte[] pending = new byte[0];
    /**
     * True while a write is outstanding, so send knows whether it must start the write chain
     * itself.
     */
    private boolean writing;
    /**
     * sent and total are never reset, so progress counts over the connection's whole life.
     */
    private int sent;
    private int total;
    private int received;

    public GattConnection(BluetoothDevice device, Context context) {
        // The callback field is already set here, because field initializers run before the
        // constructor body whatever their order in the source.
        gatt = device.connectGatt(context, false, callback);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                // ready tells a lost working link from an attempt that never got ready, including
                // one that discovery ended for lack of a usable service.
                if (ready) {
                    ready = false;
                    notifyDisconnected("disconnected, status " + status);
                } else {
                    notifyConnectFailed("connection failed, status " + status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Only a service holding both kinds is used, taking its first notifying and first
            // writable characteristic; later services are not examined.
            for (BluetoothGattService service : g.getServices()) {
                BluetoothGattCharacteristic notify = null;
                BluetoothGattCharacteristic write = null;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) notify = c;
                    if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) write = c;
                }
                if (notify != null && write != null) {
                    rx = notify;
                    tx = write;
                    // Notifications also need the peer's CCCD set, so the link becomes ready only
                    // when that descriptor write completes, or at once if there is no CCCD.
                    g.setCharacteristicNotification(rx, true);
                    BluetoothGattDescriptor cccd = rx.getDescriptor(CCCD);
                    if (cccd != null) {
                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(cccd);
                    } else {
                        onReady();
                    }
                    return;
                }
            }
            // Disconnecting leads to onConnectionStateChange, which reports notifyConnectFailed
            // because ready is still false.
            g.disconnect();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            onReady();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] data = c.getValue();
            received += data.length;
            notifyDataReceived(data);
            // The incoming total is unknown, so the running count is passed as both received and
            // total.
            notifyReceiveProgress(received, received);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Each completed write reports progress and sends the next chunk, so the queue drains
            // one packet per round trip.
            notifySendProgress(sent, total);
            writeNext();
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // The ATT header takes 3 bytes per packet: an MTU of 247 gives 244.
            packetSize = mtu - 3;
            notifyMtuChanged(mtu);
            notifyPacketSizeChanged(packetSize);
        }
    };

    private void onReady() {
        if (ready) return;
        ready = true;
        notifyConnected();
        notifyPacketSizeChanged(packetSize);
    }

    private synchronized void writeNext() {
        if (pending.length == 0 || tx == null) {
            writing = false;
            return;
        }
        // Example: with packetSize 20 and 50 bytes pending, writes of 20, 20 and 10 follow, and
        // the callback after the last finds pending empty and clears writing.
        int n = Math.min(packetSize, pending.length);
        tx.setValue(Arrays.copyOfRange(pending, 0, n));
        pending = Arrays.copyOfRange(pending, n, pending.length);
        sent += n;
        // Set before the call: the write's callback may come before writeCharacteristic returns.
        writing = true;
        if (!gatt.writeCharacteristic(tx)) writing = false;
    }

    @Override
    public synchronized void send(byte[] data) throws IOException {
        if (!ready) throw new IOException("not connected");
        // This is read before appending: while a write is in flight, its callback picks up the new
        // bytes, so writeNext must not also be called here.
        boolean idle = !writing;
        byte[] joined = Arrays.copyOf(pending, pending.length + data.length);
        System.arraycopy(data, 0, joined, pending.length, data.length);
        pending = joined;
        total += data.length;
        if (idle) writeNext();
    }

    @Override
    public void requestMtu(int mtu) throws IOException {
        if (!gatt.requestMtu(mtu)) throw new IOException("MTU request refused");
    }

    @Override
    public void disconnect() throws IOException {
        gatt.disconnect();
    }

    @Override
    public void cancel() throws IOException {
        gatt.disconnect();
    }

    public void notifyConnectFailed(String message) { }

    public void notifyConnected() { }

    public void notifyDataReceived(byte[] data) { }

    public void notifySendProgress(int bytesSent, int bytesTotal) { }

    public void notifyDisconnected(String message) { }

    public void notifyPacketSizeChanged(int size) { }

    public void notifyMtuChanged(int mtu) { }

    public void notifyReceiveProgress(int bytesReceived, int bytesTotal) { }
}
