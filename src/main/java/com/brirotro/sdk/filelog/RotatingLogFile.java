package com.brirotro.sdk.filelog;

import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.util5.TimeUtils2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.jetbrains.annotations.NotNull;

/**
 * Adds size rollover. A file over 20,000,000 bytes is renamed with an hour-number suffix, and
 * writing restarts in a new file under the same name.
 */
public final class RotatingLogFile extends GatewayLogFile {
    public int rotationIndex;

    @Override
    @NotNull
    public LogFile rotate() throws IOException {
        return new RotatingLogFile(this.getSerial(), this.getFolder());
    }

    @Override
    public void writeLine(@NotNull String line) {
        Intrinsics.checkNotNullParameter(line, "line");
        // rotationIndex changes only when a file is archived. Once the hour moves on, every write
        // rechecks the size until an archive happens.
        if (this.rotationIndex != TimeUtils2.Companion.getHoursSinceEpoch()) {
            Path currentPath = this.getPath();

            try {
                BasicFileAttributes attributes = Files.readAttributes(currentPath, BasicFileAttributes.class);
                // 20,000,000 bytes is about 19 MiB.
                long maxSize = 20000000L;
                if (attributes.size() > maxSize) {
                    this.archiveCurrentFile();
                }
            } catch (@NotNull Exception e) {
            }
        }

        super.writeLine(line);
    }

    public RotatingLogFile(@NotNull String serial, @NotNull String folder) throws IOException {
        super(serial, folder);
        Intrinsics.checkNotNullParameter(serial, "serial");
        Intrinsics.checkNotNullParameter(folder, "folder");
        // The size is checked straight away because the superclass may have reopened an existing,
        // already large file in append mode.
        this.rotationIndex = TimeUtils2.Companion.getHoursSinceEpoch();
        Path currentPath = this.getPath();

        try {
            BasicFileAttributes attributes = Files.readAttributes(currentPath, BasicFileAttributes.class);
            long maxSize = 20000000L;
            if (attributes.size() > maxSize) {
                this.archiveCurrentFile();
            }
        } catch (@NotNull Exception e) {
        }

    }

    // Moves the current file aside with the rotation index as suffix and starts a new one at the same path
    public final void archiveCurrentFile() {
        try {
            // Closing flushes the buffered lines into the file before it is renamed.
            this.close();
        } catch (@NotNull Exception e) {
        }

        boolean renamed = false;
        try {
            // The archive name is "<fileName>.<hour number>". renameTo signals failure by
            // returning false, and that result decides how the file is reopened below.
            renamed = this.getFile().renameTo(new File(this.getFolder(), this.getFileName() + "." + this.rotationIndex));
        } catch (@NotNull Exception e) {
        }

        try {
            // After a successful rename the same File object names a path that no longer exists, so
            // the writer creates an empty file there; otherwise the existing file is appended to.
            this.setWriter(new PrintWriter(new BufferedWriter(new FileWriter(this.getFile(), !renamed)), false));
            PrintWriter writer = this.getWriter();
            TimeUtils2.Companion timeUtils = TimeUtils2.Companion;
            writer.println("\n###### DIGISTAT GATEWAY INIT(" + timeUtils.getNowString() + "): " + this.getSerial() + "  ######");
            // Moves the hour mark to now, so the next size check waits for the next hour.
            this.rotationIndex = timeUtils.getHoursSinceEpoch();
        } catch (@NotNull Exception e) {
        }

    }
}
