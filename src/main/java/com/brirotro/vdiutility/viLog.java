/*
 * Appends timestamped lines to a text log file on external storage, while the leveled methods v,
 * d, i, w and e have empty bodies and discard what they are given. init must run before writeLog,
 * because logFile is assigned only in init. writeLog opens the file in append mode on every call
 * and closes it again.
 */
package com.brirotro.vdiutility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class viLog
{
    public final static boolean DEBUG = false;
    public static File logFile;
    public static boolean logReady;
    public final static String logPath = "/sdcard/brirotro/v200/log.txt";

    public static void v(String TAG, String format, Object... args)
    {
    }

    public static void d(String TAG, String format, Object... args)
    {
    }

    public static void i(String TAG, String format, Object... args)
    {
    }

    public static void w(String TAG, String format, Object... args)
    {
    }

    public static void e(String TAG, String format, Object... args)
    {
    }

    /**
     * Each call writes one line: the formatted current time, " , ", the output, then the platform
     * line separator.
     */
    public static void writeLog(String output)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        Date date = new Date(System.currentTimeMillis());
        String str = formatter.format(date) + " , " + output;
        try
        {
            // Append mode keeps earlier lines instead of truncating the file.
            FileOutputStream stream = new FileOutputStream(logFile, true);
            try
            {
                stream.write(str.getBytes());
                stream.write(System.getProperty("line.separator").getBytes());
            } finally
            {
                // Closing in finally releases the stream even when a write throws.
                stream.close();
            }
        } catch (FileNotFoundException e)
        {
            // Failures are only printed; the caller gets no signal that the line was lost.
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    public static void init()
    {
        File file = new File("/sdcard/brirotro/v200");
        // mkdirs also creates any missing parent directories.
        if (!file.exists())
        {
            file.mkdirs();
        }

        logFile = new File("/sdcard/brirotro/v200/log.txt");
        // logReady ends up false only when createNewFile throws; an existing file counts as ready.
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
                logReady = true;

            } catch (IOException e)
            {
                e.printStackTrace();
                logReady = false;
            }

        } else
        {
            logReady = true;
        }
    }
}
