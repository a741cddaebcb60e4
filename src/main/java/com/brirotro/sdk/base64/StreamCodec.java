package com.brirotro.sdk.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A codec that writes its output to a stream; each method returns how many bytes it wrote.
 */
public interface StreamCodec {

    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(String data, OutputStream out) throws IOException;
}
