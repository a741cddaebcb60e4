package com.brirotro.sdk.scan;

/**
 * What a medical device's manufacturer data tells before connecting: its protocol version (hex),
 * flag byte and status (hex), as AdvParser.parseAdvData reads them.
 */
public class AdvertisementData {

    private String version;
    private byte flags;
    private String status;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
