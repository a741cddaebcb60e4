/*
 * Turns a parsed PemObject into some other object and signals failure with an IOException.
 */
package com.brirotro.sdk.pem;

import java.io.IOException;

public interface PemObjectParser {
    Object parseObject(PemObject obj) throws IOException;
}
