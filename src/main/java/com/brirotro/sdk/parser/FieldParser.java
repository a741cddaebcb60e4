package com.brirotro.sdk.parser;

/**
 * Decodes the raw bytes that a frame protocol collected under one field key.
 */
public interface FieldParser<T> {
    T parse(byte[] data);
}
