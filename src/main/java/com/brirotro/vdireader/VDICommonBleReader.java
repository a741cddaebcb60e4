/*
 * Declares what a thermometer reader offers: Bluetooth checks, discovery, paired-device list
 * handling and temperature updates. Results go to the VDICommonBleListener given to setListener,
 * and checkBle answers with a CHECKBLE_STATUS_TYPE value.
 */
package com.brirotro.vdireader;

import java.util.ArrayList;

/**
 * Reader of VV200 thermometer patches: discovery, the list of paired devices and temperature
 * updates.
 */
public interface VDICommonBleReader {
    VDIType.CHECKBLE_STATUS_TYPE checkBle();

    void destroy();

    int getLostThreshold();

    void setLostThreshold(int lostThreshold);

    int getPairingRssi();

    void setPairingRssi(int pairingRssi);

    int getPDListLength();

    ArrayList<String> iteratePDList();

    void purgePDList();

    boolean removePDList(String deviceId);

    boolean addPDList(String deviceId);

    boolean addPDList(String deviceId, String password);

    void resume();

    void suspend();

    void setListener(VDICommonBleListener listener);

    void startDeviceDiscovery();

    void stopDeviceDiscovery();

    void startTemperatureUpdate();

    void stopTemperatureUpdate();
}
