/*
 * Carries one event from ReportCentre.postMessage to the handler thread, where run asks
 * checkAction about the stored action and sends the message through dispatch for true or
 * dispatchToDevice for false.
 */
package com.brirotro.sdk.log4;

public class ReportTask implements Runnable {
    public final EventType action;
    public final String mac;
    public final ActionEventInfo message;
    public final ReportCentre centre;

    public ReportTask(ReportCentre centre, EventType action, String mac, ActionEventInfo message) {
        this.centre = centre;
        this.action = action;
        this.mac = mac;
        this.message = message;
    }

    @Override
    public void run() {
        if (ReportCentre.checkAction(centre, action)) {
            ReportCentre.dispatch(centre, mac, message);
        } else {
            ReportCentre.dispatchToDevice(centre, mac, message);
        }
    }
}
