/*
 * Builds a single LogEvent from a device and event details, stamps it with the current time in
 * milliseconds and hands it to DatabaseManager as a one-element array. Each post method runs
 * fillDeviceInfo first, so fields it sets afterward, such as an explicit lead status, replace what
 * was copied from the device. EventType holds the string values used for the eventType field.
 */
package com.brirotro.sdk.logging2;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.room.LogEvent;

/**
 * Helper class that provides static method to quickly creating {@link LogEvent} and posting to {@link DatabaseManager}
 */
public class LogEventHelper {

    /**
     * String values for LogEvent.eventType; callers pass one to the post methods, and
     * postCommandEvent always uses CMD.
     */
    public static class EventType {

        /**
         * Connection of device
         */
        public static final String CONNECTION = "connection";

        /**
         * Disconnection of device
         */
        public static final String DISCONNECTION = "disconnection";

        /**
         * Command event
         */
        public static final String CMD = "cmd";

        /**
         * Lead status of device
         */
        public static final String LEAD_STATUS = "leadStatus";

        /**
         * Patch status
         */
        public static final String PATCH_STATUS = "patchStatus";

        /**
         * Patch data binds to subject
         */
        public static final String BIND_SUBJECT = "bindSubject";

        /**
         * Subject event
         */
        public static final String SUBJECT_EVENT = "subjectEvent";

        /**
         * Subject registration
         */
        public static final String REGISTER_SUBJECT = "registerSubject";
    }

    /**
     * A null device leaves ID, name and lead status untouched, so the event keeps its defaults.
     * The lead status is read from the device's patchLeadStatus extra, and a missing value counts
     * as false.
     */
    public static void fillDeviceInfo(Device device, LogEvent event) {
        if (device != null) {
            event.deviceID = device.getId();
            event.deviceName = device.getName();

            // Checking for null before unboxing keeps a missing extra from throwing.
            Boolean leadStatus = device.getExtraInfo("patchLeadStatus");
            if (leadStatus != null && leadStatus) {
                event.leadStatus = true;
            } else {
                event.leadStatus = false;
            }
        }
    }

    public static void postEvent(Device device, String eventType) {
        LogEvent logEvent = new LogEvent();
        fillDeviceInfo(device, logEvent);
        // The timestamp is taken here, when the event is built, just before it is posted.
        logEvent.timestamp = System.currentTimeMillis();
        logEvent.eventType = eventType;
        DatabaseManager.postLogDBEvent(new LogEvent[]{logEvent});
    }

    /**
     * Same as postEvent, but the caller's extras string is also stored on the event.
     */
    public static void postEventWithExtras(Device device, String eventType, String extras) {
        LogEvent logEvent = new LogEvent();
        fillDeviceInfo(device, logEvent);
        logEvent.timestamp = System.currentTimeMillis();
        logEvent.eventType = eventType;
        logEvent.extras = extras;
        DatabaseManager.postLogDBEvent(new LogEvent[]{logEvent});
    }

    public static void postEventWithLeadStatus(Device device, String eventType, boolean leadStatus) {
        LogEvent logEvent = new LogEvent();
        fillDeviceInfo(device, logEvent);
        logEvent.timestamp = System.currentTimeMillis();
        logEvent.eventType = eventType;
        // Because this runs after fillDeviceInfo, the caller's value replaces the lead status read
        // from the device.
        logEvent.leadStatus = leadStatus;
        DatabaseManager.postLogDBEvent(new LogEvent[]{logEvent});
    }

    /**
     * Same as postEventWithCommand, with the event type fixed to CMD.
     */
    public static void postCommandEvent(Device device, String commandType, String cmdError, String cmdMsg) {
        LogEvent logEvent = new LogEvent();
        fillDeviceInfo(device, logEvent);
        logEvent.timestamp = System.currentTimeMillis();
        logEvent.eventType = EventType.CMD;
        logEvent.commandType = commandType;
        logEvent.cmdError = cmdError;
        logEvent.cmdMsg = cmdMsg;
        DatabaseManager.postLogDBEvent(new LogEvent[]{logEvent});
    }

    /**
     * Lets the caller choose the event type while filling the same command type, error and message
     * fields.
     */
    public static void postEventWithCommand(Device device, String eventType, String commandType, String cmdError, String cmdMsg) {
        LogEvent logEvent = new LogEvent();
        fillDeviceInfo(device, logEvent);
        logEvent.timestamp = System.currentTimeMillis();
        logEvent.eventType = eventType;
        logEvent.commandType = commandType;
        logEvent.cmdError = cmdError;
        logEvent.cmdMsg = cmdMsg;
        DatabaseManager.postLogDBEvent(new LogEvent[]{logEvent});
    }
}
