package com.ellelor.communication.ins;

import com.ellelor.communication.utils.FirmWare;

import java.util.List;

/**
 * What an instruction set shares with its device's identification: command timeouts and the
 * firmware upgrade state.
 */
public interface IdentifyInterface {

    /** Who is told of a timeout: the device, its type and its instruction set's callback. */
    void bind(String mac, String deviceType, InsCallback callback);

    /** Reports action_communication_timeout unless one of expected answers within timeoutMs. */
    void startTimeout(int command, long timeoutMs, int... expected);

    /** An answer to command arrived. */
    void stopTimeout(int command);

    void queryInformation(DeviceInfoCallback callback);

    void setInfo(List<Byte> information);

    void setFirmWare(FirmWare firmWare, List<byte[]> blocks);

    void startUpdate();

    void stopUpdate();

    void setCurrentState(String mac, boolean upgrading);

    boolean getCurrentState(String mac);
}
