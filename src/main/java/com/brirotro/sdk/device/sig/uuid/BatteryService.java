package com.brirotro.sdk.device.sig.uuid;

import java.util.UUID;

/**
 * Battery Service.
 */
public interface BatteryService {
    /**
     * Its characteristics; the 16-bit UUIDs expanded onto the Bluetooth base UUID.
     */
    enum Characteristics {
        batteryLevel(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"));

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
    UUID uuid = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
}
