/*
 * Lets the upgrade manager drive a control's firmware upgrade: check whether an upgrade applies,
 * hand over the device information and firmware blocks, start or stop the upgrade, and track the
 * upgrading flag and current mac.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.utils.FirmWare;

import java.util.List;

/**
 * A device control's firmware upgrade side, driven by the upgrade manager.
 */
public interface UpDeviceControl {

    void judgeUpgrade(DeviceInfoCallback callback);

    void setInformation(List<Byte> information);

    void setData(FirmWare firmWare, List<byte[]> blocks);

    void startUpgrade();

    void stopUpgrade();

    void setCurrentState(boolean upgrading);

    boolean isUpgradeState();

    void setCurrentMac(String mac);

    String getCurrentMac();
}
