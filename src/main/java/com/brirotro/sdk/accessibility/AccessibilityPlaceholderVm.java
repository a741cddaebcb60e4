/*
 * Declares an empty final class with no fields or methods.
 */
package com.brirotro.sdk.accessibility;

public final class AccessibilityPlaceholderVm {
}
