/*
 * Bound service that takes client commands as Messages, keeps one GarmelixConnection per client
 * handle, and sends status back to a stored reply Messenger. ServiceHandler unpacks each command's
 * TIORequest and calls connect, disconnectRequest, sendData, configure or cancelRequest, and these
 * find their connection by handle through findConnection. The notify methods wrap events in
 * TIORequest objects and deliver them through sendMessage to replyTo. Only a connect request sets
 * replyTo, so a connect must arrive before any notification can be delivered. Failure and
 * disconnect notifications also remove the connection from the shared list.
 */
package com.garmelix.terminalio;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brirotro.sdk.ble2.BaseConnection;
import com.brirotro.sdk.ble2.GarmelixConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TIOService extends Service {

    public static String TAG = "TioService";
    /**
     * Shared list of open connections. Adding, removing and the copy taken in onDestroy all hold
     * lock.
     */
    public ArrayList<GarmelixConnection> connections = new ArrayList<>();
    public final ServiceHandler handler;
    public final Messenger messenger;
    /**
     * Messenger taken from the latest connect request. Every notification goes here, so a later
     * connect from another client redirects all replies to that client.
     */
    public Messenger replyTo;
    public Object lock = new Object();

    public TIOService() {
        super();
        handler = new ServiceHandler(this);
        // Wraps the handler. onBind returns its binder, which is how clients reach handleMessage.
        messenger = new Messenger(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // The list is copied under lock and disconnected outside it, so removeConnection, which
        // takes the same lock, can change the list while the loop runs. An exception from one
        // disconnect does not stop the others.
        ArrayList<GarmelixConnection> open;
        synchronized (lock) {
            open = new ArrayList<>(connections);
        }
        for (GarmelixConnection connection : open) {
            try {
                connection.disconnect();
            } catch (Exception ignore) {

            }
        }
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when a client binds again
        // after all clients have unbound.
        return true;
    }

    public static class ServiceHandler extends Handler {
        /**
         * Holds the service weakly so that a pending handler does not keep a destroyed service
         * reachable. Messages that arrive after the service is collected are dropped.
         */
        public final WeakReference<TIOService> serviceRef;

        public ServiceHandler(TIOService service) {
            serviceRef = new WeakReference<TIOService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            TIOService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // The what codes are the MSG_ constants of TIOServiceConnection. Any other code falls
            // through to Handler's default handling.
            switch (msg.what) {
                case TIOServiceConnection.MSG_CONNECT: {
                    service.connect(msg);
                    break;
                }
                case TIOServiceConnection.MSG_DISCONNECT: {
                    service.disconnectRequest(msg);
                    break;
                }
                case TIOServiceConnection.MSG_SEND_DATA: {
                    service.sendData(msg);
                    break;
                }
                case TIOServiceConnection.MSG_CONFIGURE: {
                    service.configure(msg);
                    break;
                }
                case TIOServiceConnection.MSG_CANCEL: {
                    service.cancelRequest(msg);
                    break;
                }
                default: {
                    super.handleMessage(msg);

                    break;
                }
            }
        }
    }


    /**
     * Null connections are ignored. Duplicates are not checked, so findConnection will return the
     * earliest one with a matching id.
     */
    public void addConnection(GarmelixConnection connection) {
        if (connection != null) {

            synchronized (lock) {
                connections.add(connection);
                int handle = connection.getConnectionId();
                int cnt = connections.size();
            }
        }
    }

    /**
     * Finds the connection by handle first and then removes that instance under lock. An unknown
     * handle does nothing.
     */
    public void removeConnection(int handle) {
        GarmelixConnection connection = findConnection(handle);
        if (connection != null) {
            synchronized (lock) {
                connections.remove(connection);
                handle = connection.getConnectionId();
                int cnt = connections.size();
            }
        }

    }

    /**
     * Linear scan that returns the first connection whose getConnectionId equals handle, or null
     * if none does.
     */
    public GarmelixConnection findConnection(int handle) {
        for (int ii = 0; ii < connections.size(); ii++) {
            GarmelixConnection connection = connections.get(ii);
            if (connection.getConnectionId() == handle) {
                return connection;
            }
        }
        int cnt = connections.size();
        return null;
    }


    public boolean notifyConnectFailed(int connectionHandle, String message) {
        boolean success = false;
        Message msg = Message.obtain(null, TIOServiceConnection.MSG_CONNECT_FAILED);
        if (msg != null) {
            // The connection is removed before the reply is sent, so a later command with this
            // handle finds nothing. sendData then answers with 1 sent of 0.
            removeConnection(connectionHandle);
            msg.obj = new TIORequest(connectionHandle, message);
            success = sendMessage(msg);
        }
        return success;
    }

    public boolean notifyConnected(int connectionHandle) {
        boolean success = false;
        Message msg = Message.obtain(null, TIOServiceConnection.MSG_CONNECTED);
        if (msg != null) {
            msg.obj = new TIORequest(connectionHandle);
            success = sendMessage(msg);
        }
        return success;
    }


    public boolean notifySendProgress(int connectionHandle, int bytesSent, int bytesTotal) {
        boolean success = false;
        Message msg = Message.obtain(null, TIOServiceConnection.MSG_SEND_PROGRESS);
        if (msg != null) {
            msg.obj = new TIORequest(connectionHandle, bytesSent, bytesTotal);
            success = sendMessage(msg);
        }
        return success;
    }


    public boolean notifyDataReceived(int connectionHandle, byte[] data) {
        boolean success = false;
        Message msg = Message.obtain(null, TIOServiceConnection.MSG_DATA_RECEIVED);
        if (msg != null) {
            msg.obj = new TIORequest(connectionHandle, data);
            success = sendMessage(msg);
        }
        return success;
    }

    public boolean notifyDisconnected(int connectionHandle, String message) {
        boolean success = false;
        Message msg = Message.obtain(null, TIOServiceConnection.MSG_DISCONNECTED);
        if (msg != null) {
            removeConnection(connectionHandle);
            msg.obj = new TIORequest(connectionHandle, message);
            success = sendMessage(msg);
        }
        return success;
    }

    public boolean notifyPacketSizeChanged(int connectionHandle, int value, int size) {
        boolean success = false;
        Message msg = Message.obtain(null, TIOServiceConnection.MSG_PACKET_SIZE);
        if (msg != null) {
            // value goes into value and size into extra. The client side reads only extra for this
            // message.
            msg.obj = new TIORequest(connectionHandle, value, size);
            success = sendMessage(msg);
        }
        return success;
    }

    /**
     * Returns false when send throws RemoteException, such as when the client's process has died.
     * The message is then lost and is not retried.
     */
    public final boolean sendMessage(Message msg) {
        try {
            replyTo.send(msg);
            return true;
        } catch (RemoteException e) {
        }
        return false;
    }

    public boolean notifyMtuChanged(int connectionHandle, int value, int mtu) {
        boolean success = false;
        Message msg = Message.obtain(null, TIOServiceConnection.MSG_MTU);
        if (msg != null) {
            msg.obj = new TIORequest(connectionHandle, value, mtu);
            success = sendMessage(msg);
        }
        return success;
    }

    public boolean notifyReceiveProgress(int connectionHandle, int bytesReceived, int bytesTotal) {
        boolean success = false;
        Message msg = Message.obtain(null, TIOServiceConnection.MSG_RECEIVE_PROGRESS);
        if (msg != null) {
            msg.obj = new TIORequest(connectionHandle, bytesReceived, bytesTotal);
            success = sendMessage(msg);
        }
        return success;
    }

    /**
     * Takes the Bluetooth address from the request text and passes the request handle to the new
     * GarmelixConnection. Later lookups compare getConnectionId() against request handles. No
     * reply is sent from here.
     */
    public void connect(Message msg) {
        TIORequest request = (TIORequest) msg.obj;
        String address = request.getText();
        replyTo = msg.replyTo;
        BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adap = bluetoothManager.getAdapter();
        // getRemoteDevice throws IllegalArgumentException if the address string is not a valid
        // Bluetooth address.
        BluetoothDevice device = adap.getRemoteDevice(address);
        int handle = request.getHandle();
        GarmelixConnection connection = new GarmelixConnection(this, device, getApplicationContext(), request.getHandle());
        addConnection(connection);

    }

    /**
     * Unknown handles and exceptions from disconnect are ignored. The list entry stays until
     * notifyDisconnected or notifyConnectFailed removes it.
     */
    public void disconnectRequest(Message msg) {
        TIORequest request = (TIORequest) msg.obj;
        int handle = request.getHandle();
        BaseConnection connection = findConnection(handle);
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignore) {

            }
        }
    }


    /**
     * The MTU comes from extra because the client builds this request as TIORequest(id, 0, mtu).
     * For example, configure(conn, 247) arrives here as requestMtu(247). Unknown handles and
     * exceptions are ignored.
     */
    public void configure(Message msg) {
        TIORequest request = (TIORequest) msg.obj;
        int mtu = request.getExtra();
        int handle = request.getHandle();
        BaseConnection connection = findConnection(handle);
        if (connection != null) {
            try {
                connection.requestMtu(mtu);
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * data must not be null, because its length is read before the lookup. An unknown handle and
     * an exception from send are both reported back as MSG_SEND_PROGRESS with 1 sent of 0.
     */
    public void sendData(Message msg) {
        TIORequest request = (TIORequest) msg.obj;
        byte[] data = request.getData();
        int handle = request.getHandle();
        int length = data.length;

        BaseConnection connection = findConnection(handle);
        if (connection != null) {
            try {
                // When send succeeds, no progress message is sent from this method.
                connection.send(data);
            } catch (Exception ignore) {
                notifySendProgress(request.getHandle(), 1, 0);
            }
        } else {
            notifySendProgress(request.getHandle(), 1, 0);
        }
    }


    /**
     * Follows the same lookup pattern as disconnectRequest, calling cancel instead. Unknown
     * handles and exceptions are ignored.
     */
    public void cancelRequest(Message msg) {
        TIORequest request = (TIORequest) msg.obj;
        int handle = request.getHandle();
        BaseConnection connection = findConnection(handle);
        if (connection != null) {
            try {
                connection.cancel();
            } catch (Exception ignore) {

            }
        }
    }
}
