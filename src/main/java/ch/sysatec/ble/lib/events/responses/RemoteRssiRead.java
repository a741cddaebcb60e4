/*
 * Carries a remote RSSI reading, boxed to Integer, as a REMOTE_RSSI_READ response.
 */
package ch.sysatec.ble.lib.events.responses;

public final class RemoteRssiRead extends BleGattResponse<Integer> {
    public RemoteRssiRead(final int rssi) {
        super(ResponseType.REMOTE_RSSI_READ, rssi);
    }

    public int remoteRssi() {
        return mExtra;
    }
}
