/*
 * Declares an empty final class with no fields or methods.
 */
package com.brirotro.sdk.session;

public final class SessionPlaceholderB {
}
