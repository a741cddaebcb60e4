/*
 * A writable log file that can say when it should be replaced and can open its replacement through
 * rotate, which is how FileLogger.writeRaw uses it.
 */
package com.brirotro.sdk.filelog;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface LogFile {
    void writeLine(@NotNull String line);

    void flush();

    @NotNull
    LogFile rotate() throws IOException;

    void close();

    boolean needsRotation();
}
