/*
 * Wraps the file operations behind okio Sink and Source so that callers depend on this interface
 * rather than on java.io directly. SYSTEM provides a shared disk-backed instance.
 */
package com.brirotro.sdk.io

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import okio.Sink
import okio.Source

interface FileSystem {

    @Throws(IOException::class)
    fun deleteContents(directory: File)

    fun exists(file: File): Boolean

    @Throws(FileNotFoundException::class)
    fun sink(file: File): Sink

    fun size(file: File): Long

    @Throws(FileNotFoundException::class)
    fun source(file: File): Source

    @Throws(FileNotFoundException::class)
    fun sinkCreatingParents(file: File): Sink

    @Throws(IOException::class)
    fun move(from: File, to: File)

    @Throws(IOException::class)
    fun delete(file: File)

    companion object {
        // @JvmField exposes SYSTEM to Java as a static field rather than through a getter.
        @JvmField
        val SYSTEM: FileSystem = SystemFileSystem()
    }
}
