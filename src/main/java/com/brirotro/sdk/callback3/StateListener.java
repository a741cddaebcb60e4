/*
 * Receives error messages, holds a DataParser.DataListener2, and can be cleared.
 */
package com.brirotro.sdk.callback3;

import com.brirotro.sdk.protocol2.DataParser;

public interface StateListener {
    void onError(String message);

    void setListener(DataParser.DataListener2 listener);

    void clear();
}
