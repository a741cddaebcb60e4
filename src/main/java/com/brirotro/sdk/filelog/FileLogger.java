/*
 * Writes log lines for one device serial into a log file. Each logging method builds one text
 * line: the time, an optional level word, the caller tag, a letter/tag prefix and the message.
 * Methods that take a throwable also append its message and formatted stack. Every line goes
 * through writeRaw, which holds a lock while it checks whether the current LogFile needs rotation,
 * swaps in its replacement if so, and writes. Info, warn and error lines are flushed at once.
 * Verbose lines are not flushed, and debug calls write nothing.
 */
package com.brirotro.sdk.filelog;

import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.log.LogLevel.Level;
import com.brirotro.sdk.log.Logger;
import com.brirotro.sdk.log.StackTraceKt;

import java.io.IOException;
import java.time.Instant;

import org.jetbrains.annotations.NotNull;

public final class FileLogger implements Logger {
    @NotNull
    public LogFile logFile;
    /**
     * Makes the rotation check, the file swap and the write one step, so two threads cannot both
     * rotate or write into a file being closed.
     */
    @NotNull
    public final Object lock;
    /**
     * Held only for getConfig and setConfig. No logging method in this class reads it, so messages
     * are written whatever level it holds.
     */
    @NotNull
    public Level minLevel;
    @NotNull
    public final String serial;

    @Override
    @NotNull
    public Level getConfig() {
        return this.minLevel;
    }

    @Override
    public void setConfig(@NotNull Level level) {
        // Kotlin-style null check that throws if a null level is passed.
        Intrinsics.checkNotNullParameter(level, "<set-?>");
        this.minLevel = level;
    }

    @Override
    public void logDebug(@NotNull String tag, @NotNull String msg) {
        // The arguments are checked for null, but nothing is written for debug messages.
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    @Override
    public void logVerbose(@NotNull String tag, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Instant instant = Instant.now();
        // LogTagsKt returns an empty tag, so two spaces follow the time. For example, tag "Net"
        // and message "up" give "<instant>  V/Net: up".
        String callerTag = LogTagsKt.getCallerTag();
        this.writeRaw(instant + " " + callerTag + " V/" + tag + ": " + msg);
    }

    @Override
    public void logWarn(@NotNull String tag, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Instant instant = Instant.now();
        String callerTag = LogTagsKt.getCallerTag();
        // Unlike verbose lines, this line has a level word. Tag "Net" and message "slow" give
        // "<instant> WARN  W/Net: slow".
        this.writeRaw(instant + " WARN " + callerTag + " W/" + tag + ": " + msg);

        // Flushes after the line so the entry reaches the file without waiting for the buffer.
        // The two logVerbose forms do not flush.
        try {
            this.logFile.flush();
        } catch (@NotNull Exception e) {
        }

    }

    @Override
    public void logInfo(@NotNull String tag, @NotNull Throwable ex, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(ex, "ex");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Instant instant = Instant.now();
        String callerTag = LogTagsKt.getCallerTag();
        String errorMessage = ex.getMessage();
        // A throwable with a null message still produces a readable "[err: unknown error]" part.
        if (errorMessage == null) {
            errorMessage = "unknown error";
        }

        String stackTrace = StackTraceKt.formatStackTrace(this, ex);
        // Tag "Ble", message "scan" and an exception whose message is "timeout" give "<instant>
        // INFO  I/Ble: scan [err: timeout] " followed by the formatted stack.
        this.writeRaw(instant + " INFO " + callerTag + " I/" + tag + ": " + msg + " [err: " + errorMessage + "] " + stackTrace);

        try {
            // Any exception from flushing is swallowed, so a logging call never throws to its
            // caller.
            this.logFile.flush();
        } catch (@NotNull Exception e) {
        }

    }

    @Override
    public void logVerbose(@NotNull String tag, @NotNull Throwable ex, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(ex, "ex");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Instant instant = Instant.now();
        String callerTag = LogTagsKt.getCallerTag();
        String errorMessage = ex.getMessage();
        if (errorMessage == null) {
            errorMessage = "unknown error";
        }

        String stackTrace = StackTraceKt.formatStackTrace(this, ex);
        // The verbose form with a throwable is not flushed. Its line reaches disk when a later
        // flush or close happens, or when the buffer fills.
        this.writeRaw(instant + " " + callerTag + " V/" + tag + ": " + msg + " [err: " + errorMessage + "] " + stackTrace);
    }

    @Override
    public void logError(@NotNull String tag, @NotNull Throwable ex, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(ex, "ex");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Instant instant = Instant.now();
        String callerTag = LogTagsKt.getCallerTag();
        String errorMessage = ex.getMessage();
        if (errorMessage == null) {
            errorMessage = "unknown error";
        }

        String stackTrace = StackTraceKt.formatStackTrace(this, ex);
        // The error line is built the same way as the info line, with "ERROR" and the "E/" prefix.
        this.writeRaw(instant + " ERROR " + callerTag + " E/" + tag + ": " + msg + " [err: " + errorMessage + "] " + stackTrace);

        try {
            this.logFile.flush();
        } catch (@NotNull Exception e) {
        }

    }

    @Override
    public void logWarn(@NotNull String tag, @NotNull Throwable ex, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(ex, "ex");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Instant instant = Instant.now();
        String callerTag = LogTagsKt.getCallerTag();
        String errorMessage = ex.getMessage();
        if (errorMessage == null) {
            errorMessage = "unknown error";
        }

        String stackTrace = StackTraceKt.formatStackTrace(this, ex);
        this.writeRaw(instant + " WARN " + callerTag + " W/" + tag + ": " + msg + " [err: " + errorMessage + "] " + stackTrace);

        try {
            this.logFile.flush();
        } catch (@NotNull Exception e) {
        }

    }

    @Override
    public void logInfo(@NotNull String tag, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Instant instant = Instant.now();
        String callerTag = LogTagsKt.getCallerTag();
        this.writeRaw(instant + " INFO " + callerTag + " I/" + tag + ": " + msg);

        try {
            this.logFile.flush();
        } catch (@NotNull Exception e) {
        }

    }

    @Override
    public void logError(@NotNull String tag, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Instant instant = Instant.now();
        String callerTag = LogTagsKt.getCallerTag();
        // Error lines without a throwable are flushed right away, like info and warn lines.
        this.writeRaw(instant + " ERROR " + callerTag + " E/" + tag + ": " + msg);

        try {
            this.logFile.flush();
        } catch (@NotNull Exception e) {
        }

    }

    @Override
    public void logDebug(@NotNull String tag, @NotNull Throwable ex, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(ex, "ex");
        // Like the other debug form, this only checks its arguments and writes nothing.
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    // Writes a line, switching to a fresh log file first when the current one needs rotation
    public final void writeRaw(String line) {
        synchronized(this.lock) {
            // Rotation is checked before each write, so the first line after the file goes stale
            // lands in the replacement file.
            if (!this.logFile.needsRotation()) {
                this.logFile.writeLine(line);
            } else {

                try {
                    // Close errors are ignored, so rotation still goes ahead.
                    this.logFile.close();
                } catch (@NotNull Exception e) {
                }

                try {
                    // rotate returns a newly opened file for the same serial and folder, and that
                    // file becomes the target of this and all later writes.
                    this.logFile = this.logFile.rotate();
                } catch (@NotNull Exception e) {
                }

                this.logFile.writeLine(line);
            }
        }
    }

    @Override
    public void close() {
        try {
            // Errors from closing are swallowed, so close never throws.
            this.logFile.close();
        } catch (@NotNull Exception e) {
        }

    }

    @NotNull
    public final String getSerial() {
        return this.serial;
    }

    public FileLogger(@NotNull String serial, @NotNull String folder, @NotNull Level minLevel) throws IOException {
        Intrinsics.checkNotNullParameter(serial, "serial");
        Intrinsics.checkNotNullParameter(folder, "folder");
        Intrinsics.checkNotNullParameter(minLevel, "minLevel");
        this.serial = serial;
        this.minLevel = minLevel;
        // A RotatingLogFile, so writes are also checked each hour against a size limit. The
        // constructor throws IOException if the file cannot be created or opened.
        this.logFile = new RotatingLogFile(serial, folder);
        this.lock = new Object();
    }
}
