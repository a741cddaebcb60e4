/*
 * Connects the app to the iHealth devices and passes what they report to the registered clients.
 * init must run first: it builds the BLE layer and discovery and hooks the direct-BLE and AM5
 * managers to the callbacks held here, and startDiscovery and connectDevice log or fail without
 * it. connectDevice picks one of three routes by device type, and a control per MAC is kept in
 * controls. Every end of a connection, whichever route it took, goes through closed, which drops
 * the control and command queue and tells the clients. Each report to a client first passes that
 * client's filter in wants.
 */
package com.ellelor.communication.manager;

import android.app.Application;

import com.brirotro.sdk.device.BleBand;
import com.ellelor.communication.base.auth.SDKAuthPermissions;
import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.cloud.http.HttpConfig;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.control.Am5Control;
import com.ellelor.communication.control.Am6Control;
import com.ellelor.communication.control.Bg1aControl;
import com.ellelor.communication.control.Bg5Control;
import com.ellelor.communication.control.Bg5sControl;
import com.ellelor.communication.control.BgControl;
import com.ellelor.communication.control.Bg5aControl;
import com.ellelor.communication.control.Bp550BTControl;
import com.ellelor.communication.control.Bp5Control;
import com.ellelor.communication.control.Bp5sControl;
import com.ellelor.communication.control.Bp723Control;
import com.ellelor.communication.control.DeviceControl;
import com.ellelor.communication.control.Hs2Control;
import com.ellelor.communication.control.Hs2sControl;
import com.ellelor.communication.control.Hs2sProControl;
import com.ellelor.communication.control.Hs3Control;
import com.ellelor.communication.control.HsControl;
import com.ellelor.communication.control.Kd5811btControl;
import com.ellelor.communication.control.Po1Control;
import com.ellelor.communication.control.PoControl;
import com.ellelor.communication.control.Pt3sbtControl;
import com.ellelor.communication.control.Po3Control;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.controller.DeviceController;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The iHealth library's facade: licence, discovery, connecting, one control per connected device,
 * and the fan-out of what devices report to the registered clients (each limited, when it asks,
 * to some device types and addresses). A device's report also ends the queued command that waits
 * for it.
 */
public class iHealthDevicesManager {

    private static final String TAG = "iHealthDevicesManager";
    /**
     * Single shared instance, built when the class loads and returned by getInstance.
     */
    private static final iHealthDevicesManager INSTANCE = new iHealthDevicesManager();

    /** Each connected device's command queue, by MAC. */
    public final Map<String, CommandCacheControl> commandCacheControlMap = new ConcurrentHashMap<>();

    /**
     * Registered clients, keyed by the id that registerClientCallback returned; a concurrent map,
     * so device callbacks can iterate it while clients are added or removed.
     */
    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and only grow, so an unregistered id is not handed out again unless the int
     * wraps.
     */
    private final AtomicInteger nextClientId = new AtomicInteger(1);
    /** Each connected device's control: a DeviceControl, or an AM6, BG5A or KD-5811BT control. */
    private final Map<String, Object> controls = new ConcurrentHashMap<>();
    /**
     * Identity by MAC, filled only by connectDevice for the types that take the AndroidBle route;
     * closed does not remove it, so getIdps keeps returning it after a disconnect.
     */
    private final Map<String, IDPS> identities = new ConcurrentHashMap<>();
    /**
     * These three are set by init and stay null until then, which startDiscovery and connectDevice
     * check.
     */
    private Application application;
    private AndroidBle androidBle;
    private DiscoveryUtil discovery;

    /**
     * One registered callback with its optional filters; both sets start empty and only grow.
     */
    private static final class Client {
        final iHealthDevicesCallback callback;
        final Set<String> types = ConcurrentHashMap.newKeySet();
        final Set<String> addresses = ConcurrentHashMap.newKeySet();

        Client(iHealthDevicesCallback callback) {
            this.callback = callback;
        }

        /**
         * An empty set lets everything through on its side, and both sides must pass. With types
         * {"BP5"} and no addresses, a BP5 at any MAC passes but an "AM5" report does not; adding
         * address "A1" then narrows it to the BP5 at A1 alone.
         */
        boolean wants(String mac, String type) {
            return (types.isEmpty() || types.contains(type)) && (addresses.isEmpty() || addresses.contains(mac));
        }
    }

    /**
     * Every control is handed this reference, so its reports reach notifyDevice.
     */
    private final InsCallback insCallback = this::notifyDevice;

    /**
     * Status 1 goes straight to the filtered clients; any other status ends the connection through
     * closed, which also removes the control and command queue for that MAC.
     */
    private final BaseCommCallback commCallback = (mac, type, status, errorId, extra) -> {
        if (status == 1) {
            for (Client client : clients.values()) {
                if (client.wants(mac, type)) {
                    client.callback.onDeviceConnectionStateChange(mac, type, 1, errorId, extra);
                }
            }
        } else {
            closed(mac, type, status, errorId);
        }
    };

    private final DirectBleDeviceCallback directBleCallback = new DirectBleDeviceCallback() {
        @Override
        public void onScanResult(String mac, String name, int rssi, Map<String, Object> advData) {
            // A name that DeviceType does not know is reported with the advertised name itself as
            // the type, so a client's type filter must use that name to see it.
            DeviceType type = DeviceType.fromName(name);
            String typeName = type == DeviceType.UNNKOWN ? name : type.typeName;
            for (Client client : clients.values()) {
                if (client.wants(mac, typeName)) {
                    client.callback.onScanDevice(mac, typeName, rssi, advData);
                }
            }
        }

        @Override
        public void onConnectSuccess(String mac, String type) {
            // Null for any type other than AM6, BG5A and KD-5811BT; connected is still reported in
            // that case.
            Object control = createDirectControl(mac, type);
            if (control != null) {
                // Stored before the connected state goes out, so a client reacting to it already
                // finds the control in the map.
                controls.put(mac, control);
            }
            commCallback.onConnectionStateChange(mac, type, 1, 0, null);
        }

        @Override
        public void onConnectFail(String mac, String type) {
            closed(mac, type, 3, 0);
        }

        @Override
        public void onAuthFailed(String mac, String type) {
            // A failed authentication is reported as status 3, the same as a failed connect.
            closed(mac, type, 3, 0);
        }

        @Override
        public void onDisConnected(String mac, String type) {
            closed(mac, type, 2, 0);
        }
    };

    /** The AM5 bands: found bands and their connection states go to the clients as "AM5". */
    private final AM5Callback am5Callback = new AM5Callback() {
        @Override
        public void onFindDevice(BleBand device) {
            for (Client client : clients.values()) {
                // Found bands carry no signal strength or advertising data here, so rssi is 0 and
                // the extras are empty.
                if (client.wants(device.address, "AM5")) {
                    client.callback.onScanDevice(device.address, "AM5", 0, new HashMap<String, Object>());
                }
            }
        }

        @Override
        public void onConnectSuccess(BleBand device) {
            if (device != null) {
                // computeIfAbsent keeps the control of a band already in the map rather than
                // replacing it.
                controls.computeIfAbsent(device.address, mac -> new Am5Control(application, mac, "AM5", insCallback));
            }
            commCallback.onConnectionStateChange(device == null ? null : device.address, "AM5", 1, 0, null);
        }

        @Override
        public void onConnectFailed(BleBand device) {
            // Without a device there is no address to close, so nothing is reported.
            if (device != null) {
                closed(device.address, "AM5", 3, 0);
            }
        }

        @Override
        public void onConnectBreak(BleBand device) {
            if (device != null) {
                closed(device.address, "AM5", 2, 0);
            }
        }

        // The remaining band events are not passed on to clients.
        @Override public void onScanStart() { }
        @Override public void onScanFinished() { }
        @Override public void onConnectStart() { }
        @Override public void onConnecting(BleBand device) { }
        @Override public void onInDfuMode(BleBand device) { }
        @Override public void onInitCompleted() { }
        @Override public void onNeedAuth() { }
        @Override public void onAuthSuccess() { }
        @Override public void onAuthFailed() { }
        @Override public void onAuthReject() { }
        @Override public void onAuthCancel() { }
        @Override public void onBindSuccess() { }
        @Override public void onBindFailed() { }
    };

    public static iHealthDevicesManager getInstance() {
        return INSTANCE;
    }

    /** logLevel: the least Android log priority written (2 verbose .. 6 error). */
    public synchronized void init(Application application, int logLevel, int fileLogLevel) {
        // The log level is applied on every call, even when the application is the same and the
        // rest of init is skipped.
        Log.setLevel(logLevel);
        // A second call with the same Application returns here, so the BLE layer, discovery and
        // managers are built once for it; a different Application rebuilds them all.
        if (this.application == application) {
            return;
        }
        this.application = application;
        androidBle = new AndroidBle(application);
        discovery = new DiscoveryUtil();
        // Discovery results use the type's typeName for both the filter check and the report.
        discovery.init(application, (mac, type, rssi, extra) -> {
            for (Client client : clients.values()) {
                if (client.wants(mac, type.typeName)) {
                    client.callback.onScanDevice(mac, type.typeName, rssi, extra);
                }
            }
        });
        DeviceController.getInstance().init(application);
        // From here on, the direct-BLE and AM5 managers report into the callbacks defined above.
        DirectBleDeviceManager.getInstance().init(application, directBleCallback);
        AM5Manager.getInstance().init(application, am5Callback);
    }

    /**
     * Loads the licence that authorises device types. Its verification key is not part of this
     * program, so no licence is accepted.
     */
    public boolean sdkAuthWithLicense(byte[] licence) {
        Log.w(TAG, "the licence cannot be verified");
        return false;
    }

    public int registerClientCallback(iHealthDevicesCallback callback) {
        // Each call registers a new client, even for a callback already registered, so that
        // callback then receives every event once per registration.
        int id = nextClientId.getAndIncrement();
        clients.put(id, new Client(callback));
        return id;
    }

    public void unRegisterClientCallback(int clientId) {
        // An unknown id is simply not found and nothing changes.
        clients.remove(clientId);
    }

    public void addCallbackFilterForDeviceType(int clientId, String deviceType) {
        // Filters can only be added, never removed, and an unknown client id is ignored.
        Client client = clients.get(clientId);
        if (client != null) {
            client.types.add(deviceType);
        }
    }

    public void addCallbackFilterForAddress(int clientId, String mac) {
        Client client = clients.get(clientId);
        if (client != null) {
            client.addresses.add(mac);
        }
    }

    public void startDiscovery(DiscoveryTypeEnum type) {
        if (discovery == null) {
            Log.e(TAG, "startDiscovery before init");
            return;
        }
        // scanFinished is handed over as the discovery's end-of-scan action.
        discovery.startDiscovery(androidBle, type, this::scanFinished);
    }

    /** Stops discovering; the clients are told that the scan finished. */
    public void stopDiscovery() {
        // Does nothing unless a scan is running, so clients hear the finish only when a running
        // scan was actually stopped.
        if (discovery != null && discovery.isDiscovering()) {
            discovery.stopDiscovery(androidBle);
            scanFinished();
        }
    }

    private void scanFinished() {
        // Every client is told, whatever its filters.
        for (Client client : clients.values()) {
            client.callback.onScanFinish();
        }
    }

    /**
     * Connects a found device (MAC without colons) once the licence authorises its type; the
     * result arrives as connection states.
     */
    public boolean connectDevice(String userName, String mac, String type) {
        // Before init, or when auth is on and the type is not authorised, the clients see status 3
        // through closed, which also destroys any control already held for this MAC.
        if (application == null || (HttpConfig.authEnabled && !SDKAuthPermissions.isAuthenticated(application, type))) {
            Log.e(TAG, "cannot connect " + type + " " + mac + ": not authorised");
            closed(mac, type, 3, 0);
            return false;
        }
        // Status 0, connecting, is announced before any route starts.
        for (Client client : clients.values()) {
            if (client.wants(mac, type)) {
                client.callback.onDeviceConnectionStateChange(mac, type, 0, 0, null);
            }
        }
        // AM6, BG5A and KD-5811BT go through the direct-BLE manager and AM5 through its own
        // manager; their controls are made only when those managers report success, and they get
        // no IDPS entry.
        switch (type) {
            case "AM6":
            case "BG5A":
            case "KD-5811BT":
                DirectBleDeviceManager.getInstance().connect(mac, type);
                return true;
            case "AM5":
                AM5Manager.getInstance().startConnectDevice(mac);
                return true;
            default:
                break;
        }
        // Every other type needs a control from createControl; an unsupported type ends as a
        // failed connect, status 3.
        final DeviceControl control = createControl(mac, type);
        if (control == null) {
            closed(mac, type, 3, 0);
            return false;
        }
        IDPS idps = new IDPS();
        idps.setDeviceType(type);
        idps.setAccessorySerialNumber(mac);
        identities.put(mac, idps);
        // The control is registered before the BLE connect starts, so a close reported by the link
        // finds it and destroys it.
        controls.put(mac, control);
        androidBle.connect(mac, new AndroidBle.ConnectionListener() {
            @Override
            public void onReady(String readyMac) {
                // The control's init runs only once the link reports ready.
                control.init();
            }

            @Override
            public void onClosed(String closedMac, boolean wasReady) {
                // A link that closes after it was ready counts as a disconnect (2); one that
                // closes before that counts as a failed connect (3).
                closed(closedMac, type, wasReady ? 2 : 3, 0);
            }
        });
        return true;
    }

    /**
     * Maps a type name to its control. Names must match exactly, for example "HS2S Pro" with its
     * space; anything else gives null.
     */
    private DeviceControl createControl(String mac, String type) {
        switch (type) {
            case "BP5":
                return new Bp5Control(application, androidBle, type, mac, commCallback, insCallback);
            case "BP5S":
                return new Bp5sControl(application, androidBle, type, mac, type, commCallback, insCallback);
            case "KN-550BT":
                return new Bp550BTControl(application, androidBle, type, mac, "", commCallback, insCallback);
            case "KD-723":
                return new Bp723Control(application, androidBle, type, mac, type, insCallback, commCallback);
            case "PO3":
                return new Po3Control("", application, "", androidBle, mac, type, commCallback, insCallback);
            case "BG5S":
                return new Bg5sControl(application, androidBle, "", mac, type, insCallback, commCallback, false);
            case "BG5":
                return new Bg5Control(application, androidBle, type, mac, commCallback, insCallback);
            case "BG1A":
                return new Bg1aControl(application, androidBle, "", mac, type, insCallback, commCallback);
            case "CBG":
                return new BgControl(application, androidBle, androidBle, "", mac, type, insCallback, commCallback);
            case "CHS":
                return new HsControl(application, androidBle, androidBle, "", mac, type, insCallback, commCallback);
            case "CPO":
                return new PoControl(application, androidBle, androidBle, "", mac, type, insCallback, commCallback);
            case "PT3SBT":
                return new Pt3sbtControl("", application, "", androidBle, mac, type, commCallback, insCallback);
            case "HS2S":
                return new Hs2sControl(application, androidBle, type, mac, type, insCallback, commCallback);
            case "HS2S Pro":
                return new Hs2sProControl(application, androidBle, "", mac, type, insCallback, commCallback);
            case "HS2":
                return new Hs2Control("", application, androidBle, mac, type, commCallback, insCallback);
            case "HS3":
                return new Hs3Control("", androidBle, application, mac, type, commCallback, insCallback);
            case "PO1":
                return new Po1Control("", application, "", androidBle, mac, type, commCallback, insCallback);
            default:
                return null;
        }
    }

    /**
     * Controls for the direct-BLE types, built from only the MAC and insCallback.
     */
    private Object createDirectControl(String mac, String type) {
        switch (type) {
            case "AM6":
                return new Am6Control(mac, insCallback);
            case "BG5A":
                return new Bg5aControl(mac, insCallback);
            case "KD-5811BT":
                return new Kd5811btControl(mac, insCallback);
            default:
                return null;
        }
    }

    private void closed(String mac, String type, int status, int errorId) {
        // Removing the control first means getControl returns null for this MAC from here on; each
        // kind of control is destroyed through its own class.
        Object control = controls.remove(mac);
        if (control instanceof DeviceControl) {
            ((DeviceControl) control).destroy();
        } else if (control instanceof Am6Control) {
            ((Am6Control) control).destroy();
        } else if (control instanceof Bg5aControl) {
            ((Bg5aControl) control).destroy();
        } else if (control instanceof Kd5811btControl) {
            ((Kd5811btControl) control).destroy();
        }
        // The MAC's command queue goes with the connection, so notifyDevice no longer feeds it.
        commandCacheControlMap.remove(mac);
        for (Client client : clients.values()) {
            if (client.wants(mac, type)) {
                // The closing state carries no extras.
                client.callback.onDeviceConnectionStateChange(mac, type, status, errorId, null);
            }
        }
    }

    /** Hands a device's report to the clients (an absent message as ""), and to its command queue. */
    public void notifyDevice(String mac, String type, String action, String message) {
        for (Client client : clients.values()) {
            if (client.wants(mac, type)) {
                client.callback.onDeviceNotify(mac, type, action, message == null ? "" : message);
            }
        }
        // Clients hear the report before the queue sees the action; a MAC without a queue is
        // skipped.
        CommandCacheControl cache = commandCacheControlMap.get(mac);
        if (cache != null) {
            cache.onAction(action);
        }
    }

    public IDPS getIdps(String mac) {
        // An unknown MAC gets a fresh empty identity that is not stored, so its JSON holds only
        // empty strings.
        IDPS idps = identities.get(mac);
        return idps == null ? new IDPS() : idps;
    }

    /** The device's identity as JSON (e.g. "hardwareversion"). */
    public String getDevicesIDPS(String mac) {
        return getIdps(mac).toJson();
    }

    private <T> T getControl(String mac, Class<T> kind) {
        // A null MAC is caught here because ConcurrentHashMap rejects null keys.
        Object control = mac == null ? null : controls.get(mac);
        // A control of another kind gives null; for example, getBp5Control on a MAC holding a
        // Bg5Control returns null.
        return kind.isInstance(control) ? kind.cast(control) : null;
    }

    /**
     * Each typed getter returns null when the MAC is not connected or holds another kind of
     * control.
     */
    public Bp5Control getBp5Control(String mac) {
        return getControl(mac, Bp5Control.class);
    }

    public Bp5sControl getBp5sControl(String mac) {
        return getControl(mac, Bp5sControl.class);
    }

    public Bp550BTControl getBp550BTControl(String mac) {
        return getControl(mac, Bp550BTControl.class);
    }

    public Po3Control getPo3Control(String mac) {
        return getControl(mac, Po3Control.class);
    }

    public Bg5sControl getBg5sControl(String mac) {
        return getControl(mac, Bg5sControl.class);
    }

    public Bg5Control getBg5Control(String mac) {
        return getControl(mac, Bg5Control.class);
    }
}
