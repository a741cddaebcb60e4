/*
 * Implements FileSystem with java.io.File and okio. Sink creation retries once after creating
 * missing parent directories, and each delete or rename reports failure as an IOException instead
 * of a boolean.
 */
package com.brirotro.sdk.io

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import okio.Sink
import okio.Source
import okio.appendingSink
import okio.sink
import okio.source

class SystemFileSystem : FileSystem {
    @Throws(IOException::class)
    override fun deleteContents(directory: File) {
        val files = directory.listFiles()
                ?: throw IOException("not a readable directory: $directory")
        // Subdirectories are emptied first because File.delete refuses a non-empty directory. The
        // first failure aborts the loop, and files already deleted stay deleted.
        for (file in files) {
            if (file.isDirectory) {
                deleteContents(file)
            }
            if (!file.delete()) {
                throw IOException("failed to delete $file")
            }
        }
    }

    override fun exists(file: File) = file.exists()

    // Opens the file for appending, creating missing parent directories.
    @Throws(FileNotFoundException::class)
    override fun sink(file: File): Sink {
        try {
            return file.appendingSink()
        } catch (e: FileNotFoundException) {
            // If the parent directories still cannot be made, the second appendingSink throws
            // FileNotFoundException to the caller.
            file.parentFile.mkdirs()
            return file.appendingSink()
        }
    }

    override fun size(file: File) = file.length()

    @Throws(FileNotFoundException::class)
    override fun source(file: File): Source {
        return file.source()
    }

    @Throws(FileNotFoundException::class)
    override fun sinkCreatingParents(file: File): Sink {
        try {
            // Unlike sink, this opens without append, so any existing content of the file is
            // replaced.
            return file.sink()
        } catch (e: FileNotFoundException) {
            file.parentFile.mkdirs()
            return file.sink()
        }
    }

    @Throws(IOException::class)
    override fun move(from: File, to: File) {
        // The target is removed first because renameTo's behavior with an existing destination
        // depends on the platform. A missing target is fine, since delete tolerates it.
        delete(to)
        if (!from.renameTo(to)) {
            throw IOException("failed to rename $from to $to")
        }
    }

    @Throws(IOException::class)
    override fun delete(file: File) {
        // The exception is thrown only when the delete fails and the file still exists, so
        // deleting an already-absent file succeeds silently.
        if (!file.delete() && file.exists()) {
            throw IOException("failed to delete $file")
        }
    }

}
