/*
 * Writes a per-device debug log to text files on a dedicated HandlerThread. The constructor starts
 * the thread and resolves the log directory. It then either resumes the newest existing file for
 * the device or starts file number 1 with an environment header. postEvent and startRecord only
 * queue messages; LogMessageHandler turns them into appendLine calls on the worker. appendLine
 * rolls over to the next numbered file when the current one would pass 3 MB. After release, queued
 * posts are dropped because the handler and thread are null.
 */
package com.brirotro.sdk.log4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brirotro.sdk.gatt2.DeviceUtils;
import com.brirotro.sdk.codec.StorageDirUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * 记录设备日志到文件
 */
@SuppressLint({"SimpleDateFormat", "NewApi", "DefaultLocale"})
public class FileLogger {

    // SimpleDateFormat keeps internal state between calls, so formatNow locks on this shared
    // instance.
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public HandlerThread workerThread;
    public Handler workerHandler;
    public String deviceAddress;
    // Set by LogMessageHandler: Start_Service makes it false and Stop_Service makes it true. Its
    // value is passed to toLogString as isStop.
    public boolean running;
    public String logDirectory;
    // Holds the device MAC, the file number and the path. The number goes up on each rollover, and
    // buildFilePath derives the next path from it.
    public LogFileInfo logRecord;
    public Context context;
    // The target of every queued append. appendLine replaces it when it rolls over.
    public File currentFile;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    @SuppressLint("NewApi")
    public void release() {
        try {
            if (workerHandler != null) {
                // quitSafely lets messages that are already due run before the looper stops.
                // Setting both fields to null makes later posts return early.
                workerHandler.getLooper().quitSafely();
                workerHandler = null;
            }
            if (workerThread != null) {
                workerThread.quitSafely();
                workerThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void postEvent(final ActionEventInfo eventInfo) {
        // After release, or if the handler was never set up, the event is dropped silently.
        if (workerHandler == null || workerThread == null) {
            return;
        }
        Message msg = workerHandler.obtainMessage();
        // The command travels in arg1: 8 writes an event and 1 starts a record, as
        // LogMessageHandler expects.
        msg.arg1 = 8;
        msg.obj = eventInfo;
        workerHandler.sendMessage(msg);
    }

    public void startRecord(final String deviceName) {
        if (workerHandler == null || workerThread == null) {
            return;
        }
        Message msg = workerHandler.obtainMessage();
        msg.arg1 = 1;
        msg.obj = deviceName;
        workerHandler.sendMessage(msg);
    }

    public FileLogger(Context context, String deviceAddress, DebugProfiles debugConfig) {
        this.deviceAddress = deviceAddress;
        // Removes the colons and upper-cases the address, so aa:bb:cc:dd:ee:ff becomes
        // AABBCCDDEEFF. This key is used to find and name the device's files.
        String macFlat = deviceAddress.replace(":", "").toUpperCase();
        this.context = context;
        this.workerThread = new HandlerThread("DebugWorkerHandler");
        this.workerThread.start();
        this.workerHandler = new LogMessageHandler(this, this.workerThread.getLooper());
        this.logDirectory = StorageDirUtils.resolveStorageDir(debugConfig.getFilePath(), "examplevendor/log", context);
        // Null means no earlier log exists for this device in the directory.
        this.logRecord = LogFileInfo.findLatestLogInfo(new File(this.logDirectory), macFlat);
        if (this.logRecord == null) {
            this.logRecord = new LogFileInfo();
            this.logRecord.setDeviceMac(macFlat);
            this.logRecord.setNumber(1);
            this.logRecord.setVersion(debugConfig.getAppVersion());
            // buildFilePath uses the directory and the record's fields, so the MAC and number must
            // be set before this call.
            this.currentFile = new File(this.logRecord.buildFilePath(this.logDirectory));
            this.initLogFile(this.currentFile);
        } else {
            this.currentFile = new File(this.logRecord.getFilePath());
            // A resumed file gets a session separator and column header appended instead of the
            // environment block.
            this.appendLine(this.currentFile, "\r\n\r\n");
            this.appendLine(this.currentFile, "Start Time:" + formatNow());
            this.appendLine(this.currentFile, "------------------------------------");
            this.appendLine(this.currentFile, getHeader());
        }
    }

    private static String formatNow() {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(System.currentTimeMillis()));
        }
    }

    // Time   Message
    public final String getHeader() {
        StringBuffer sb = new StringBuffer();
        sb.append("Time");
        sb.append("\t\t\t");
        sb.append("Message");
        return sb.toString();
    }

    public final void initLogFile(File file) {
        if (file == null) {
            Objects.toString(file);
            return;
        }
        try {
            // The path is recorded even when the file already exists, so the record always points
            // at the file in use.
            this.logRecord.setFilePath(file.getAbsolutePath());
            // The environment block and header are written only when the file is newly created. An
            // existing file is left unchanged.
            if (!file.exists()) {
                file.createNewFile();
                this.appendLine(file, "Test Environment:");
                this.appendLine(file, "SDK Version:1.0.0-beta18-20220816");
                this.appendLine(file, DeviceUtils.getDeviceInfo().toString());
                this.appendLine(file, "\r\n\r\n");
                this.appendLine(file, "Start Time:" + formatNow());
                this.appendLine(file, "------------------------------------");
                this.appendLine(file, getHeader());
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    // Synchronized on the logger so that a rollover, which changes currentFile and the record
    // number, cannot interleave with another append.
    public final synchronized void appendLine(File file, String message) {
        try {
            // This method never creates files. A missing file, or a null or empty message, returns
            // without writing.
            if (file == null || !file.isFile() || !file.exists() || message == null || message.length() == 0) {
                return;
            }
            String line = message + "\r\n";
            // roll over to a new numbered file once the current one would exceed 3 MB
            if (file.length() + message.length() > 3 * 1024 * 1024) {
                this.logRecord.setNumber(this.logRecord.getNumber() + 1);
                this.currentFile = new File(this.logRecord.buildFilePath(this.logDirectory));
                this.initLogFile(this.currentFile);
                this.appendLine(this.currentFile, message);
                return;
            }
            // Opens the file in append mode for each line and closes it in finally, so no handle
            // stays open between events.
            Writer writer = new FileWriter(file, true);
            try {
                writer.write(line);
            } finally {
                writer.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final String getCurrentPath() {
        try {
            if (currentFile == null || currentFile.getAbsolutePath() == null) {
                // Returns the text NULL rather than null, so callers can concatenate the path into
                // log lines.
                return new String("NULL");
            }
            return currentFile.getAbsolutePath().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String("NULL");
    }
}
