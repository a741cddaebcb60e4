/*
 * Declares a final, empty class that cannot be subclassed.
 */
package com.brirotro.sdk.marker3;

public final class EmptyMarker {
}
