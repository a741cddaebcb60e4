/*
 * An empty final class; it declares no fields or methods.
 */
package com.brirotro.sdk.media2;

public final class MediaPlaceholderE {
}
