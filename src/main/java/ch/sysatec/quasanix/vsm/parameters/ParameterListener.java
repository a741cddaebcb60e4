/*
 * Callbacks ParameterController sends to its listeners for each parameter response: the value
 * read, a read failure by id, a write failure with its error code, or a confirmed write.
 */
package ch.sysatec.quasanix.vsm.parameters;

import androidx.annotation.BinderThread;
import androidx.annotation.NonNull;

public interface ParameterListener {
    @BinderThread
    void onParameterRead(@NonNull ParameterController d, @NonNull Parameter parameter);

    @BinderThread
    void onParameterReadError(@NonNull ParameterController d, int id);

    @BinderThread
    void onParameterWriteError(@NonNull ParameterController d, int id, int errorCode);

    @BinderThread
    void onParameterWritten(@NonNull ParameterController d, int id);
}
