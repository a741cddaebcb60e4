package com.ellelor.communication.base.comm;

import com.ellelor.communication.base.protocol.BaseCommProtocol;

/**
 * The link to connected devices that the instruction sets write through.
 */
public interface BaseComm {

    /** Writes bytes to the device's write characteristic. */
    void sendData(String mac, byte[] data);

    /** Reads characteristic uuid; its value goes to the protocol added for it. */
    void readData(String mac, String uuid);

    /** Writes bytes to characteristic uuid. */
    void writeData(String mac, String uuid, byte[] data);

    /** Hands the device's notifications to protocol. */
    void addProtocol(String mac, BaseCommProtocol protocol);

    void disconnect(String mac);

    void disconnect();

    /** Hands the notifications of characteristic uuid to protocol. */
    void addCommContinueNotify(String uuid, BaseCommProtocol protocol);
}
