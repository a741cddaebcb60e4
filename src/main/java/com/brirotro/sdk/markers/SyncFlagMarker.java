/*
 * Empty final class; it holds no members, state or behavior.
 */
package com.brirotro.sdk.markers;

public final class SyncFlagMarker {
}
