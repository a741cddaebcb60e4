/*
 * Holds the UUIDs used to read a device's information over GATT: the service UUID as an interface
 * constant, and one enum constant per characteristic wrapping a fixed UUID that getUUID returns.
 * Each string is parsed once, when the type is initialised.
 */
package com.brirotro.sdk.device.sig.uuid;

import java.util.UUID;

/**
 * Device Information Service.
 */
public interface DeviceInfoService {
    /**
     * Its characteristics; the 16-bit UUIDs expanded onto the Bluetooth base UUID.
     */
    enum Characteristics {
        systemId(UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB")),
        modelNumber(UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB")),
        serialNumber(UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB")),
        firmwareVersion(UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")),
        hardwareVersion(UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB")),
        softwareVersion(UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB")),
        manufacture(UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB")),
        regulatoryCertificationDataList(UUID.fromString("00002A2A-0000-1000-8000-00805F9B34FB")),
        /**
         * Unlike the others, this one lies outside the consecutive 2A23 to 2A2A run.
         */
        PnPId(UUID.fromString("00002A50-0000-1000-8000-00805F9B34FB"));

        /**
         * Set only by the constructor, so each constant keeps its UUID.
         */
        private UUID value;

        Characteristics(UUID value) {
            this.value = value;
        }

        public UUID getUUID() {
            return value;
        }
    }

    /**
     * The service UUID, in the same base UUID form.
     */
    UUID uuid = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
}
