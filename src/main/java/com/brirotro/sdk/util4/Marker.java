/*
 * Declares an empty final class with no fields or methods.
 */
package com.brirotro.sdk.util4;

public final class Marker {
}
