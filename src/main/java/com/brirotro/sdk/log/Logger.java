/*
 * Declares the logging contract: close, a getter and setter for the log level, and debug, verbose,
 * info, warn and error calls. Each call takes a tag and a message, with an overload that also
 * takes a Throwable. The nested LoggerSetup.install takes a logger but does nothing with it.
 */
package com.brirotro.sdk.log;

import org.jetbrains.annotations.NotNull;

public interface Logger {
    final class LoggerSetup {

        public static void install(@NotNull Logger logger) {
            // Intentionally empty.
        }
    }

    void close();

    void setConfig(@NotNull LogLevel.Level level);

    @NotNull
    LogLevel.Level getConfig();

    void logDebug(@NotNull String tag, @NotNull String msg);

    void logVerbose(@NotNull String tag, @NotNull String msg);

    void logWarn(@NotNull String tag, @NotNull String msg);

    void logError(@NotNull String tag, @NotNull String msg);

    void logInfo(@NotNull String tag, @NotNull Throwable t, @NotNull String msg);

    void logVerbose(@NotNull String tag, @NotNull Throwable t, @NotNull String msg);

    void logError(@NotNull String tag, @NotNull Throwable t, @NotNull String msg);

    void logWarn(@NotNull String tag, @NotNull Throwable t, @NotNull String msg);

    void logInfo(@NotNull String tag, @NotNull String msg);

    void logDebug(@NotNull String tag, @NotNull Throwable t, @NotNull String msg);
}
