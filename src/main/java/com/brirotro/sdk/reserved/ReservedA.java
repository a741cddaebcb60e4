/*
 * Declares an empty final class with no fields or methods.
 */
package com.brirotro.sdk.reserved;

public final class ReservedA {
}
