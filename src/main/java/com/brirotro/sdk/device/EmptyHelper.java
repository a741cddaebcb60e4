/*
 * Declares a final class with no fields or methods.
 */
package com.brirotro.sdk.device;

public final class EmptyHelper {
}
