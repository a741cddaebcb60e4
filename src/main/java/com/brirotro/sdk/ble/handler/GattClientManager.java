/*
 * Keeps one DeviceConnection per device in a sorted concurrent map keyed by the upper-cased
 * broadcast id, reached through a lazily created singleton. init must run before connect, since
 * connect puts into the map that init creates; before init, the lookups report no client. connect
 * refuses a second connection for a key already present, stores the new one and starts its
 * reconnect with the caller's listener. removeClient and removeAll disconnect what they drop,
 * while clearClients only empties the map.
 */
package com.brirotro.sdk.ble.handler;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.codec.DeviceLookup;
import com.brirotro.sdk.gatt2.ConnectMode;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.ConnectionState;
import com.brirotro.sdk.gatt2.GattListener;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.LogRecorder;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public final class GattClientManager extends LogRecorder {
    public static GattClientManager instance;

    public Context context;
    public ConcurrentSkipListMap<String, DeviceConnection> clients;//key=upper-case device id
    public HandlerThread syncThread;
    public static boolean reconnectDisabled;
    public static int maxRetries = 3;
    public static boolean fullDebugPermission;

    /**
     * Synchronized so that concurrent first calls still create a single instance; the context, map
     * and thread come only from a later init call.
     */
    public static synchronized GattClientManager getInstance() {
        if (instance == null) {
            instance = new GattClientManager();
        }
        return instance;
    }

    public DeviceConnection connect(BTDeviceInfo info, ConnectMode mode, GattListener listener) {
        DeviceConnection client = null;
        if (info == null) {
            return null;
        }
        // An empty id cannot form a map key, so no connection is made and the failure is logged.
        if (TextUtils.isEmpty(info.getBroadcastId())) {
            String msg = "failed to create connection with device=" + info.getBroadcastId();
            writeLog(newLogInfo(msg, 1));
            return null;
        }
        // The lookup key is info.getBroadcastId() upper-cased, the same form stored below, so a second
        // connect for the id in any letter case is refused.
        boolean hasClient = hasClient(info.getBroadcastId());
        if (hasClient) {
            String msg = "no permission to connect again，forDevice=" + info.getBroadcastId() + ";protocol=" + info.getProtocolType();
            writeLog(newInfoLog(info.getMacAddress(), msg, EventType.Warning_Message, null, true));
            // Returns null here because client is still unset; the existing connection stays in
            // the map and can be fetched with getClient.
            return client;
        }
        client = new DeviceConnection(context, info, mode);
        // Stored before scheduleReconnect runs, so any listener callback that looks the device up
        // by id already finds it.
        clients.put(info.getBroadcastId().toUpperCase(), client);
        client.scheduleReconnect(listener);
        return client;
    }

    public void init(Context context) {
        this.context = context;
        clients = new ConcurrentSkipListMap<>();
        syncThread = new HandlerThread("DataSyncHandler");
        syncThread.start();
    }

    public DeviceConnection getClient(String deviceId) {
        String sn = DeviceLookup.toUpperCaseOrNull(deviceId);
        if (sn == null) {
            return null;
        }
        if (clients == null || clients.size() == 0) {
            return null;
        }
        // Colons are stripped after upper-casing, so "aa:bb:cc:dd:ee:ff" and "AABBCCDDEEFF" both
        // find an entry stored as "AABBCCDDEEFF".
        sn = sn.replace(":", "");
        sn = sn.toUpperCase();
        return clients.get(sn);
    }

    public boolean hasClient(String deviceId) {
        if (clients == null || clients.size() == 0 || TextUtils.isEmpty(deviceId)) {
            return false;
        }
        // Only the letter case is normalised here, not colons, so an id with colons matches only a
        // key stored with them.
        deviceId = deviceId.toUpperCase();
        return clients.containsKey(deviceId);
    }

    public void removeClient(String deviceId) {
        if (clients == null || clients.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // Normalised as in getClient; the connection is taken out of the map before it is
        // disconnected, so a concurrent getClient no longer returns it during teardown.
        deviceId = DeviceLookup.toUpperCaseOrNull(deviceId);
        deviceId = deviceId.replace(":", "");
        DeviceConnection client = clients.remove(deviceId);
        if (client != null) {
            String msg = "remove gatt client=" + deviceId;
            writeLog(newInfoLog(null, msg, EventType.Warning_Message, null, true));
            client.disconnect();
        }
    }

    /**
     * Maps the connection's state to the bluetooth3 enum by numeric code; no connection, or a
     * connection with no state yet, yields Unknown.
     */
    public com.brirotro.sdk.bluetooth3.ConnectionState getDeviceState(String deviceId) {
        com.brirotro.sdk.bluetooth3.ConnectionState state = null;
        DeviceConnection client = getClient(deviceId);
        if (client != null) {
            ConnectionState sta = client.getConnectionState();
            if (sta != null) {
                state = com.brirotro.sdk.bluetooth3.ConnectionState.fromCode(sta.getCode());
            } else {
                state = com.brirotro.sdk.bluetooth3.ConnectionState.Unknown;
            }
        } else {
            state = com.brirotro.sdk.bluetooth3.ConnectionState.Unknown;
        }
        return state;
    }

    public HandlerThread getSyncThread() {
        return syncThread;
    }

    public ConcurrentSkipListMap<String, DeviceConnection> getClients() {
        return clients;
    }

    public void removeAll() {
        try {
            if (clients == null || clients.isEmpty()) {
                return;
            }
            // Every connection is disconnected while the map is still intact, and the map is
            // cleared only afterwards; an exception from any disconnect skips the clear and is
            // printed.
            Set<Map.Entry<String, DeviceConnection>> set = clients.entrySet();
            Iterator<Map.Entry<String, DeviceConnection>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, DeviceConnection> entry = it.next();
                DeviceConnection client = entry.getValue();
                if (client != null) {
                    String sn = client.getDeviceAddress();
                    writeLog(newInfoLog(sn, "remove all gatt client,item=" + client.getDeviceId(), EventType.Warning_Message, null, true));
                    client.disconnect();
                }
            }
            clients.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike removeAll, this drops every entry without disconnecting it, after logging the count
     * and the keys.
     */
    public void clearClients() {
        try {
            if (clients != null) {
                writeLog(newInfoLog(null, "clear gatt client,count=" + clients.size() + "{" + clients.keySet() + "}", EventType.Warning_Message, null, true));
                clients.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
