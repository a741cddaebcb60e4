package com.ellelor.sdk.command.base;

/**
 * Frames outgoing commands and reassembles incoming ones.
 */
public interface CommonBaseProtocol {

    void packageData(byte[] data);

    void packageDataFinish();

    void packageDataAsk(byte[] data);

    void unPackageData(byte[] data);

    void unPackageDataUuid(String uuid, byte[] data);
}
