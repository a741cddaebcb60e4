package com.brirotro.sdk.marker;

/**
 * Empty marker class.
 */
public final class EmptyMarkerB
{
}
