/*
 * Reads a whole text asset or raw resource into a String, line by line, and returns null if a read
 * fails. Both methods share the same loop, which appends '\n' after every line, so input without a
 * final newline gains one. Opening the stream happens before the try, so a missing asset or
 * resource throws to the caller instead of returning null.
 */
package com.brirotro.sdk.util5

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class AssetReader {
    companion object {
        fun readAsset(fileName: String, context: Context): String? {
            val reader = BufferedReader(InputStreamReader(context.assets.open(fileName)))
            val sb = StringBuilder()
            try {
                var line: String? = reader.readLine()
                while (line != null) {
                    sb.append(line).append('\n')
                    line = reader.readLine()
                }
            } catch (e: IOException) {
                return null
            } finally {
                // Close errors are swallowed, so they never change the returned text.
                try { reader.close() } catch (e: IOException) { }
            }
            return sb.toString()
        }

        fun readRawResource(ctx: Context, resId: Int): String? {
            val inputStream = ctx.resources.openRawResource(resId)
            val reader = BufferedReader(InputStreamReader(inputStream))
            val sb = StringBuilder()
            try {
                var line: String? = reader.readLine()
                while (line != null) {
                    sb.append(line).append('\n')
                    line = reader.readLine()
                }
            } catch (e: IOException) {
                return null
            } finally {
                try { reader.close() } catch (e: IOException) { }
            }
            return sb.toString()
        }
    }
}
