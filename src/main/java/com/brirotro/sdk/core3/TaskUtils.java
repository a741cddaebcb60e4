/*
 * Final class with no members, so it has no state or callable behaviour.
 */
package com.brirotro.sdk.core3;

public final class TaskUtils {
}
