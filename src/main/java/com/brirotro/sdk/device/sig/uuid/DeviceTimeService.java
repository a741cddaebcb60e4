/*
 * Holds the Bluetooth SIG 16-bit identifiers, expanded onto the standard base UUID, for the Device
 * Time service and its Device Time characteristic.
 */
package com.brirotro.sdk.device.sig.uuid;

import java.util.UUID;

/**
 * Device Time Service.
 */
public interface DeviceTimeService {
    /**
     * Device Time
     */
    enum Characteristics {
        deviceTime(UUID.fromString("00002B90-0000-1000-8000-00805F9B34FB"));

        private UUID value;

        Characteristics(UUID value) {
            this.value = value;
        }

        public UUID getUUID() {
            return value;
        }
    }

    UUID uuid = UUID.fromString("00001847-0000-1000-8000-00805F9B34FB");
}
