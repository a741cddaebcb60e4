/*
 * Declares an empty final class with no fields or methods.
 */
package com.brirotro.sdk.media;

public final class SessionPlaceholderC {
}
