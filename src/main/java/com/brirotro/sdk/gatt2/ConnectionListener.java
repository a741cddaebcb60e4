package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.bluetooth3.GattEventInfo;

/**
 * Callbacks for logging connection steps with codes, flags and objects.
 */
public interface ConnectionListener {
    public void logMessage(String device, String log, int state);

    public void logMessageWithCode(String device, String log, int state, int code);

    public void logFlag(String name, String operation, boolean flag, GattEventInfo info);

    public void logData(String device, String name, Object data);
}
