/*
 * A singleton installed by init. It records the app's version in a shared map and chains itself in
 * front of the existing default handler. On a crash it logs the exception with the build details
 * and the map, then passes it on. putExtra adds key=value lines to that same map, and
 * collectDeviceInfoString renders all of it for both uses.
 */
package com.brirotro.sdk.common.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.brirotro.sdk.common.utils.log.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes an uncaught exception, with the device information, to the SDK log before the previous
 * handler ends the process. The same information heads every log file.
 */
public class BrirotroCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final BrirotroCrashHandler INSTANCE = new BrirotroCrashHandler();

    /**
     * A concurrent map, because putExtra may run on any thread while a crash on another thread
     * reads it. Its iteration order is not insertion order.
     */
    private final Map<String, String> info = new ConcurrentHashMap<>();
    private Thread.UncaughtExceptionHandler previous;

    public static BrirotroCrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("versionName", String.valueOf(pkg.versionName));
            info.put("versionCode", String.valueOf(pkg.getLongVersionCode()));
        } catch (Exception ignored) {
            // the package's own info is always there; nothing to add otherwise
        }
        // Guards against a second init: otherwise previous would become this handler itself, and
        // every crash would recurse into it.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            // previous may be null when no default handler was set.
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void putExtra(String key, String value) {
        info.put(key, value);
    }

    public String collectDeviceInfoString() {
        // The result starts with "model=<maker> <model>" and "android=<release> (<sdk int>)"
        // lines, then one key=value line per map entry.
        StringBuilder text = new StringBuilder()
                .append("model=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\nandroid=").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
        for (Map.Entry<String, String> entry : info.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return text.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // Logging happens before the hand-off. With no previous handler, nothing here ends the
        // process after logging.
        LogUtils.e(true, true, "CrashHandler", error, "uncaught in " + thread.getName() + "\n" + collectDeviceInfoString());
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
