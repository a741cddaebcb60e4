/*
 * Static entry points that forward to the RebootCheckerImpl singleton. Both public variants pass
 * false for skipNoResponseCheck and differ only in the callback.
 */
package com.brirotro.sdk.reboot;

/** 对外入口：检测设备是否重启 */
public class RebootCheck {

    /** 检测设备是否重启（无回调） */
    public static boolean checkReboot() {
        return checkRebootInternal(false, null);
    }

    /** 检测设备是否重启，结果通过回调返回 */
    public static boolean checkRebootWith(StatusCallback statusCallback) {
        return checkRebootInternal(false, statusCallback);
    }

    /** 内部统一入口 */
    public static boolean checkRebootInternal(boolean skipNoResponseCheck, StatusCallback statusCallback) {
        return RebootCheckerImpl.getInstance().checkReboot(skipNoResponseCheck, statusCallback);
    }
}
