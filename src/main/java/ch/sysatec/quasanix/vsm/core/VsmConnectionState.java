package ch.sysatec.quasanix.vsm.core;

/**
 * Connection state of the VSM device. The status code is a field of the constant itself, so the
 * last one set is seen by every holder of that constant.
 */
public enum VsmConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED_NOT_READY,
    CONNECTED_READY,
    ERROR_DISCOVERING_SERVICES,
    ERROR_TIMEOUT,
    ERROR_DEVICE_NOT_VALID;

    private int mStatusCode = 0;

    public VsmConnectionState setStatusCode(int s) {
        mStatusCode = s;
        return this;
    }

    public int statusCode() {
        return mStatusCode;
    }
}
