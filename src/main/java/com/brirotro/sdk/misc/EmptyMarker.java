/*
 * Declares a final class with no members or behaviour.
 */
package com.brirotro.sdk.misc;

public final class EmptyMarker {}
