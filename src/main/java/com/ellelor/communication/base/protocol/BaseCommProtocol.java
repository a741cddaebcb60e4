package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.NewDataCallback;

/**
 * Frames commands for a device and reassembles its answers for an instruction set.
 */
public interface BaseCommProtocol {

    void setInsSet(NewDataCallback callback);

    boolean isIdentified();

    void packageData(byte[] data);

    void packageData(String mac, byte[] data);

    void packageDataAsk(byte[] data);

    void packageDataFinish();

    void unPackageData(byte[] data);

    void unPackageDataUuid(String uuid, byte[] data);

    void destroy();
}
