package com.brirotro.sdk.cache2

import okio.Buffer
import java.nio.channels.FileChannel

/**
 * Moves bytes between a file, at a given position, and an okio Buffer, through the file's channel.
 */
class FileChannelIo(private val channel: FileChannel) {

    /** Moves byteCount bytes from the head of source into the file at pos. */
    fun write(pos: Long, source: Buffer, byteCount: Long) {
        require(byteCount in 0..source.size) { "byteCount $byteCount out of 0..${source.size}" }
        var position = pos
        var remaining = byteCount
        while (remaining > 0) {
            val moved = channel.transferFrom(source, position, remaining)
            position += moved
            remaining -= moved
        }
    }

    /** Appends byteCount bytes of the file, from pos on, to sink. */
    fun read(pos: Long, sink: Buffer, byteCount: Long) {
        require(byteCount >= 0) { "byteCount < 0: $byteCount" }
        var position = pos
        var remaining = byteCount
        while (remaining > 0) {
            val moved = channel.transferTo(position, remaining, sink)
            position += moved
            remaining -= moved
        }
    }
}
