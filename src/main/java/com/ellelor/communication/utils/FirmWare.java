package com.ellelor.communication.utils;

/**
 * A firmware image for a device upgrade, handed from the upgrade manager to a device's control.
 */
public class FirmWare {
}
