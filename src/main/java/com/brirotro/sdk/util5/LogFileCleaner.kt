/*
 * Housekeeping for a log folder. deleteOldFiles removes regular files created more than a given
 * number of days ago. zipOldLogs groups .log files from days other than the current one into one
 * zip per app, device and date, then deletes the originals. Both walk the folder through the
 * FilesKt helpers, and the day number embedded in each log name is compared with
 * TimeUtils2.getDaysSinceEpoch().
 */
package com.brirotro.sdk.util5

import com.brirotro.sdk.util5.FilesKt.forEachFile
import com.brirotro.sdk.util5.FilesKt.forEachFileAttributes
import com.brirotro.sdk.util5.FilesKt.zipFiles
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Instant
import java.time.temporal.ChronoUnit

class LogFileCleaner {
    companion object {
        @Throws(IOException::class)
        fun deleteOldFiles(folder: String, cutoffAgeDay: Int) {
            val path = Paths.get(folder)
            forEachFileAttributes(path) { fp, attrs ->
                if (attrs.isRegularFile) {
                    val now = Instant.now()
                    // until() with DAYS counts whole elapsed days: with a cutoff of 7, a file 7.9
                    // days old stays and one 8 days old is deleted.
                    val daysDiff = attrs.creationTime().toInstant().until(now, ChronoUnit.DAYS)
                    if (daysDiff > cutoffAgeDay) {
                        Files.delete(fp)
                    }
                }
            }
        }

        @Throws(IOException::class)
        fun zipOldLogs(folder: String) {
            val today = TimeUtils2.getDaysSinceEpoch()
            val filenameToPathsMap: MutableMap<String, MutableList<String>> = LinkedHashMap()
            forEachFile(Paths.get(folder)) { file ->
                val filename = file.name
                if (file.isFile) {
                    if (!filename.endsWith(".zip") && filename.contains(".log")) {
                        // Names are read as app_device_date_days.log. "gw_42_x_19700.log" becomes
                        // "gw_42_x_19700_", which splits into [gw, 42, x, 19700, ""]. A name with
                        // fewer underscores throws inside the walk.
                        val parts = filename.replace(".log", "_").split("_")
                        val days = parts[3].toInt()
                        val appName = parts[0]
                        val deviceId = parts[1]
                        val date = parts[2]
                        val zipName = "${appName}_${deviceId}_$date.zip"
                        // Only files whose day differs from today are collected, so today's logs
                        // stay in place.
                        if (days != today) {
                            val paths = filenameToPathsMap.getOrElse(zipName) { mutableListOf() }
                            paths += file.absolutePath
                            filenameToPathsMap[zipName] = paths
                        }
                    }
                }
            }
            // Sources are deleted only after zipFiles returns for their group. A failure in one
            // group is ignored, and the loop moves on to the next.
            filenameToPathsMap.forEach { (fileName, files) ->
                try {
                    val zip = File(folder, fileName)
                    zipFiles(zip, files)
                    files.forEach { Files.delete(File(it).toPath()) }
                } catch (e: Exception) {
                }
            }
        }
    }
}
