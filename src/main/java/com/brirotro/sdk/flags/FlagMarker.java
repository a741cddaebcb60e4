/*
 * Empty final class with no fields, methods, state or behavior.
 */
package com.brirotro.sdk.flags;

public final class FlagMarker {
}
