/*
 * Takes bytes one at a time or as arrays and yields a result of type T.
 */
package com.brirotro.sdk.reader;

import org.jetbrains.annotations.NotNull;

public interface DataReader<T> {
    void onByte(byte b);

    void onBytes(@NotNull byte[] bytes);

    T getResult();
}
