/*
 * Holds the context, connection, callbacks and command queue that a blood pressure control works
 * with, all set by the full constructor. Every command method here returns at once through
 * unsupported(), and none of them writes to the monitor. Only disconnect() reaches the device,
 * through the connection, and destroy() releases nothing.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the blood pressure monitor controls share. The monitors' first protocol (the one a
 * control built with a {@link BleComm} would speak) is not part of this program: its commands
 * answer error_bp 101, as the newer controls do for commands their protocol lacks.
 */
public class BPControl implements DeviceControl {

    protected Context context;
    protected BaseComm comm;
    protected BleComm bleComm;
    protected String mac;
    protected String clientId;
    protected InsCallback insCallback;
    protected BaseCommCallback commCallback;
    protected CommandCacheControl commandCache;

    /**
     * Leaves every field null.
     */
    public BPControl() {
    }

    public BPControl(Context context, BaseComm comm, BleComm bleComm, String type, String mac, String clientId,
                     InsCallback insCallback, BaseCommCallback commCallback) {
        this.context = context;
        this.comm = comm;
        this.bleComm = bleComm;
        this.mac = mac;
        this.clientId = clientId;
        this.insCallback = insCallback;
        this.commCallback = commCallback;
        // The queue takes the client id as its device type and null as its error action. In
        // onAction, action.equals(null) is false, so only a listed action or the timeout action
        // can end a command.
        this.commandCache = new CommandCacheControl(mac, clientId, null);
    }

    /**
     * Builds the message with error 101 and its description, then reports it under this control's
     * mac and client id as error_bp. If a put fails, the stack trace is printed and the partly
     * filled message is still sent.
     */
    private void unsupported() {
        JSONObject data = new JSONObject();
        try {
            data.put("error", 101);
            data.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, clientId, "error_bp", data.toString());
    }

    @Override
    public void init() {
        unsupported();
    }

    public void getData() {
        unsupported();
    }

    public void getFeature() {
        unsupported();
    }

    public void getBattery() {
        unsupported();
    }

    public void commandSetUser(int user) {
        unsupported();
    }

    public void setTime() {
        unsupported();
    }

    /**
     * Holds no instruction set, so there is nothing to release.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void disconnect() {
        // Passes the stored mac, so the connection closes only this monitor's link.
        comm.disconnect(mac);
    }
}
