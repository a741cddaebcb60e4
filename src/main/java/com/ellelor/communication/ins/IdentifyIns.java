/*
 * Keeps the pending command timeouts of one device and reports action_communication_timeout
 * through the callback given to bind when one expires. startTimeout queues a Timeout and posts it
 * on the main thread. stopTimeout, called when an answer arrives, drops every queued Timeout that
 * expects that answer. The shared list is locked on both sides and in run, so a timeout cancelled
 * in the meantime stays silent. Upgrade requests only flip the upgrade state kept by the upgrade
 * manager and report that the transfer stopped.
 */
package com.ellelor.communication.ins;

import android.os.Handler;
import android.os.Looper;

import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.manager.iHealthDevicesUpgradeManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Command timeouts and upgrade state of one device's instruction set. The firmware transfer
 * itself is not part of this program: an upgrade that is started stops at once and says so.
 */
public class IdentifyIns implements IdentifyInterface {

    private static final String TAG = "IdentifyIns";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Timeout> timeouts = new ArrayList<>();
    private String mac;
    private String deviceType;
    private InsCallback callback;

    private final class Timeout implements Runnable {
        final int command;
        final int[] expected;

        Timeout(int command, int[] expected) {
            this.command = command;
            this.expected = expected;
        }

        @Override
        public void run() {
            synchronized (timeouts) {
                // Removing itself settles the race with stopTimeout: if an answer already took it
                // out of the list, nothing is reported.
                if (!timeouts.remove(this)) {
                    return;
                }
            }
            report("action_communication_timeout", "command", command);
        }
    }

    private void report(String action, String key, Object value) {
        // Before bind there is no callback, so reports are dropped.
        if (callback == null) {
            return;
        }
        JSONObject message = new JSONObject();
        try {
            message.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, e.getMessage());
        }
        // A JSON failure is only logged; the action is still reported with whatever the message
        // holds.
        callback.onNotify(mac, deviceType, action, message.toString());
    }

    @Override
    public void bind(String mac, String deviceType, InsCallback callback) {
        this.mac = mac;
        this.deviceType = deviceType;
        this.callback = callback;
    }

    @Override
    public void startTimeout(int command, long timeoutMs, int... expected) {
        // When no expected answers are given, the command's own answer is the one awaited; for
        // example, startTimeout(0x40, 3000) waits for 0x40.
        Timeout timeout = new Timeout(command, expected.length == 0 ? new int[] {command} : expected);
        synchronized (timeouts) {
            timeouts.add(timeout);
        }
        handler.postDelayed(timeout, timeoutMs);
    }

    @Override
    public void stopTimeout(int command) {
        synchronized (timeouts) {
            for (Iterator<Timeout> it = timeouts.iterator(); it.hasNext(); ) {
                Timeout timeout = it.next();
                for (int answer : timeout.expected) {
                    if (answer == command) {
                        it.remove();
                        handler.removeCallbacks(timeout);
                        // Leaves the inner loop after the removal, so the same iterator entry is
                        // never removed twice.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void queryInformation(DeviceInfoCallback callback) {
        callback.onDeviceInfo(mac, iHealthDevicesManager.getInstance().getIdps(mac));
    }

    @Override
    public void setInfo(List<Byte> information) {
    }

    @Override
    public void setFirmWare(FirmWare firmWare, List<byte[]> blocks) {
    }

    @Override
    public void startUpdate() {
        // The state is set to upgrading and straight back again, so callers see the start followed
        // at once by a stop report.
        setCurrentState(mac, true);
        stopUpdate();
    }

    @Override
    public void stopUpdate() {
        setCurrentState(mac, false);
        report("action.up.device.stop.up", "description", "firmware transfer is not available");
    }

    @Override
    public void setCurrentState(String mac, boolean upgrading) {
        if (mac != null) {
            iHealthDevicesUpgradeManager.getInstance().setUpgradeState(mac, upgrading);
        }
    }

    @Override
    public boolean getCurrentState(String mac) {
        return iHealthDevicesUpgradeManager.getInstance().isUpgradeState(mac, deviceType);
    }
}
