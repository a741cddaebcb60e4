/*
 * Declares a final class with no members, so it holds no state and cannot be subclassed.
 */
package com.brirotro.sdk.marker2;

public final class EmptyHolder
{
}
