/*
 * Turns a Throwable's stack trace into text for log messages. stackTraceToString prints the trace
 * into an in-memory writer, and formatStackTrace wraps that text between "### stacktrace ###" and
 * "###" marker lines. The logger receiver is only null-checked and is otherwise unused.
 */
package com.brirotro.sdk.log;

import kotlin.jvm.internal.Intrinsics;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;

public final class StackTraceKt {
    @NotNull
    public static final String formatStackTrace(@NotNull Logger logger, @NotNull Throwable t) {
        Intrinsics.checkNotNullParameter(logger, "<this>");
        Intrinsics.checkNotNullParameter(t, "t");
        return "\n ### stacktrace ### \n " + stackTraceToString(logger, t) + " \n###\n";
    }

    @NotNull
    public static final String stackTraceToString(@NotNull Logger logger, @NotNull Throwable t) {
        StringWriter stringWriter = new StringWriter(256);
        PrintWriter printWriter = new PrintWriter(stringWriter, false);
        t.printStackTrace(printWriter);
        // The PrintWriter is created without auto-flush, so flushing is what pushes any buffered
        // output into the StringWriter before toString reads it.
        printWriter.flush();
        String string = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }
}
