/*
 * Empty final class with no members; it holds no code to run.
 */
package com.brirotro.sdk.compat;

public final class CompatStubD {
}
