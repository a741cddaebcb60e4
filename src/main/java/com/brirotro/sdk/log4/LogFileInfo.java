/*
 * Builds and parses log file names of the form mac-yyyyMMdd_version(number).txt and scans a folder
 * for them. listLogFiles filters a directory with LogFileFilter and turns each match into an
 * instance through the File constructor, which fills mac, date and number by running the parse
 * methods on the name. listExpiredLogFiles and findLatestLogInfo then compare those parsed dates,
 * held as yyyyMMdd longs, against a date formatted with the shared DATE_FORMAT. buildFilePath goes
 * the other way and formats today's date into a new name, and all formatting here goes through
 * formatDate, which locks DATE_FORMAT.
 */
package com.brirotro.sdk.log4;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFileInfo {

    public static final String TXT_SUFFIX = ".txt";

    /**
     * The fields go in the order mac, date, version, number; for example, mac FFFFFFFFFFFF,
     * version 000 and number 2 give FFFFFFFFFFFF-<eight date digits>_000(2).txt.
     */
    public static final String FILE_NAME_FORMAT = "%s-%s_%s(%s)" + TXT_SUFFIX;

    /**
     * 文件名中(序号标记).txt
     */
    public static final String NUMBER_SUFFIX_REGEX = "\\(\\d+\\)" + TXT_SUFFIX;

    /**
     * 正则表达式检查文件名是否满足格式要求
     */
    public static final String FILE_NAME_REGEX = "^\\w{12}-\\d{8}_.*" + TXT_SUFFIX + "$";

    /**
     * Produces fixed-width eight-digit strings, so when parsed as longs they sort in the same
     * order as the dates, and the <= and == comparisons below depend on that.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    // The loggers of several devices name and look up their files on their own threads.
    private static String formatDate(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /**
     * This default stays when the File constructor gets a missing or non-regular file, and the
     * same value is the catch-all device key that ReportCentre registers.
     */
    public String deviceMac = "FFFFFFFFFFFF";

    public String version = "000";
    /**
     * 日志文件序号
     */
    public int number = 1;

    public String filePath;

    /**
     * The day as a yyyyMMdd number parsed from the name, or 0 when nothing was parsed.
     */
    public long date;

    public LogFileInfo() {
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public long getDate() {
        return date;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Fields are filled only for an existing regular file; otherwise filePath stays null, date 0,
     * number 1 and deviceMac the default. A name without the mac-date prefix leaves deviceMac null
     * and date 0, and a name without a (n).txt tail gives number 0.
     */
    public LogFileInfo(File logFile) {
        if (logFile != null && logFile.isFile() && logFile.exists()) {
            this.filePath = logFile.getAbsolutePath();
            String fileName = logFile.getName();
            this.deviceMac = this.parseDeviceMac(fileName);
            this.date = this.parseDate(fileName);
            this.number = this.parseNumber(fileName);
        }
    }

    /**
     * 获取文件路径
     */
    public String getFilePath() {
        return filePath;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // 根据指定日志目录，构建日志文件路径
    public String buildFilePath(String logFolder) {
        // Uses the current day rather than the date field, so a name built after midnight carries
        // the new day, while number is used exactly as set.
        String date = formatDate(new Date(System.currentTimeMillis()));
        String fileName = String.format(FILE_NAME_FORMAT, this.deviceMac, date, this.version, this.number);
        return logFolder + File.separator + fileName;
    }

    /**
     * 列举日志文件信息
     */
    public static List<LogFileInfo> listLogFiles(File logFolder) {
        // Returns null, never an empty list, when the folder is missing, the listing throws or
        // nothing matches; callers therefore check both null and size.
        if (logFolder == null || !logFolder.exists() || !logFolder.isDirectory()) {
            return null;
        }

        File[] logFiles;
        try {
            logFiles = logFolder.listFiles(new LogFileFilter());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        List<LogFileInfo> logFileInfoList = null;
        if (logFiles != null && logFiles.length > 0) {
            logFileInfoList = new ArrayList<LogFileInfo>();
            for (File logFile : logFiles) {
                LogFileInfo logFileInfo = new LogFileInfo(logFile);
                logFileInfoList.add(logFileInfo);
            }
        }
        return logFileInfoList;
    }

    /**
     * 列举过期日志文件
     */
    public static List<File> listExpiredLogFiles(File logFolder, int expiredDayCount) {
        try {
            List<LogFileInfo> logFileInfoList = listLogFiles(logFolder);
            if (logFileInfoList == null || logFileInfoList.size() == 0) {
                return null;
            }

            // The 24L forces long arithmetic: with ints, 25 days would be 2,160,000,000 ms and
            // overflow. With 7 days the cutoff is 604,800,000 ms before now, formatted in the
            // default time zone.
            Date expiredDate = new Date(System.currentTimeMillis() - expiredDayCount * 24L * 3600 * 1000);
            String expiredDateStr = formatDate(expiredDate);
            long expiredDateValue = Long.parseLong(expiredDateStr);

            List<File> oldLogFiles = new ArrayList<File>();

            for (LogFileInfo logFileInfo : logFileInfoList) {
                long logFileDate = logFileInfo.getDate();
                // The cutoff is inclusive: with a count of 7, a file dated exactly seven calendar
                // days back is included.
                if (logFileDate <= expiredDateValue && logFileInfo.getFilePath() != null) {
                    oldLogFiles.add(new File(logFileInfo.getFilePath()));
                }
            }
            return oldLogFiles;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 查找当日最新日志文件
     */
    public static LogFileInfo findLatestLogInfo(File logFolder, String macString) {
        try {
            List<LogFileInfo> logFileInfoList = listLogFiles(logFolder);
            // An empty mac returns null before any date work.
            if (logFileInfoList == null || logFileInfoList.size() == 0 || TextUtils.isEmpty(macString)) {
                return null;
            }

            Date today = new Date(System.currentTimeMillis());
            String todayStr = formatDate(today);
            long todayValue = Long.parseLong(todayStr);

            LogFileInfo targetLogFileInfo = null;

            for (LogFileInfo logFileInfo : logFileInfoList) {
                long logFileDate = logFileInfo.getDate();
                // Macs compare case-insensitively. Among today's files for that mac the highest
                // number wins, and on equal numbers the file listed later replaces the earlier
                // one.
                if (todayValue == logFileDate && macString.equalsIgnoreCase(logFileInfo.getDeviceMac())) {
                    if (targetLogFileInfo == null) {
                        targetLogFileInfo = logFileInfo;
                    } else if (logFileInfo.getNumber() >= targetLogFileInfo.getNumber()) {
                        targetLogFileInfo = logFileInfo;
                    }
                }
            }
            return targetLogFileInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * 设置文件路径
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public static boolean isLogFileName(String fileName) {
        return matchesLogFileName(fileName);
    }

    public static boolean matchesLogFileName(String fileName) {
        // The pattern is compiled again on every call, and LogFileFilter calls this once per
        // directory entry.
        Pattern logFileNamePattern = Pattern.compile(FILE_NAME_REGEX);
        Matcher matcher = logFileNamePattern.matcher(fileName);
        return matcher.matches();
    }

    public final long parseDate(String fileName) {
        long date = 0;
        try {
            // find is unanchored, so the first run of 12 word characters, a dash and 8 digits
            // anywhere in the name is used; for example, AABBCCDDEEFF-12345678_000(1).txt yields
            // 12345678.
            Pattern pattern = Pattern.compile("\\w{12}-\\d{8}");
            Matcher matcher = pattern.matcher(fileName);
            if (matcher != null && matcher.find()) {
                String text = matcher.group();
                String[] textArray = text.split("-");
                if (textArray != null && textArray.length >= 2) {
                    String timePart = textArray[1];
                    String dateStr = timePart.substring(0, 8);
                    date = Long.parseLong(dateStr);
                }
            }
        } catch (Exception e) {
            // Any failure leaves date at 0, which listExpiredLogFiles treats as older than every
            // cutoff.
            e.printStackTrace();
        }

        return date;
    }

    public final int parseNumber(String fileName) {
        int number = 0;
        try {
            // Matches only a parenthesised number directly before .txt, so (12).txt gives 12. A
            // digit run too long for an int throws NumberFormatException, which is caught and
            // leaves 0.
            Pattern pattern = Pattern.compile(NUMBER_SUFFIX_REGEX);
            Matcher matcher = pattern.matcher(fileName);
            if (matcher != null && matcher.find()) {
                String text = matcher.group();
                int index = text.indexOf("(");
                int endIndex = text.indexOf(")");
                number = Integer.parseInt(text.substring(index + 1, endIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return number;
    }

    /**
     * 解析设备mac值
     */
    public final String parseDeviceMac(String fileName) {
        // Returns null rather than the default mac when the prefix is absent, so the
        // equalsIgnoreCase check in findLatestLogInfo fails for that entry.
        String deviceMac = null;
        try {
            Pattern pattern = Pattern.compile("\\w{12}-\\d{8}");
            Matcher matcher = pattern.matcher(fileName);
            if (matcher != null && matcher.find()) {
                String text = matcher.group();
                String[] textArray = text.split("-");
                if (textArray != null && textArray.length >= 2) {
                    deviceMac = textArray[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceMac;
    }

    @Override
    public String toString() {
        return "LogFileInfo [filePath=" + filePath + ", deviceMac=" + deviceMac + ", date=" + date + ", version="
                + version + ", number=" + number + "]";
    }
}
