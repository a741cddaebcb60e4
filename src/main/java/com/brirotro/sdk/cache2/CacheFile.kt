package com.brirotro.sdk.cache2

import com.brirotro.sdk.internal.closeQuietly
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.Source
import okio.Timeout
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Shares one upstream Source among several readers by recording its bytes to a file. Only the
 * thread in writerThread reads upstream; other readers wait, or serve bytes below upstreamPosition
 * from cacheBuffer or the file.
 */
class CacheFile private constructor(
    fileOpt: RandomAccessFile?,
    upstreamOpt: Source?,
    upstreamPosition: Long,
    metadata: ByteString,
    maxSize: Long
) {

    val metadata: ByteString
    val maxSize: Long
    var writerThread: Thread? = null
    var readerCount = 0
    var file: RandomAccessFile? = fileOpt
    var upstream: Source? = upstreamOpt
    var upstreamPosition = 0L
    val buffer = Buffer()
    var complete = false

    /**
     * A sliding window of the most recent bytes read from upstream, at most [maxSize] bytes long.
     */
    val cacheBuffer: Buffer

    /**
     * Becomes true once the last CacheSource closes, after which newSource returns null.
     */
    val isClosed: Boolean get() = file == null

    init {
        this.upstreamPosition = upstreamPosition
        this.metadata = metadata
        this.maxSize = maxSize
        this.complete = upstreamOpt == null
        this.cacheBuffer = Buffer()
    }

    fun commit(upstreamSize: Long) {
        writeMetadata(upstreamSize)
        // The data and metadata are forced to disk before the header says CACHE_HEADER. If the
        // process dies earlier, the file keeps DIRTY_HEADER and open() rejects it.
        file!!.channel.force(false)
        writeHeader(
            CACHE_HEADER, upstreamSize,
            metadata.size.toLong()
        )
        file!!.channel.force(false)

        synchronized(this@CacheFile) {
            complete = true
        }

        upstream?.closeQuietly()
        upstream = null
    }

    fun newSource(): Source? {
        synchronized(this@CacheFile) {
            if (file == null) return null
            readerCount++
        }

        return CacheSource()
    }

    private fun writeHeader(
        header: ByteString, upstreamSize: Long,
        metadataSize: Long
    ) {
        val headerBuffer = Buffer()
        headerBuffer.write(header)
        headerBuffer.writeLong(upstreamSize)
        headerBuffer.writeLong(metadataSize)
        // Each magic string is 16 bytes, so with two 8-byte longs it fills exactly HEADER_SIZE
        // (32).
        require(headerBuffer.size == HEADER_SIZE)

        FileChannelIo(file!!.channel).write(0, headerBuffer, HEADER_SIZE)
    }

    fun writeMetadata(upstreamSize: Long) {
        val metadataBuffer = Buffer()
        metadataBuffer.write(metadata)
        // Metadata is stored right after the upstream bytes, which is why open() seeks to
        // HEADER_SIZE + upstreamSize.
        FileChannelIo(file!!.channel).write(
            HEADER_SIZE + upstreamSize,
            metadataBuffer, metadata.size.toLong()
        )
    }

    inner class CacheSource : Source {

        private val timeout = Timeout()
        private var channel: FileChannelIo? = FileChannelIo(
            file!!.channel
        )
        private var position = 0L

        override fun read(sink: Buffer, byteCount: Long): Long {
            check(channel != null)

            var source = 1 // 1: upstream, 2: cache file.

            synchronized(this@CacheFile) {
                while (true) {
                    // Return the cache if it's been filled.
                    if (position == upstreamPosition) {
                        // The reader has caught up with a finished upstream, so this is end of
                        // stream.
                        if (complete) return -1L // No more data.
                        if (writerThread == null) {
                            writerThread = Thread.currentThread()
                            break // Break out so we can fill the cache.
                        }

                        // Another thread is filling the cache. Wait for progress.
                        timeout.waitUntilNotified(this@CacheFile)
                        continue
                    }

                    // Return an available position from the cache buffer.
                    val cacheBufferPosition: Long = upstreamPosition - cacheBuffer.size
                    // The bytes are still in the in-memory window. For example, with
                    // upstreamPosition 100 and 30 buffered bytes, the window starts at 70; a
                    // reader at 80 copies from offset 10, at most 20 bytes.
                    if (position >= cacheBufferPosition) {
                        val sourceByteCount = minOf(byteCount, upstreamPosition - position)
                        cacheBuffer.copyTo(sink, position - cacheBufferPosition, sourceByteCount)
                        position += sourceByteCount
                        return sourceByteCount
                    }

                    // The requested bytes are only left in the cache file.
                    source = 2
                    break
                }
            }

            if (source == 2) {
                // Read from the cache file.
                val sourceByteCount = minOf(byteCount, upstreamPosition - position)
                // This runs outside the lock. Bytes below upstreamPosition are already in the file
                // and are never rewritten.
                channel!!.read(position + HEADER_SIZE, sink, sourceByteCount)
                position += sourceByteCount
                return sourceByteCount
            }

            // Read from upstream.
            try {
                // This runs outside the lock so other readers can keep serving cached bytes. Only
                // writerThread touches upstream and buffer.
                val upstreamByteCount = upstream!!.read(buffer, maxSize)

                if (upstreamByteCount == -1L) {
                    // At end of upstream, upstreamPosition equals the total upstream size.
                    commit(upstreamPosition)
                    return -1L
                }

                // Write to the sink.
                val sourceByteCount = minOf(upstreamByteCount, byteCount)
                buffer.copyTo(sink, 0, sourceByteCount)
                position += sourceByteCount

                // Write a copy of the new bytes to the cache file.
                channel!!.write(
                    upstreamPosition + HEADER_SIZE, buffer.clone(),
                    upstreamByteCount
                )

                synchronized(this@CacheFile) {
                    // Keep only the last maxSize bytes in the cache buffer.
                    cacheBuffer.write(buffer, upstreamByteCount)
                    if (cacheBuffer.size > maxSize) {
                        cacheBuffer.skip(cacheBuffer.size - maxSize)
                    }
                    // This is advanced only after the file write, so readers never see a position
                    // whose bytes are not yet stored.
                    upstreamPosition += upstreamByteCount
                }

                return sourceByteCount
            } finally {
                // Stop the download and notify the readers.
                synchronized(this@CacheFile) {
                    // This runs even when upstream throws, so a waiting reader can become the
                    // writer and retry.
                    writerThread = null
                    (this@CacheFile as java.lang.Object).notifyAll()
                }
            }
        }

        override fun timeout(): Timeout {
            return timeout
        }

        /**
         * A second close is a no-op. The last reader to close also closes the shared file.
         */
        override fun close() {
            if (channel == null) return

            channel = null
            var fileToClose: RandomAccessFile? = null
            synchronized(this@CacheFile) {
                readerCount--
                if (readerCount == 0) {
                    fileToClose = file
                    file = null
                }
            }

            fileToClose?.closeQuietly()
        }
    }

    companion object Factory{
        const val  VERSION_1 = 1
        const val VERSION_2 = 2

        /** The header of a complete cache file.  */
        @JvmField
        val CACHE_HEADER = "OkHttp cache v${VERSION_1}\n".encodeUtf8()

        /** The header of a cache file that is still being written. */
        @JvmField
        val DIRTY_HEADER = "OkHttp DIRTY :(\n".encodeUtf8()

        /**
         * The size of the header: the magic value followed by the upstream size and the
         * metadata size.
         */
        const val HEADER_SIZE = 32L

        /**
         * Create a new CacheFile backed by [file]. Performs IO and may block.
         */
        @Throws(IOException::class)
        fun create(
            file: File,
            upstream: Source,
            metadata: ByteString,
            maxSize: Long
        ): CacheFile {
            val file = RandomAccessFile(file,"rw")
            val cacheFile = CacheFile(
                fileOpt = file,
                metadata = metadata,
                upstreamOpt = upstream,
                upstreamPosition = 0L,
                maxSize = maxSize
            )
            file.setLength(0L) // Prevent previous contents from influencing the header.
            // The sizes stay -1 and the header stays dirty until commit() rewrites them.
            cacheFile.writeHeader(
                header = DIRTY_HEADER,
                upstreamSize = -1L,
                metadataSize = -1L
            )
            return cacheFile
        }

        /**
         * Open a CacheFile that has already been created. Performs IO on [file] and may
         * block.
         */
        @Throws(IOException::class)
        fun open(file: File): CacheFile {
            val file = RandomAccessFile(file,"rw")

            try {
                val fileChannelIo =
                    FileChannelIo(file.channel)
                val source = Buffer()
                fileChannelIo.read(0, source, HEADER_SIZE)

                val magic = source.readByteString(CACHE_HEADER.size.toLong())
                // Only files whose header was committed are accepted; a DIRTY_HEADER file fails here.
                if (magic != CACHE_HEADER) throw IOException("unreadable cache file")

                val upstreamSize = source.readLong()
                val metadataSize = source.readLong()

                val metadata = Buffer()
                fileChannelIo.read(HEADER_SIZE + upstreamSize, metadata, metadataSize)

                return CacheFile(
                    fileOpt = file,
                    upstreamOpt = null, // Immediately complete because metadata is defined.
                    metadata = metadata.readByteString(),
                    upstreamPosition = upstreamSize,
                    maxSize = 0L // Doesn't matter.
                )
            } catch (e: Throwable) {
                file.closeQuietly()
                throw e
            }
        }
    }
}
