/*
 * Callback that receives the result of a parameter write: an integer error or a flag.
 */
package com.brirotro.sdk.callback;

public interface ParameterWriteCallback {

    void onError(int error);

    void onFlag(boolean flag);
}
