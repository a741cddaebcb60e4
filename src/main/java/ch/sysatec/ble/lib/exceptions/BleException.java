package ch.sysatec.ble.lib.exceptions;

/**
 * Basic BLE exception
 */
public class BleException extends RuntimeException {
    /**
     * Default constructor
     */
    public BleException() {
    }

    /**
     * Constructor specifying cause
     *
     * @param cause Exception cause
     */
    public BleException(final Throwable cause) {
        super(cause);
    }
}
