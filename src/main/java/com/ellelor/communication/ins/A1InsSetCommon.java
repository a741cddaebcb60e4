/*
 * Frames commands, sends them through a BleCommProtocol, and receives the parsed answers in
 * haveNewData, because the packager is built with this object as its callback. Subclasses pick
 * their device id through the protected constructor. They add commands with send() and override
 * haveNewData, passing the ids they do not handle to this class. The IdentifyInterface is shared
 * with subclasses: it is bound at construction, arms and cancels per-command timeouts, and holds
 * the firmware upgrade state that the last methods forward to.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.command.AuthCommand;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * What the blood pressure monitors of the A1 protocol share. A command is [0xA1, id, ...] and its
 * answer carries the same id. identify() authenticates the monitor with the challenge of
 * {@link AuthCommand} (0xFA out, 0xFB in, 0xFC out, then 0xFD accepted or 0xFE refused); once
 * accepted the monitor is reported connected. The shared commands: battery 0x20, function
 * information 0x21, number of stored records 0x40, stored records 0x46, end of the stored
 * records 0x47; an error arrives as 0x38. The other iHealth meters speak the same product
 * protocol under their own device id.
 */
public class A1InsSetCommon implements NewDataCallback {

    private static final String TAG = "A1InsSetCommon";
    /**
     * Goes first in every frame and into the authentication challenge. The cast keeps the low 8
     * bits, so 0xA1 is stored as -95 and goes out as the same byte.
     */
    private final byte deviceId;

    protected final Context context;
    protected final BaseComm comm;
    protected final BaseCommProtocol packager;
    protected final String mac;
    /** The device type. */
    protected final String clientId;
    protected final String protocolString;
    protected final InsCallback insCallback;
    protected final BaseCommCallback commCallback;
    protected final IdentifyInterface identify;
    private final AuthCommand auth = new AuthCommand();
    /** The user whose records are read. */
    protected int userId = 0;
    /** Whether counting the stored records goes on to read them. */
    public boolean getOfflineData;

    public A1InsSetCommon(Context context, BaseComm comm, String mac, String clientId, String protocolString,
                          InsCallback insCallback, BaseCommCallback commCallback, boolean getOfflineData,
                          IdentifyInterface identify) {
        // The public constructor always uses device id 0xA1.
        this(0xA1, context, comm, mac, clientId, protocolString, insCallback, commCallback, getOfflineData, identify);
    }

    protected A1InsSetCommon(int deviceId, Context context, BaseComm comm, String mac, String clientId,
                             String protocolString, InsCallback insCallback, BaseCommCallback commCallback,
                             boolean getOfflineData, IdentifyInterface identify) {
        this.deviceId = (byte) deviceId;
        this.context = context;
        this.comm = comm;
        this.mac = mac;
        this.clientId = clientId;
        this.protocolString = protocolString;
        this.insCallback = insCallback;
        this.commCallback = commCallback;
        this.getOfflineData = getOfflineData;
        this.identify = identify;
        // Binds identify to this device before the packager is built, so timeouts and reports can
        // use the mac, device type and callback from the start.
        identify.bind(mac, clientId, insCallback);
        this.packager = new BleCommProtocol(comm, mac, this);
    }

    protected void send(int command, int... args) {
        // The frame is [deviceId, command, args...]; getBattery() gives 5 bytes: deviceId, 0x20,
        // 0, 0, 0.
        byte[] data = new byte[2 + args.length];
        data[0] = deviceId;
        data[1] = (byte) command;
        for (int i = 0; i < args.length; i++) {
            // Each argument keeps only its low 8 bits, so 300 is sent as 0x2C.
            data[2 + i] = (byte) args[i];
        }
        // Arms identify's 4000 ms timeout for this command before the frame leaves. Subclass
        // handlers cancel it with stopTimeout(command) when the answer arrives.
        identify.startTimeout(command, 4000, command, 0x38);
        packager.packageData(mac, data);
    }

    public void identify() {
        // The challenge goes straight to the packager, so no command timeout is armed for it.
        packager.packageData(mac, auth.buildChallenge(deviceId));
    }

    public void destroy() {
        packager.destroy();
    }

    public void getBattery() {
        send(0x20, 0, 0, 0);
    }

    public void getFunctionInfo() {
        send(0x21, 0, 0, 0);
    }

    public void getOfflineDataNum() {
        // userId is the first parameter, so a subclass that changes userId changes which user's
        // records are counted, read and closed.
        send(0x40, userId, 0, 0);
    }

    public void getOfflineData() {
        send(0x46, userId, 0, 0);
    }

    public void getOfflineDataOver() {
        send(0x47, userId, 0, 0);
    }

    public String getCommandDescription(int command) {
        switch (command) {
            case 0x20:
                return "getBattery()";
            case 0x21:
                return "getFunctionInfo()";
            case 0x40:
                return "getOfflineDataNum()";
            case 0x46:
                return "getOfflineData()";
            case 0x47:
                return "getOfflineDataOver()";
            default:
                // Unknown ids are shown in hex, so 58 prints as command 0x3A.
                return String.format(Locale.US, "command 0x%02X", command);
        }
    }

    /**
     * Subclasses can override this; AcInsSet uses it in its error report.
     */
    public String getErrorDescription(int errorCode) {
        return "device error " + errorCode;
    }

    /**
     * Builds a one-key JSON message. If the put fails, the warning is logged and the empty message
     * {} is still sent.
     */
    protected void notify(String action, String key, Object value) {
        JSONObject message = new JSONObject();
        try {
            message.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, e.getMessage());
        }
        insCallback.onNotify(mac, clientId, action, message.toString());
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        switch (command) {
            case 0xFB:
                byte[] response = auth.deciphering(data, deviceId, new byte[16]);
                // A non-null answer to the challenge is sent back as the next step of the
                // authentication; null falls through.
                if (response != null) {
                    packager.packageData(mac, response);
                    break;
                }
                // a challenge answered wrongly is refused like 0xFE
            case 0xFE:
                // State 3 carries the command that ended authentication (0xFB or 0xFE), and then
                // the link is closed.
                commCallback.onConnectionStateChange(mac, clientId, 3, command, null);
                comm.disconnect(mac);
                break;
            case 0xFD:
                // State 1 reports the monitor connected; nothing is sent until then.
                commCallback.onConnectionStateChange(mac, clientId, 1, 0, null);
                break;
            case 0x20:
                // An empty payload reads as 100. Otherwise the byte is read unsigned and capped,
                // so 0xC8 reports 100.
                notify("battery_bp", "battery", Math.min(100, data.length == 0 ? 100 : data[0] & 0xFF));
                break;
            case 0x38:
                // An empty payload gives error 0; the description comes from getErrorDescription,
                // which subclasses may override.
                int errorCode = data.length == 0 ? 0 : data[0] & 0xFF;
                JSONObject error = new JSONObject();
                try {
                    error.put("error", errorCode);
                    error.put("description", getErrorDescription(errorCode));
                } catch (JSONException e) {
                    Log.w(TAG, e.getMessage());
                }
                insCallback.onNotify(mac, clientId, "error_bp", error.toString());
                break;
            default:
                // Ids not listed here are only logged; no notification goes out.
                Log.d(TAG, "unhandled " + getCommandDescription(command));
                break;
        }
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
    }

    /* The firmware upgrade side, kept by the identification. */

    public void queryInformation(DeviceInfoCallback callback) {
        // The upgrade methods below hold no state here; identify keeps it, keyed by mac where a
        // mac is passed.
        identify.queryInformation(callback);
    }

    public void setInfo(List<Byte> information) {
        identify.setInfo(information);
    }

    public void setFirmWare(FirmWare firmWare, List<byte[]> blocks) {
        identify.setFirmWare(firmWare, blocks);
    }

    public void startUpdate() {
        identify.startUpdate();
    }

    public void stopUpdate() {
        identify.stopUpdate();
    }

    public void setCurrentState(String mac, boolean upgrading) {
        identify.setCurrentState(mac, upgrading);
    }

    public boolean getCurrentState(String mac) {
        return identify.getCurrentState(mac);
    }
}
