/*
 * Receives data for one UUID that a comm object routes to it and hands that data straight to the
 * supplied callback. The unpack path is the only active one: identification always reports false
 * and every other protocol method does nothing.
 */
package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;

/**
 * Ble continue comm protocol class.
 */
public class BleCommContinueProtocol implements BaseCommProtocol {

    private BaseComm comm;

    private NewDataCallback dataCallback;
    private String notifyKey;

    public BleCommContinueProtocol(BaseComm baseComm, String uuid, NewDataCallback callback) {
        comm = baseComm;
        notifyKey = uuid;
        dataCallback = callback;
        // Registration comes last, so the callback is already stored if the comm delivers data
        // immediately.
        comm.addCommContinueNotify(uuid, BleCommContinueProtocol.this);
    }

    @Override
    public void setInsSet(NewDataCallback ds) {

    }

    @Override
    public boolean isIdentified() {
        return false;
    }

    @Override
    public void packageData(byte[] data) {

    }

    @Override
    public void packageData(String uuid, byte[] data) {

    }

    @Override
    public void packageDataAsk(byte[] data) {

    }

    @Override
    public void packageDataFinish() {

    }

    @Override
    public void unPackageData(byte[] data) {

    }

    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {
        // The UUID and bytes pass through unchanged; they are not compared with notifyKey.
        dataCallback.haveNewDataUuid(uuid,data);
    }

    @Override
    public void destroy() {

    }
}
