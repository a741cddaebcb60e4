/*
 * Manages one day's log file for a device serial. The constructor records the current day number,
 * starts a background cleanup of the folder, builds a dated file name, creates the file if it is
 * missing, opens an appending writer and writes a session header. needsRotation becomes true once
 * the day number changes. rotate builds a new instance for the same serial and folder, which opens
 * the file for the new day. Errors from writing, flushing and closing are swallowed.
 */
package com.brirotro.sdk.filelog;

import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.util5.LogFileCleaner;
import com.brirotro.sdk.util5.TimeUtils2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.jetbrains.annotations.NotNull;

public class GatewayLogFile implements LogFile {
    /**
     * Day number taken at construction. isStale and isCurrent compare it with the current day
     * number.
     */
    public final int dayNumber;
    @NotNull
    public PrintWriter writer;
    @NotNull
    public File file;
    @NotNull
    public final String folder;
    @NotNull
    public Path path;
    @NotNull
    public final String serial;
    @NotNull
    public final String fileName;

    @Override
    public void close() {
        try {
            this.writer.close();
        } catch (@NotNull Exception e) {
        }

    }

    @Override
    public void flush() {
        try {
            this.writer.flush();
        } catch (@NotNull Exception e) {
        }

    }

    @Override
    @NotNull
    public LogFile rotate() throws IOException {
        // The old instance is not closed here. Closing it is left to the caller, as
        // FileLogger.writeRaw does before it calls rotate.
        return new GatewayLogFile(this.serial, this.folder);
    }

    @Override
    public boolean needsRotation() {
        return this.isStale();
    }

    @Override
    public void writeLine(@NotNull String line) {
        Intrinsics.checkNotNullParameter(line, "line");

        try {
            // PrintWriter.println reports I/O errors through checkError and does not throw them,
            // so failed writes pass silently.
            this.writer.println(line);
        } catch (@NotNull Exception e) {
        }

    }

    public GatewayLogFile(@NotNull String serial, @NotNull String folder) throws IOException {
        Intrinsics.checkNotNullParameter(serial, "serial");
        Intrinsics.checkNotNullParameter(folder, "folder");
        this.serial = serial;
        this.folder = folder;
        TimeUtils2.Companion timeUtils = TimeUtils2.Companion;
        this.dayNumber = timeUtils.getDaysSinceEpoch();
        // Tidy up old logs in the folder on a background thread
        (new Thread(() -> cleanUpLogs(this))).start();
        LocalDateTime time = LocalDateTime.ofInstant(Instant.now(), ZoneOffset.UTC);
        // Month and day are not zero-padded. For serial "A1", month 3 and day 5 give
        // "gateway_A1_<year>-3-5_<dayNumber>.log".
        this.fileName = "gateway_" + this.serial + "_" + time.getYear() + "-" + time.getMonthValue() + "-" + time.getDayOfMonth() + "_" + this.dayNumber + ".log";
        this.file = new File(this.folder, this.fileName);
        // Does nothing if the file already exists, so a restart on the same day reuses that file.
        this.file.createNewFile();
        Path filePath = this.file.toPath();
        Intrinsics.checkNotNullExpressionValue(filePath, "toPath(...)");
        this.path = filePath;
        // Opened in append mode, so earlier content of the same day's file is kept.
        this.writer = new PrintWriter(new BufferedWriter(new FileWriter(this.file, true)), false);
        // The leading newline puts a blank line before each session header in the file.
        this.writer.println("\n###### DIGISTAT GATEWAY INIT(" + timeUtils.getNowString() + "): " + this.serial + "  ######");
    }

    @NotNull
    public final PrintWriter getWriter() {
        return this.writer;
    }

    public final void setWriter(@NotNull PrintWriter writer) {
        Intrinsics.checkNotNullParameter(writer, "<set-?>");
        this.writer = writer;
    }

    @NotNull
    public final File getFile() {
        return this.file;
    }

    public final void setFile(@NotNull File file) {
        Intrinsics.checkNotNullParameter(file, "<set-?>");
        this.file = file;
    }

    @NotNull
    public final String getFolder() {
        return this.folder;
    }

    @NotNull
    public final Path getPath() {
        return this.path;
    }

    public final void setPath(@NotNull Path path) {
        Intrinsics.checkNotNullParameter(path, "<set-?>");
        this.path = path;
    }

    @NotNull
    public final String getSerial() {
        return this.serial;
    }

    @NotNull
    public final String getFileName() {
        return this.fileName;
    }

    public final boolean isStale() {
        // isStale and isCurrent always return opposite values for the same day number.
        return this.dayNumber != TimeUtils2.Companion.getDaysSinceEpoch();
    }

    public final boolean isCurrent() {
        return this.dayNumber == TimeUtils2.Companion.getDaysSinceEpoch();
    }

    /**
     * Zips old logs, then deletes old files with an age argument of 30. Any Throwable is caught so
     * the background thread does not end with an uncaught exception.
     */
    public static final void cleanUpLogs(GatewayLogFile logFile) {
        try {
            String folder = logFile.folder;
            LogFileCleaner.Companion cleaner = LogFileCleaner.Companion;
            cleaner.zipOldLogs(folder);
            cleaner.deleteOldFiles(logFile.folder, 30);
        } catch (Throwable e) {
        }

    }
}
