package ch.sysatec.ble.lib.events.commands;

/**
 * Result of starting a {@link BleCommand}: Valid once the operation is in flight.
 */
public enum CommandStatus {
    Valid,
    NoGatt,
    InvalidCommand,
    MissingDescriptor,
    StartFailed
}
