package com.brirotro.sdk.reboot;

/**
 * Plain stand-in for the SDK's check of whether the watch restarted, which reads the watch's reboot
 * log: a part of the watch's own protocol that appears nowhere in the code. No reboot packet ever
 * arrives (see RebootManager), so no restart is seen: the check reports its start, then fails once
 * the watch has given no answer for NoResponseChecker's ten seconds, or at once when that wait is
 * skipped.
 */
public class RebootCheckerImpl {

    private static final RebootCheckerImpl INSTANCE = new RebootCheckerImpl();

    private final NoResponseChecker noResponseChecker = new NoResponseChecker();

    public static RebootCheckerImpl getInstance() {
        return INSTANCE;
    }

    /** Whether the watch restarted: never seen here. */
    public boolean checkReboot(boolean skipNoResponseCheck, final StatusCallback statusCallback) {
        if (statusCallback == null) {
            return false;
        }
        statusCallback.onStart();
        if (skipNoResponseCheck) {
            statusCallback.onFailed();
        } else {
            noResponseChecker.start(statusCallback::onFailed);
        }
        return false;
    }
}
