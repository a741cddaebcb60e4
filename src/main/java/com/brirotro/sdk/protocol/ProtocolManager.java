/*
 * Maps protocol header codes to the protocol objects that parse each device record, and owns the
 * one AckHandler that all of them share. The constructor builds that handler first, then registers
 * every protocol under each of its codes. Lookups take a header byte, read it as unsigned and find
 * the matching protocol, throwing SdkException when none is registered. Ack scheduling, auto-ack
 * switching and shutdown are passed on to the shared handler.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.error2.SdkException;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

public class ProtocolManager {

    /**
     * Keyed by unsigned header value; one protocol can appear under several keys when its code
     * array has several entries.
     */
    public Map<Integer, AbsProtocol> protocols = new HashMap<>();

    /**
     * Shared by every registered protocol, so scheduling from any of them replaces the others'
     * pending ack messages.
     */
    public AckHandler ackHandler;

    public ProtocolManager(Device device, SampleCallback callback) {
        // Built before the protocols because each constructor takes this same instance.
        ackHandler = new AckHandler(device);

        registerProtocol(Protocol0x30.CODES, new Protocol0x30(device, ackHandler, callback));
        registerProtocol(Protocol0x31.CODES, new Protocol0x31(device, ackHandler, callback));
        registerProtocol(Protocol0x35.CODES, new Protocol0x35(device, ackHandler, callback));
        registerProtocol(Protocol0x36.CODES, new Protocol0x36(device, ackHandler, callback));
        registerProtocol(Protocol0x40And0x41.FRAME_CODES, new Protocol0x40And0x41(device, ackHandler, callback));
        registerProtocol(Protocol0x42.FRAME_CODES, new Protocol0x42(device, ackHandler, callback));
        registerProtocol(Protocol0x43.FRAME_CODES, new Protocol0x43(device, ackHandler, callback));
        registerProtocol(Protocol0x64Handler.commands, new Protocol0x64Handler(device, ackHandler, callback));
        registerProtocol(Protocol0x65Handler.commands, new Protocol0x65Handler(device, ackHandler, callback));
        registerProtocol(Protocol0x66Handler.commands, new Protocol0x66Handler(device, ackHandler, callback));
        registerProtocol(Type233Protocol.CODES, new Type233Protocol(device, ackHandler, callback));
        registerProtocol(Type236Protocol.CODES, new Type236Protocol(device, ackHandler, callback));
        registerProtocol(Type235Protocol.CODES, new Type235Protocol(device, ackHandler, callback));
        registerProtocol(Type240Protocol.CODES, new Type240Protocol(device, ackHandler, callback));
        registerProtocol(Type108Protocol.CODES, new Type108Protocol(device, ackHandler, callback));
        registerProtocol(Type112Protocol.CODES, new Type112Protocol(device, ackHandler, callback));
        registerProtocol(Protocol0x46.FRAME_CODES, new Protocol0x46(device, ackHandler, callback));
        registerProtocol(Protocol0x47.FRAME_CODES, new Protocol0x47(device, ackHandler, callback));
        registerProtocol(Protocol0x48.FRAME_CODES, new Protocol0x48(device, ackHandler, callback));
        registerProtocol(Protocol0x49Handler.commands, new Protocol0x49Handler(device, ackHandler, callback));
        registerProtocol(Protocol0x50Handler.commands, new Protocol0x50Handler(device, ackHandler, callback));
        registerProtocol(Protocol0x51Handler.commands, new Protocol0x51Handler(device, ackHandler, callback));
        registerProtocol(Protocol0x52Handler.commands, new Protocol0x52Handler(device, ackHandler, callback));
        registerProtocol(Protocol0x53Handler.commands, new Protocol0x53Handler(device, ackHandler, callback));

    }

    /**
     * HashMap.put overwrites, so if two protocols list the same code, the one registered later
     * wins.
     */
    public final void registerProtocol(int[] commands, AbsProtocol protocol) {
        for (int i = 0; i < commands.length; i++) {
            protocols.put(commands[i], protocol);
        }
    }


    public Integer findCode(byte b) throws SdkException {
        // Masking turns a signed byte into 0–255, e.g. a byte of -48 becomes 208, to match the
        // unsigned keys.
        Integer code = b & 0xFF;
        // Linear scan over the keys; the result equals a direct lookup of the masked value.
        for (Integer i : protocols.keySet()) {
            if (i.intValue() == code.intValue()) {
                return i;
            }
        }
        throw new SdkException("not support protocol, protocol header: " + ByteUtils.byteToString(new byte[]{b}));
    }

    public void onAckResult(long errorCount, long gapTime, long delay) {
        // Zero or negative error counts restart with a first ack and reset retryCount; positive
        // counts switch to retry acks.
        if (errorCount <= 0) {
            ackHandler.scheduleFirstAck();
        } else {
            ackHandler.scheduleRetry();
        }
    }

    public boolean isAutoAck() {
        return ackHandler.isAutoAck();
    }

    public boolean isSupported(byte b) {
        // Same masking and scan as findCode, returning false instead of throwing.
        Integer code = b & 0xFF;
        for (Integer i : protocols.keySet()) {
            if (i.intValue() == code.intValue()) {
                return true;
            }
        }
        return false;
    }

    public AbsProtocol getProtocol(byte b) throws SdkException {
        Integer code = b & 0xFF;
        // Returns the protocol stored under the masked byte, or throws with the byte shown in the
        // message.
        for (Map.Entry<Integer, AbsProtocol> entry : protocols.entrySet()) {
            if (entry.getKey().intValue() == code.intValue()) {
                return entry.getValue();
            }
        }
        throw new SdkException("not support protocol, protocol header: " + ByteUtils.byteToString(new byte[]{b}));
    }

    public boolean isStatusFrame(byte b) {
        Integer code = b & 0xFF;
        // True only for 0x30 and 0x31, whether or not they are registered in the map.
        if (code == 0x30 || code == 0x31) {
            return true;
        }
        return false;
    }

    public void release() {
        // Iterates entries, not distinct protocols, so a protocol registered under several codes
        // gets sendAck once per code.
        for (Map.Entry<Integer, AbsProtocol> entry : protocols.entrySet()) {
            entry.getValue().sendAck();
        }
        // The shared handler is released after every protocol's sendAck call has returned.
        ackHandler.release();
    }

    public void setAutoAck(boolean autoAck) {
        // Turning this off makes the ack loop stop at its next tick, because sendCommand then
        // sends nothing and no callback re-posts.
        ackHandler.setAutoAck(autoAck);
    }
}
