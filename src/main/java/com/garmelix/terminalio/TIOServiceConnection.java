/*
 * Client side of the Messenger link to TIOService. It binds to the service, turns calls for a
 * TIOConnection into MSG_ commands carrying TIORequest payloads, and routes the service's replies
 * back to the matching TIOConnection. Each TIOConnection is registered in a local list keyed by
 * its getId(), which is also the handle sent to the service, so the handle in a reply picks the
 * connection to notify. Binding must complete through onServiceConnected before commands are sent,
 * because sendMessage uses the serviceMessenger set there.
 */
package com.garmelix.terminalio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brirotro.sdk.ble2.ConnectionManager2;
import com.brirotro.sdk.ble2.TIOConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TIOServiceConnection implements ServiceConnection {
    public static String TAG = "TIOServiceConnection";

    public Context context;
    public final static int MSG_STATE = 9;
    /**
     * Codes 10, 11, 12, 17 and 20 are commands sent to the service. Codes 13 to 16, 18, 19, 21 and
     * 22 are replies handled by ReplyHandler.
     */
    public final static int MSG_CONNECT = 10;
    public final static int MSG_DISCONNECT = 11;
    public final static int MSG_SEND_DATA = 12;
    public final static int MSG_DATA_RECEIVED = 13;
    public final static int MSG_SEND_PROGRESS = 14;
    public final static int MSG_DISCONNECTED = 15;
    public final static int MSG_CONNECTED = 16;
    public final static int MSG_CONFIGURE = 17;
    public final static int MSG_RECEIVE_PROGRESS = 18;
    public final static int MSG_CONNECT_FAILED = 19;
    public final static int MSG_CANCEL = 20;

    public final static int MSG_PACKET_SIZE = 21;
    public final static int MSG_MTU = 22;

    /**
     * Attached to every outgoing message as replyTo. The service keeps the one from connect and
     * answers through it.
     */
    public final Messenger replyMessenger;
    public Messenger serviceMessenger = null;
    public boolean bound = false;
    public Object lock = new Object();
    /**
     * Registered TIOConnections. Reply handles are matched against their getId values.
     */
    public ArrayList<TIOConnection> connections;


    public class ReplyHandler extends Handler {
        public final WeakReference<TIOServiceConnection> ownerRef;

        public ReplyHandler(TIOServiceConnection owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            TIORequest request = (TIORequest) msg.obj;
            // Looks up through the enclosing instance. Replies for handles that are not
            // registered, for example after unregister, are dropped before the switch.
            TIOConnection connection = lookupConnection(TIOServiceConnection.this, request.getHandle());
            if (connection != null) {
                switch (msg.what) {
                    case MSG_SEND_PROGRESS: {
                        connection.notifySendProgress(request.getValue(), request.getExtra());
                        break;
                    }
                    case MSG_DATA_RECEIVED: {
                        connection.notifyDataReceived(request.getData());
                        break;
                    }
                    case MSG_DISCONNECTED: {
                        connection.notifyDisconnected(request.getLabel());
                        break;
                    }
                    case MSG_CONNECTED: {
                        connection.notifyConnected();
                        break;
                    }
                    // Packet size and MTU replies pass on only extra, which is the last number the
                    // service gave to its notify call.
                    case MSG_PACKET_SIZE: {
                        connection.updatePacketSize(request.getExtra());
                        break;
                    }
                    case MSG_MTU: {
                        connection.updateMtu(request.getExtra());
                        break;
                    }
                    case MSG_RECEIVE_PROGRESS: {
                        connection.notifyReceiveProgress(request.getValue(), request.getExtra());
                        break;
                    }
                    case MSG_CONNECT_FAILED: {
                        connection.notifyConnectFailed(request.getLabel());
                        break;
                    }
                    default: {
                        super.handleMessage(msg);
                    }
                    break;
                }

            } else {
                String tag = getTag();
                int handle = request.getHandle();
            }
        }
    }

    public TIOServiceConnection(Context context) {
        this.context = context;
        connections = new ArrayList<TIOConnection>();
        replyMessenger = new Messenger(new TIOServiceConnection.ReplyHandler(this));
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. bound and serviceMessenger are set
     * only later, in onServiceConnected.
     */
    public boolean bind() {
        Intent service = new Intent(context, TIOService.class);
        return context.bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // The guard stops unbindService from being called on a connection that never bound, which
        // Android rejects with IllegalArgumentException.
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        ConnectionManager2.getInstance();
        boolean logging = ConnectionManager2.isLogging();
        bound = true;
        // Wraps the service's binder so that commands reach the service's handler.
        serviceMessenger = new Messenger(iBinder);
    }


    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        ConnectionManager2.getInstance();
        boolean logging = ConnectionManager2.isLogging();
    }


    /**
     * Must run before the connect command is sent, so that the first reply for this id finds the
     * connection. Duplicates are not checked.
     */
    public final void register(TIOConnection connection) {
        ConnectionManager2.getInstance();
        boolean logging = ConnectionManager2.isLogging();
        if (logging) {
            int id = connection.getId();
        }
        connections.add(connection);
    }

    public final void unregister(TIOConnection connection) {
        ConnectionManager2.getInstance();
        boolean logging = ConnectionManager2.isLogging();
        if (logging) {
            int id = connection.getId();
        }
        connections.remove(connection);
    }


    /**
     * Sets the reply Messenger and the payload, then sends. A RemoteException yields false.
     */
    public final boolean sendMessage(Message msg, Object object) {
        boolean status = false;
        msg.replyTo = replyMessenger;
        msg.obj = object;
        try {
            serviceMessenger.send(msg);
            status = true;
        } catch (RemoteException e) {
            ConnectionManager2.getInstance();
            boolean logging = ConnectionManager2.isLogging();
        }
        return status;
    }

    public boolean connect(TIOConnection connection, String address) {
        boolean success = false;
        Message msg = Message.obtain(null, MSG_CONNECT);
        if (msg != null) {
            // Registering first and undoing it when the send fails leaves the list holding only
            // connections whose connect message was handed to the service.
            register(connection);
            success = sendMessage(msg, new TIORequest(connection.getId(), address));
            if (!success) {
                unregister(connection);
            }
        }
        return success;
    }

    public boolean sendBytes(TIOConnection connection, byte[] data) {
        boolean success = false;
        Message msg = Message.obtain(null, MSG_SEND_DATA);
        if (msg != null) {
            success = sendMessage(msg, new TIORequest(connection.getId(), data));
        }
        return success;
    }

    public boolean disconnect(TIOConnection connection) {
        boolean success = false;
        Message msg = Message.obtain(null, MSG_DISCONNECT);
        if (msg != null) {
            success = sendMessage(msg, new TIORequest(connection.getId()));
        }
        return success;
    }

    public boolean cancel(TIOConnection connection) {
        boolean success = false;
        Message msg = Message.obtain(null, MSG_CANCEL);
        if (msg != null) {
            success = sendMessage(msg, new TIORequest(connection.getId()));
        }
        return success;
    }

    public boolean configure(TIOConnection connection, int mtu) {
        boolean success = false;
        Message msg = Message.obtain(null, MSG_CONFIGURE);
        if (msg != null) {
            // The MTU goes into extra with value set to 0, and TIOService.configure reads it from
            // extra.
            success = sendMessage(msg, new TIORequest(connection.getId(), 0, mtu));
        }
        return success;
    }

    /**
     * Stops the service through its intent. Android keeps a bound service running until its
     * clients unbind.
     */
    public void stopService() {
        Intent service = new Intent(context, TIOService.class);
        context.stopService(service);
    }

    /**
     * Linear scan that returns the first connection with the given id, or null if none matches.
     */
    public final TIOConnection findConnection(int targetHandle) {
        for (int ii = 0; ii < connections.size(); ii++) {
            TIOConnection connection = connections.get(ii);
            int handle = connection.getId();
            if (handle == targetHandle) {
                return connection;
            }
        }
        ConnectionManager2.getInstance();
        boolean logging = ConnectionManager2.isLogging();
        return null;
    }

    /**
     * Static wrapper over findConnection, which ReplyHandler uses to route replies.
     */
    public static TIOConnection lookupConnection(TIOServiceConnection serviceConnection, int id) {
        return serviceConnection.findConnection(id);
    }

    public static String getTag() {
        return TAG;
    }
}
