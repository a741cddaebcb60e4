/*
 * Appends timestamped lines to a log file, creating its directory when it is absent. writeLog
 * targets the reboot log in the firmware directory. Each call opens, writes, flushes and closes
 * the file.
 */
package com.brirotro.sdk.reboot;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 通用日志写入工具：支持按传入目录与文件名写入 */
public class RebootLogWriter {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** 写入到默认日志文件（设备重启日志） */
    public static String writeLog(String log) {
        return appendLog(log, RebootConfig.FIRMWARE_DIR, RebootConfig.LOG_FILE_NAME);
    }

    /**
     * 通用追加日志：
     * - 按传入目录与文件名写入
     * - 自动补时间戳与换行
     * - 成功返回绝对路径，写入失败返回 null
     */
    public static String appendLog(String log, String dirPath, String fileName) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // If creation fails, opening the writer throws IOException and the method returns
            // null.
            dir.mkdirs();
        }

        File logFile = new File(dir, fileName);
        BufferedWriter writer = null;
        try {
            // True opens in append mode, so earlier entries are kept.
            writer = new BufferedWriter(new FileWriter(logFile, true));
            String timestamp;
            // SimpleDateFormat has mutable state, so the shared instance is locked while
            // formatting.
            synchronized (DATE_FORMAT) {
                timestamp = DATE_FORMAT.format(new Date());
            }
            // The bracketed timestamp is followed directly by the message, with no space.
            writer.write("[" + timestamp + "]" + log);
            writer.newLine();
            writer.flush();
            return logFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
