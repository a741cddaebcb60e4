package com.brirotro.sdk.device.sig.uuid;

import java.util.UUID;

/**
 * Current Time Service.
 */
public interface CurrentTimeService {
    /**
     * Its characteristics; the 16-bit UUIDs expanded onto the Bluetooth base UUID.
     */
    enum Characteristics {
        currentTime(UUID.fromString("00002A2B-0000-1000-8000-00805F9B34FB"));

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
    UUID uuid = UUID.fromString("00001805-0000-1000-8000-00805F9B34FB");
}
