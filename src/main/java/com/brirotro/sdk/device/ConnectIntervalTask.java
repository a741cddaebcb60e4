/*
 * Watches incoming device payloads, and when one starts with bytes 0x00 then 0x01 it logs a
 * connect interval failure and resets the shared DeviceContext.
 */
package com.brirotro.sdk.device;

import com.brirotro.sdk.protocol3.DeviceContext;
import com.brirotro.sdk.util2.DebugLog;

public final class ConnectIntervalTask extends DataReceiver {

    public final DeviceContext connection;

    public ConnectIntervalTask(DeviceContext connection) {
        this.connection = connection;
    }

    @Override
    public void onPayload(byte[] data) {
        // Shorter payloads are dropped, so both index reads below stay in range.
        if (data.length < 2) return;

        if (data[0] == 0x00 && data[1] == 0x01) {
            DebugLog.error("SysErrorTask", "connect interval update failed");
            connection.reset();
        }
    }
}
