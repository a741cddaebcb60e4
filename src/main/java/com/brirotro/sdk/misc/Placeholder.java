/*
 * Declares an empty final class with no fields or methods.
 */
package com.brirotro.sdk.misc;

public final class Placeholder {
}
