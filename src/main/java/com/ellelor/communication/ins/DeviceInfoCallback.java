package com.ellelor.communication.ins;

import com.ellelor.communication.utils.IDPS;

/**
 * Receives a device's identity, from which the upgrade manager decides on an upgrade.
 */
public interface DeviceInfoCallback {

    void onDeviceInfo(String mac, IDPS idps);
}
