/*
 * Implements Connection on a TIOServiceConnection terminal. The constructor starts connecting at
 * once and passes itself to the terminal. Results come back through the notify and update methods,
 * which set state, mtu or packetSize before calling the listener. Public operations hand their
 * request to the terminal; disconnect, send and requestMtu first require STATE_CONNECTED via
 * ensureConnected.
 */
package com.brirotro.sdk.ble2;

import android.app.Activity;

import com.garmelix.terminalio.TIOServiceConnection;

import java.io.IOException;
import java.security.InvalidParameterException;

public class TIOConnection implements Connection {
    public ConnectionCallback listener;
    /**
     * Shared by all instances and incremented before use, so ids start at 1 and follow creation
     * order.
     */
    public static int connectionCount = 0;

    public BleDeviceImpl device;
    public TIOServiceConnection terminal;

    public int state;
    public int id;
    public int mtu = DEFAULT_PACKET_SIZE;
    public int packetSize = DEFAULT_PACKET_SIZE;
    public final String tag = "TIOConnection";


    public TIOConnection(BleDevice2 device, ConnectionCallback listener, TIOServiceConnection terminal) {
        // The cast requires a BleDeviceImpl, otherwise it throws ClassCastException.
        // notifyConnectFailed and notifyDisconnected use this field to clear the device's
        // connection.
        this.device = (BleDeviceImpl) device;
        this.listener = listener;
        this.terminal = terminal;
        this.state = Connection.STATE_CONNECTING;
        this.id = ++TIOConnection.connectionCount;


        boolean result = terminal.connect(this, device.getAddress());
        // A failed start is reported while the constructor is still running. The listener
        // therefore gets this object, already in STATE_DISCONNECTED, before the caller holds it.
        if (!result) {
            this.notifyConnectFailed("Start connection failed #" + this.id);
        }
    }

    public final void ensureConnected() throws IOException {
        if (this.state != STATE_CONNECTED) {
            throw new IOException("Not connected");
        }
    }

    /////////////////////
    // Public
    @Override
    public void cancel() throws IOException {
        // Unlike disconnect, cancel works in any state. If the terminal refuses, state stays
        // DISCONNECTING and the exception is thrown.
        this.state = STATE_DISCONNECTING;
        boolean result = terminal.cancel(this);
        if (!result) {
            throw (new IOException("Send cancel failed #" + this.id));
        }
    }

    @Override
    public void disconnect() throws IOException {
        this.ensureConnected();
        this.state = STATE_DISCONNECTING;
        boolean result = terminal.disconnect(this);
        if (!result) {
            throw (new IOException("Send disconnect failed #" + this.id));
        }
    }

    @Override
    public void setListener(ConnectionCallback val) {
        listener = val;
    }

    /////////////////////
    // Attributes
    @Override
    public int getMtu() {
        return mtu;
    }

    @Override
    public int getPacketSize() {
        return packetSize;
    }

    @Override
    public int getState() {
        return state;
    }


    @Override
    public BleDevice2 getDevice() {
        return device;
    }

    public int getId(){
        return id;
    }

    /////////////////////
    // Send data
    @Override
    public void send(byte[] data) throws IOException {
        // The state check comes first, so a null or empty array on an unconnected link raises
        // IOException rather than the argument errors.
        this.ensureConnected();
        if (data == null) {
            throw (new NullPointerException());
        }
        if (data.length == 0) {
            throw (new InvalidParameterException("Data length cannot be 0"));
        }

        terminal.sendBytes(this, data);
    }

    @Override
    public void requestMtu(int mtu) throws IOException {
        this.ensureConnected();
        // Does not change the mtu field; that field changes only in updateMtu.
        terminal.configure(this, mtu);
    }

    /////////////////////
    // Callbacks from the terminal service
    public void runAsync(Runnable runnable) {


        // For all non-activity listeners, run on a new thread
        if (this.listener == null) return;
        // Reached only when a listener is set. An Activity listener also returns here, so in both
        // cases the runnable is not run at all.
        if (this.listener instanceof Activity) return;
        new Thread(runnable).start();
    }

    public void notifyConnectFailed(final String error) {
        // State and the device link are cleared before the listener runs, so the callback sees
        // DISCONNECTED. Any listener exception is caught and goes no further, including the
        // NullPointerException raised when no listener is set.
        this.state = STATE_DISCONNECTED;
        this.device.clearConnection();

        try{
            this.listener.onConnectFailed(this, error);
        }catch (Exception e){
            e.toString();
        }
    }

    public void notifyConnected() {
        this.state = STATE_CONNECTED;
        try{
            this.listener.onConnected(this);
        }catch (Exception e){
            e.toString();
        }

    }

    public void notifySendProgress(int bytesSent, int bytesTotal) {
        try{
            this.listener.onSendProgress(this, bytesSent, bytesTotal);
        }catch (Exception e){
            e.toString();
        }
    }

    public void notifyReceiveProgress(int bytesReceived, int bytesTotal) {
        try{
            this.listener.onReceiveProgress(this, bytesReceived, bytesTotal);
        }catch (Exception e){
            e.toString();
        }
    }

    public void notifyDataReceived(final byte[] data) {
        try{
            this.listener.onDataReceived(this, data);
        }catch (Exception e){
            e.toString();
        }
    }

    public void notifyDisconnected(final String error) {
        this.state = STATE_DISCONNECTED;
        this.device.clearConnection();

        try{
            this.listener.onDisconnected(this, error);
        }catch (Exception e){
            e.toString();
        }
    }

    public void updatePacketSize(final int size) {
        try{
            // The field is set before the callback, so getPacketSize inside it returns the new
            // size. The field stays set even if the listener throws.
            packetSize = size;
            this.listener.onPacketSizeChanged(this, size);
        }catch (Exception e){
            e.toString();
        }
    }

    public void updateMtu(final int size) {
        try{
            mtu = size;
            this.listener.onMtuChanged(this, size);
        }catch (Exception e){
            e.toString();
        }
    }
}
