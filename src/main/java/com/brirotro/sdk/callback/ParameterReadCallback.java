/*
 * Callback that receives the result of a parameter read: either an integer error or the parameter.
 */
package com.brirotro.sdk.callback;

import ch.sysatec.quasanix.vsm.parameters.Parameter;

import org.jetbrains.annotations.NotNull;

public interface ParameterReadCallback {
    void onError(int error);

    void onParameter(@NotNull Parameter parameter);
}
