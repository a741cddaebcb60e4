/*
 * Holds one broadcast-name filter: a text value and the MatchWay that says how it is compared.
 * Both fields are public, while the accessors synchronize on the instance.
 */
package com.brirotro.sdk.bluetooth3;

public class DeviceFilterInfo {

    public String broadcastName;
    public MatchWay matchWay;

    public synchronized String getBroadcastName() {
        return broadcastName;
    }

    public synchronized void setMatchWay(MatchWay matchWay) {
        this.matchWay = matchWay;
    }

    public synchronized void setBroadcastName(String broadcastName) {
        this.broadcastName = broadcastName;
    }

    @Override
    public String toString() {
        return "DeviceFiterInfo [broadcastName=" + broadcastName + ", matchWay=" + matchWay + "]";
    }

    public synchronized MatchWay getMatchWay() {
        return matchWay;
    }

    /**
     * Gives a shorter form than toString, showing broadcastName under the label value.
     */
    public String toFilterString() {
        return "[matchWay=" + matchWay + ",value=" + broadcastName + "]";
    }

}
