package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * WiFi Access Point
 */
public class WifiAccessPoint extends BaseStationLocation {

    /**
     * Used as the id when null is passed, so getId is not null for access points built with these
     * constructors.
     */
    static final String NULL_LOCATION_VALUE = "00:00:00:00:00:00";

    private static final String EXTRA_RSSI =
            "com.ralvenex.myco.location.extra.RSSI";

    private static final int INVALID_RSSI = -127;
    private static final int INVALID_TIME = -1;
    private static final int INVALID_SEQUENCE_NUMBER = 0;

    private int mRssi = INVALID_RSSI;

    /**
     * An empty access point: id NULL_LOCATION_VALUE, last seen -1, sequence number 0, RSSI -127.
     */
    public WifiAccessPoint() {
        this(NULL_LOCATION_VALUE, INVALID_TIME, INVALID_SEQUENCE_NUMBER);
    }

    /**
     * Constructs an WifiAccessPoint object with given values
     * @param id the WifiAccessPoint bssid
     * @param lastSeen the last time WifiAccessPoint location seen
     * @param sequenceNumber the sequence number of WifiAccessPoint
     */
    public WifiAccessPoint(String id, long lastSeen, int sequenceNumber) {
        // A null id is replaced here; the bundle constructor takes the id as stored.
        super(id != null? id: NULL_LOCATION_VALUE, lastSeen, sequenceNumber);
    }

    public WifiAccessPoint(@NonNull Bundle bundle) {
        super(bundle);
        mRssi = bundle.getInt(EXTRA_RSSI);
    }

    public int getRssi(){
        return mRssi;

    }

    public int getType(){
        return LocationType.WIFI_ACCESS_POINT;

    }
    /**
     * Set the RSSI value
     * @param rssi the RSSI value
     * @return this WifiAccessPoint, for daisy-chaining
     */
    public WifiAccessPoint setRssi(int rssi){
        mRssi = rssi;
        return this;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putInt(EXTRA_RSSI,mRssi);
        return bundle;
    }

    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WifiAccessPoint BSSID=");
        sb.append(getId());
        sb.append(" RSSI=");
        sb.append(mRssi);
        sb.append(super.toString());
        return sb.toString();
    }

}
