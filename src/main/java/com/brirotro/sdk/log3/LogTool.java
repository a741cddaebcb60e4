/*
 * A logger that formats lines from any thread and queues them for one background writer thread.
 * That thread appends each line to a per-day .log file in a "Log" directory under the storage
 * root. Before its loop starts, the writer creates the directory and deletes day files older than
 * the retention window. Every step depends on storage permission. Until checkStoragePermission
 * sees both read and write granted, log drops each line and checks again. stopWriter discards
 * queued lines rather than writing them.
 */
package com.brirotro.sdk.log3;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.timeout.StoragePaths;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogTool {


    /**
     * Called synchronously on the logging thread with the bare message plus a line separator,
     * without priority or timestamp. It is called only when permission and a log directory are
     * present.
     */
    public interface LogListener {
        void onLog(String msg);
    }

    public static final String TAG = "[IDO_BLE_SDK] LogTool";
    public static final int RETENTION_DAYS = 7;     // 日志保留天数 7天（默认）
    /**
     * File names are the day in this pattern plus LOG_SUFFIX. cleanOldLogs parses them back with
     * the same pattern.
     */
    public static final String DAY_PATTERN = "yyyyMMdd";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final String LOG_SUFFIX = ".log";
    public static final String LINE_SEPARATOR =
            System.getProperty("line.separator");

    /**
     * When this is null or terminated, startWriter builds a new thread, because a finished Thread
     * cannot be started again.
     */
    public Thread writerThread;
    public LogListener listener;

    /**
     * Producers add to this queue and signal notEmpty while holding lock. The writer polls it
     * under the same lock.
     */
    public ConcurrentLinkedQueue<String> pendingLines = new ConcurrentLinkedQueue<>();
    // Threads synchronization usage.
    public volatile boolean stopped = false;
    public Lock lock = new ReentrantLock();
    public Condition notEmpty = lock.newCondition();

    /**
     * Directory setup and old-log cleanup run once per writer thread start. If the directory
     * cannot be made, the thread ends without writing.
     */
    public Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            if (!ensureDir()) return;
            cleanOldLogs();
            while (!stopped) {
                String line = "";
                lock.lock();
                try {
                    if (pendingLines.isEmpty()) {
                        // Here use await or the CPU consumption will be high because we don't
                        // exit the loop until stopping logging.
                        notEmpty.await();
                    }
                    // stopWriter signals notEmpty after setting stopped, so a writer woken from
                    // await exits here instead of writing.
                    if (stopped) {
                        // Have stopped logging not continue to write log!
                        return;
                    }
                    line = pendingLines.poll();
                } catch (InterruptedException ex) {
                    ex.getMessage();
                    Thread.currentThread().interrupt();
                } finally {
                    lock.unlock();
                }
                // The file write happens outside the lock, so callers of log are not held up by
                // disk I/O.
                writeToFile(line);
            }
        }
    };

    /**
     * Every static method goes through this single instance, so the queue, thread and listener are
     * shared process-wide.
     */
    public static LogTool INSTANCE = new LogTool();
    public static boolean storagePermitted = false;

    /**
     * Use me to print log.
     * priority: P
     */
    public static void logPrint(String tag, String msg) {
        INSTANCE.log("P", tag, msg);
    }

    /**
     * Without permission no writer thread is started. Later log calls keep rechecking permission.
     */
    public static void initLogging() {
        // Check permission to write log txt.
        checkStoragePermission();
        if (!storagePermitted) return;
        INSTANCE.startWriter();
    }

    public static void stopLogging() {
        // Check permission to write log txt.
        if (!storagePermitted) return;
        INSTANCE.stopWriter();
    }

    public static void setListener(LogListener listener) {
        INSTANCE.listener = listener;
    }

    /**
     * If start throws because the thread was already started, the exception is ignored.
     */
    public final void startWriter() {
        stopped = false;
        if (writerThread == null || writerThread.getState() == Thread.State.TERMINATED) {
            writerThread = new Thread(writerTask);
        }
        if (writerThread.isAlive()) return;
        try {
            writerThread.start();
        } catch(IllegalThreadStateException ex) {}
    }

    /**
     * The signal wakes a writer waiting in await so it sees stopped and returns. Nulling the
     * thread lets the next startWriter create a fresh one.
     */
    public final void stopWriter() {
        stopped = true;
        if (writerThread == null || !writerThread.isAlive()) return;
        lock.lock();
        notEmpty.signal();
        lock.unlock();
        pendingLines.clear();
        writerThread = null;
    }

    /**
     * Synchronized so formatting and enqueueing are serialized across callers. Because stopped
     * also triggers startWriter, a log call after stopLogging restarts the writer.
     */
    public final synchronized void log(String priority, String tag, String msg) {
        // If the permission check failed, check it again and drop this line.
        if (!storagePermitted) {
            checkStoragePermission();
            return;
        }
        if (writerThread == null || !writerThread.isAlive() || stopped) startWriter();
        if (TextUtils.isEmpty(getLogDir())) return;
        // Short tags are padded with spaces to 20 characters, so "IDO_CMD" (7) gets 13 spaces.
        // Tags of 20 or more characters, and empty tags, are left unchanged.
        if (!TextUtils.isEmpty(tag) && tag.length() < 20) {
            for (int i = tag.length(); i < 20; i++) {
                tag = tag + " ";
            }
        }
        String line =
                priority + "    [" + getTimestamp() + "]        [" + tag + "]    " + msg + LINE_SEPARATOR;
        if (listener != null) listener.onLog(msg + LINE_SEPARATOR);
        // write to file
        lock.lock();
        pendingLines.add(line);
        notEmpty.signal();
        lock.unlock();
    }

    /**
     * The file is opened in append mode and closed for every line. The name is computed per line,
     * so lines written after midnight go to the next day's file. If the file cannot be created,
     * the line is dropped, and write errors are swallowed.
     */
    public final void writeToFile(String line) {
        String fullPath = getLogDir() + File.separator + getLogFileName();
        File fileFullPath = new File(fullPath);
        boolean fileExists = true;
        if (!fileFullPath.exists()) {
            try {
                fileExists = fileFullPath.createNewFile();
            } catch (IOException ex) {
                ex.toString();
            }
        }
        if (!fileExists) return;

        BufferedWriter out = null;

        try {
            out = new BufferedWriter(new FileWriter(fileFullPath, true));
            out.write(line);
        } catch (Exception ex) {
            ex.toString();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.toString();
                }
            }
        }
    }

    /**
     * @return true if can write log file.
     */
    public final boolean ensureDir() {
        File logDir = new File(getLogDir());
        if (!logDir.exists()) return logDir.mkdirs();
        return true;
    }

    public final void cleanOldLogs() {
        // Reads the logDir field directly, which relies on ensureDir having already resolved it
        // through getLogDir.
        File fileDir = new File(logDir);
        if (fileDir.exists()) {
            File[] logs = fileDir.listFiles();
            if (logs == null || logs.length == 0) {
                return;
            }
            for (int i = 0; i < logs.length; i++) {
                File file = logs[i];
                if (file.isDirectory()) {
                    continue;
                }

                Date before = getCutoffDate();
                // A .log name that fails to parse becomes the current time, which is never before
                // the cutoff, so such files are kept.
                if (file.getName().endsWith(LOG_SUFFIX)
                        && parseDay(file.getName().replace(LOG_SUFFIX, "")).before(before)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Calendar is lenient, so a day of month at or below zero rolls back into the previous month,
     * for example day 3 minus 7 gives -4. Milliseconds keep their current value.
     */
    public final Date getCutoffDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - RETENTION_DAYS);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    public final synchronized Date parseDay(String day) {
        Date today = Calendar.getInstance().getTime();
        synchronized (LogTool.class) {
            // A new SimpleDateFormat is built per call, and it falls back to now when parsing
            // fails.
            SimpleDateFormat format = new SimpleDateFormat(DAY_PATTERN, Locale.getDefault());
            try {
                today = format.parse(day);
            } catch (ParseException e) {
                e.getMessage();
            }
        }

        return today;
    }

    /**
     * Cached once resolved. It stays empty while external storage is not mounted, so getLogDir
     * retries on each call.
     */
    public String logDir = "";

    public final synchronized String getLogFileName() {
        Date today = Calendar.getInstance().getTime();
        synchronized (LogTool.class) {
            SimpleDateFormat format = new SimpleDateFormat(DAY_PATTERN, Locale.getDefault());
            return format.format(today) + LOG_SUFFIX;
        }
    }

    public final String getLogDir() {
        if (logDir.equals("") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String logName = "Log";
            // "Log" is appended straight onto the root path string.
            logDir = StoragePaths.rootDir() + logName;
        }
        return logDir;
    }

    public final synchronized String getTimestamp() {
        Date today = Calendar.getInstance().getTime();
        synchronized (LogTool.class) {
            // The timestamp includes milliseconds and the zone offset.
            SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault());
            return format.format(today);
        }
    }

    public static void logDebug(String tag, String msg) {
    }

    public static void logInfo(String tag, String msg) {
    }

    public static void logWarn(String tag, String msg) {
    }

    public static void logVerbose(String tag, String msg) {
    }

    /**
     * Use me to print log.
     * priority: E
     */
    public static void logError(String tag, String msg) {
        INSTANCE.log("E", tag, msg);
    }

    /**
     * Both write and read permission must be granted, checked against the context from
     * AppExecutor.
     */
    public static void checkStoragePermission() {
        // Check permission to write and read log txt.
        int writePermission = ContextCompat.checkSelfPermission(AppExecutor.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(AppExecutor.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        storagePermitted = writePermission == PackageManager.PERMISSION_GRANTED &&
                readPermission == PackageManager.PERMISSION_GRANTED;
    }
}
