/*
 * Supplies a PemObject to PemWriter.writeObject, which calls generate once per write.
 */
package com.brirotro.sdk.pem;

public interface PemObjectGenerator
{
	public PemObject generate() throws PemException;
}
