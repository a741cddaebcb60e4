package com.ellelor.communication.base.comm;

/**
 * Receives the commands that a device's frames carry, once reassembled.
 */
public interface NewDataCallback {

    /** A command of a framed protocol: its id, the frame sequence and its content. */
    void haveNewData(int command, int sequence, byte[] data);

    /** A notification of a characteristic that carries data without framing. */
    void haveNewDataUuid(String uuid, byte[] data);
}
