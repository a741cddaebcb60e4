/*
 * Writes log text into rotating "log_*.txt" files under a subdirectory of the app data directory.
 * A write runs at once on the caller's thread or is queued as a Runnable on a serialized subject
 * that the singleton subscribes to when it is built. The directory, size, count and age limits and
 * the current file are static, so all callers share them, and init must run first: with no
 * directory, getNewLogFile throws and the write is dropped. Each write reuses the current file
 * until it is missing or full, then prunes old files and reuses or creates one.
 */
package com.brirotro.sdk.common.utils.log;

import android.content.Context;

import com.brirotro.sdk.common.exception.BrirotroCrashHandler;
import com.brirotro.sdk.common.utils.FileUtils;
import com.brirotro.sdk.time.TimeFormatter;
import com.brirotro.sdk.transformer.EventTransformer;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LogFileManager {

    public static final String TAG = "LogFileManager";
    private static final int DEFAULT_MAX_FILES_COUNT = 30;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; a file at or above this size is no longer appended to.
     */
    private static final int DEFAULT_MAX_FILE_SIZE = 50 * 1024 * 1024;
    // 默认日志文件过期时间，10天。10 * 86400
    private static final int DEFAULT_EXPIRE = 10 * 86400;
    /**
     * Month, day, hour, minute and second with no year, so two files created in the same second
     * get the same name.
     */
    private static final String LOG_FILE_DATE_FORMAT = "MMddHHmmss";

    private static int maxFileCount = DEFAULT_MAX_FILES_COUNT;
    private static int maxFileSize = DEFAULT_MAX_FILE_SIZE;
    // 过期时间，以秒为单位
    private static int expire = 10 * 86400;

    //此为日志写文件的文件目录
    private static String mLogFileDir;
    //当前正在写的日志文件
    private static File mCurrentLogFile;
    private static volatile LogFileManager INSTANCE;
    /**
     * Runnable 事件处理
     */
    private final Subject<Runnable> logEventPS = PublishSubject.<Runnable>create().toSerialized();
    private static final String DATA_KEY_LOG = "log";
    private static final int MSG_LOGINFO_STRING = 0x01;
    private static final int MSG_LOGINFO_BEAN = 0x02;
    /**
     * LogFile format filter.
     */
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Lower-cased first, so "LOG_A.TXT" also matches; only matching files are counted,
            // pruned or reused.
            String name = pathname.getName().toLowerCase();
            return name.startsWith("log_") && name.endsWith(".txt");
        }
    };
    private Disposable disposable;

    private LogFileManager() {
        // Subscribed once in the constructor; every queued Runnable is run by this subscriber, on
        // whatever scheduling EventTransformer applies.
        disposable = logEventPS.compose(new EventTransformer<Runnable>())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        String errMsg = throwable.getLocalizedMessage();
                    }
                }).subscribe(new Consumer<Runnable>() {
                    @Override
                    public void accept(Runnable runnable) throws Exception {
                        runnable.run();
                    }
                });
    }

    public void init(Context context, String logDirName) {
        init(context, logDirName, DEFAULT_MAX_FILE_SIZE, DEFAULT_MAX_FILES_COUNT);
    }

    public void init(Context context, String logDirName, int maxFileSize, int maxFilesCount) {
        init(context, logDirName, maxFileSize, maxFilesCount, DEFAULT_EXPIRE);
    }

    /**
     * Resolves and creates the directory, then overwrites the shared limits; calling it again
     * changes them for every later write. expire is in seconds.
     */
    public void init(Context context, String logDirName, int maxFileSize, int maxFilesCount, int expire) {
        mLogFileDir = ensureFileDirExist(context, logDirName);

        this.maxFileSize = maxFileSize;
        this.maxFileCount = maxFilesCount;
        this.expire = expire;
    }

    private File getNewLogFile() {
        // listFiles returns null when the directory is missing or unreadable, which leads to a
        // fresh file.
        File[] logArray = new File(mLogFileDir).listFiles(fileFilter);
        if (logArray == null || logArray.length == 0) {
            return createNewLogFile();
        }
        List<File> logFileList = sortFiles(logArray);

        // 文件数量限制
        Iterator<File> iterator = logFileList.iterator();
        // The list is sorted oldest first, so the oldest go first: with 32 files and a limit of
        // 30, two are deleted. A file that fails to delete stays, and the loop moves on, so the
        // list can end above the limit.
        while (logFileList.size() > maxFileCount && iterator.hasNext()) {
            final File oldestFile = iterator.next();
            if (FileUtils.deleteFile(oldestFile)) {
                iterator.remove();
            }
        }

        // 过期文件删除
        long currentTime = System.currentTimeMillis();
        iterator = logFileList.iterator();
        while (iterator.hasNext()) {
            final File log = iterator.next();
            // Multiplying by 1000L converts to milliseconds in long arithmetic; the default
            // 864,000 s becomes 864,000,000 ms.
            if (currentTime - log.lastModified() > (expire * 1000L)) {
                if (FileUtils.deleteFile(log)) {
                    iterator.remove();
                }
            }

        }

        if (logFileList.size() > 0) {
            //文件大小小于最大限制
            File latestFile = logFileList.get(logFileList.size() - 1);
            // The newest surviving file is reused while under the size limit, so writing resumes
            // in it after a restart.
            if (latestFile.length() < maxFileSize) {
                return latestFile;
            }
        }
        return createNewLogFile();
    }

    private File createNewLogFile() {
        String fileName = mLogFileDir + "/log_" + TimeFormatter.format(new Date(), LOG_FILE_DATE_FORMAT) + ".txt";
        // Returns null when the file can't be made; handleLogSave then skips the write.
        if (FileUtils.makeFile(fileName)) {
            return new File(fileName);
        }
        return null;
    }

    /**
     * Synchronized so direct and queued writes never run the file switch and the write at the same
     * time.
     */
    private synchronized void handleLogSave(String log) {
        try {
            if (mCurrentLogFile == null || !mCurrentLogFile.exists() || mCurrentLogFile.length() >= maxFileSize) {
                try {
                    mCurrentLogFile = getNewLogFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mCurrentLogFile == null) {
                    return;
                }
                // Only an empty file gets the device-info header, so a reused file is not given a
                // second one.
                if (mCurrentLogFile.length() <= 0) {
                    FileUtils.writeFile(mCurrentLogFile.getPath(), BrirotroCrashHandler.getInstance().collectDeviceInfoString(), true);
                }
            }
            FileUtils.writeFile(mCurrentLogFile.getPath(), log, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * now=true writes on the caller's thread; otherwise the write is queued and runs later in
     * order.
     */
    public void writeLogToFile(final String log, boolean now) {
        if (now) {
            handleLogSave(log);
        } else {
            logEventPS.onNext(new Runnable() {
                @Override
                public void run() {
                    handleLogSave(log);
                }
            });
        }
    }

    public void writeLogToFile(LogInfo log, boolean now) {
        writeLogToFile(log.toString(), now);
    }

    private String ensureFileDirExist(Context context, String fileDir) {
        // The directory is the data directory plus "/" plus the given name, created with any
        // missing parents.
        String absFileDir = FileUtils.getDataDir(context).getAbsolutePath() + "/" + fileDir;
        File absDirFile = new File(absFileDir);
        if (!absDirFile.exists()) {
            absDirFile.mkdirs();
        }
        return absFileDir;
    }

    public static LogFileManager getInstance() {
        // Double-checked locking; INSTANCE is volatile so other threads see a fully built
        // instance.
        if (INSTANCE == null) {
            synchronized (LogFileManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LogFileManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * sort files asc by modify time
     */
    private List<File> sortFiles(File[] files) {
        // Arrays.asList is a fixed-size view, so the sorted result is copied into an ArrayList,
        // whose iterator supports the remove calls in getNewLogFile.
        final List list = Arrays.asList(files);
        Collections.sort(list, new FileComparator());
        return new ArrayList<File>(list);
    }

    public class FileComparator implements Comparator<File> {

        private FileComparator() {
            // empty
        }

        @Override
        public int compare(File o1, File o2) {
            // Orders by last-modified time ascending; equal times compare as 0.
            if (o1.lastModified() < o2.lastModified()) {
                return -1;
            } else if (o1.lastModified() > o2.lastModified()) {
                return 1;
            } else {
                return 0;
            }
        }

    }
}
