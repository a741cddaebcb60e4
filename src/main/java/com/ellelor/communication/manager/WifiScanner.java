/*
 * Listens for HS5 Wi-Fi announcements on one shared socket. startDiscovery binds the port once and
 * starts a daemon thread that receives packets until the socket closes. stopDiscovery closes the
 * socket, which ends that thread's blocking receive. Each packet that is long enough is cut to its
 * length and passed, with the MAC read from it as hex, to every registered listener.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds HS5 scales on the Wi-Fi network: while discovering, listens on UDP port
 * {@link #PORT} for the scales' announcements (at least 122 bytes; the scale's MAC at 16-21)
 * and hands each to the listeners.
 */
class WifiScanner {

    static final int PORT = 10000;
    private static final String TAG = "WifiScanner";
    private static final WifiScanner INSTANCE = new WifiScanner();

    interface OnDataListener {
        void onData(String mac, byte[] data);
    }

    private final List<OnDataListener> listeners = new CopyOnWriteArrayList<>();
    private DatagramSocket socket;

    static WifiScanner getInstance() {
        return INSTANCE;
    }

    void addListener(OnDataListener listener) {
        // A listener added twice is kept once, so it is not called twice per packet.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    synchronized void startDiscovery() {
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket listening = new DatagramSocket(PORT);
            socket = listening;
            // The thread gets its own socket reference, so after a stop and restart the old thread
            // checks its own closed socket, not the new one.
            Thread thread = new Thread(() -> receive(listening), TAG);
            thread.setDaemon(true);
            thread.start();
        } catch (SocketException e) {
            Log.w(TAG, "cannot listen: " + e.getMessage());
        }
    }

    private void receive(DatagramSocket listening) {
        byte[] buffer = new byte[512];
        while (!listening.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                listening.receive(packet);
            } catch (IOException e) {
                // Closing the socket in stopDiscovery makes receive throw, which ends the thread
                // here.
                return;
            }
            if (packet.getLength() >= 122) {
                byte[] data = ByteBufferUtil.bufferCut(packet.getData(), 0, packet.getLength());
                String mac = ByteBufferUtil.Bytes2HexString(ByteBufferUtil.bufferCut(data, 16, 6));
                for (OnDataListener listener : listeners) {
                    listener.onData(mac, data);
                }
            }
        }
    }

    synchronized void stopDiscovery() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
