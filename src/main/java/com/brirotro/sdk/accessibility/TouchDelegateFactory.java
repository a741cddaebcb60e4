/*
 * Wraps the Android TouchDelegateInfo constructor in a static method, passing the given raw Map of
 * targets straight through to it.
 */
package com.brirotro.sdk.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

/**
 * Creates {@link AccessibilityNodeInfo.TouchDelegateInfo} instances.
 */
public final class TouchDelegateFactory {

    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(
            Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }
}
