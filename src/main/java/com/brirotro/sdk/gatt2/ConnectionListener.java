package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.bluetooth3.GattEventInfo;

/**
 * Callbacks for logging connection steps with codes, flags and objects.
 */
public interface ConnectionListener {
    public void logCode(String step, String logOpcode, int code);

    public void logCodeDetail(String step, String logOpcode, int code, int bondState);

    public void logFlag(String name, String operation, boolean flag, GattEventInfo info);

    public void logObject(String name, String operation, Object obj);
}
