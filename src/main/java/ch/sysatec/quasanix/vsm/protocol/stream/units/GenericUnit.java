/*
 * Base of every unit decoder; decodeValue returns the bytes consumed, or 0 if the body is too
 * short.
 */
package ch.sysatec.quasanix.vsm.protocol.stream.units;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public abstract class GenericUnit
{
	public abstract int decodeValue(@NonNull ByteBuffer buffer);
}
