/*
 * Declares a final class that has no fields, constructors or methods.
 */
package com.brirotro.sdk.lifecycle;

public final class EmptyHolder {
}
