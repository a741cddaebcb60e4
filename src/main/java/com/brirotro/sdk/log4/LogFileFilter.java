/*
 * Accepts only files whose names match the log-name pattern in LogFileInfo, so that File.listFiles
 * returns only log files.
 */
package com.brirotro.sdk.log4;

import java.io.File;
import java.io.FileFilter;

public final class LogFileFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        return LogFileInfo.isLogFileName(pathname.getName());
    }

}
