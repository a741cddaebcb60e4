package com.brirotro.sdk.crypto;

import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.InvalidCipherTextException;

/**
 * A message cipher: set up once for encryption or decryption with its key parameters, then applied
 * to whole messages.
 */
public interface BlockCipher {

    void init(boolean forEncryption, CipherParameters params);

    byte[] encrypt(byte[] input);

    byte[] decrypt(byte[] input) throws InvalidCipherTextException;
}
