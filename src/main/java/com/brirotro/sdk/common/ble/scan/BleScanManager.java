/*
 * A process-wide singleton. startScan creates or reuses a listener's ScanTask. Each task reports
 * back through onDeviceScan and onScanStop, and destroy tears every task down. The tasks map is
 * keyed by listener and the results map by upper-cased address. Both are concurrent maps, because
 * they are reached from the shared scan-thread handler as well as from callers.
 */
package com.brirotro.sdk.common.ble.scan;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.brirotro.sdk.base.eventbus.ScanEvent;
import com.brirotro.sdk.common.utils.EventBusHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Runs one ScanTask a listener on a scan thread, keeps the latest result of each address, and
 * posts every result on the event bus as a ScanEvent.
 */
public class BleScanManager implements IScanOperation {
    private static BleScanManager instance;

    private final Context context;
    private final Handler handler;
    private final Map<BleScanListener, ScanTask> tasks = new ConcurrentHashMap<>();
    private final Map<String, ScanResult> results = new ConcurrentHashMap<>();

    private BleScanManager(Context context) {
        // Holding the application context keeps the singleton from holding an activity.
        this.context = context.getApplicationContext();
        // One scan thread is started here and shared by every ScanTask this manager creates.
        HandlerThread thread = new HandlerThread("BleScan");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * synchronized so that two first callers cannot create two instances. The first call's context
     * is used; later contexts are ignored.
     */
    public static synchronized BleScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanManager(context);
        }
        return instance;
    }

    /** A listener that is already scanning keeps its running scan. */
    public void startScan(ScanOptions options, BleScanListener listener) {
        // Tasks are looked up by the listener's equals and hashCode. Passing the same listener
        // again with new options reuses the old task, which keeps its old options.
        ScanTask task = tasks.get(listener);
        if (task == null) {
            task = new ScanTask(context, handler, new ScanWrapper(options, listener), this);
            tasks.put(listener, task);
        }
        task.startScan();
    }

    public void stopScanning(BleScanListener listener) {
        ScanTask task = tasks.get(listener);
        if (task != null) {
            task.stopScanning();
        }
    }

    public ScanResult getScanResult(String address) {
        // Both the store and the lookup upper-case the address, so "aa:bb:cc:dd:ee:ff" finds a
        // result stored as "AA:BB:CC:DD:EE:FF".
        return address == null ? null : results.get(address.toUpperCase());
    }

    public void onDeviceScan(ScanResult result) {
        // A newer result for the same device replaces the older one, so each address keeps only
        // its latest result.
        results.put(result.getDevice().getAddress().toUpperCase(), result);
        EventBusHelper.getDefault().post(new ScanEvent(ScanEvent.ON_SCAN_RESULT, result));
    }

    public void onScanStop(ScanWrapper wrapper) {
        // Dropping the task lets this listener's next startScan build a fresh task with its new
        // options.
        tasks.remove(wrapper.listener);
    }

    public void destroy() {
        // Every task is destroyed before the maps are cleared, and cached results are dropped too.
        for (ScanTask task : tasks.values()) {
            task.destroy();
        }
        tasks.clear();
        results.clear();
    }
}
