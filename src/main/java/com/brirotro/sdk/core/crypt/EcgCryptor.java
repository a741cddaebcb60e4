/*
 * Gets key bytes from native code for a session id and a user id.
 */
package com.brirotro.sdk.core.crypt;

import com.brirotro.sdk.loader.NativeLoader;

public class EcgCryptor {

    static{
        NativeLoader.loadLibrary();
    }

    public static native byte[] getKeyBytes(String sessionId, String userId);
}
