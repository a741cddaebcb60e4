/*
 * Controls a PO3 device through an AcInsSet instruction set, a per-device CommandCacheControl and
 * a firmware-upgrade adapter. Each public request first checks that acInsSet still exists, since
 * destroy() sets it to null. Some requests also check the accessory firmware version held by the
 * manager's IDPS record for this MAC. Checks that pass lead to a queued sender with its result
 * actions plus "error_po" and a timeout. Failed checks send a JSON error to the InsCallback under
 * "error_po". The anonymous UpDeviceControl lets the upgrade manager drive acInsSet, and
 * disconnect() asks that manager whether an upgrade is running before dropping the link.
 */
package com.ellelor.communication.control;

import android.content.Context;
import android.text.TextUtils;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.AcInsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.manager.iHealthDevicesUpgradeManager;
import com.ellelor.communication.utils.FirmWare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Po3Control implements DeviceControl {

    /**
     * Adapter handed out by getUpDeviceControl(). Its methods reach the outer instance's acInsSet
     * and private helpers, and each one guards against a destroyed instruction set.
     */
    private UpDeviceControl upDeviceControl = new UpDeviceControl() {
        // Only stored and returned by the two accessors below. It is separate from the outer
        // deviceMac.
        String currentMac;

        private void queryInfoAction(DeviceInfoCallback deviceInfoCallback) {
            Po3Control.this.acInsSet.queryInformation(deviceInfoCallback);
        }

        private void startUpdateAction() {
            Po3Control.this.acInsSet.startUpdate();
        }

        @Override
        public void startUpgrade() {
            if (Po3Control.this.acInsSet != null) {
                // Goes through executeCommand, which passes -1 rather than a millisecond timeout.
                // It waits on finish, stop or device-error actions.
                Po3Control.executeCommandOn(Po3Control.this, () -> startUpdateAction(), "action.up.device.finish.up", new String[]{"action.up.device.stop.up", "action.device.error"});
            } else {
                Po3Control.this.notifyInvalidState();
            }
        }

        @Override
        public void judgeUpgrade(final DeviceInfoCallback deviceInfoCallback) {
            if (Po3Control.this.acInsSet != null) {
                // Queries upgrade information with a 4500 ms timeout, and the supplied callback
                // goes to acInsSet.
                Po3Control.executeWithTimeoutOn(Po3Control.this, () -> queryInfoAction(deviceInfoCallback), 4500, "action.up.device.up.info", new String[]{"action.device.error"});
            } else {
                Po3Control.this.notifyInvalidState();
            }
        }

        @Override
        public boolean isUpgradeState() {
            // Gives false after destroy() instead of sending an invalid-state error, so
            // disconnect() can still ask this safely.
            return Po3Control.this.acInsSet != null && Po3Control.this.acInsSet.getCurrentState(Po3Control.this.deviceMac);
        }

        @Override
        public void setCurrentState(boolean upgrading) {
            if (Po3Control.this.acInsSet != null) {
                Po3Control.this.acInsSet.setCurrentState(Po3Control.this.deviceMac, upgrading);
            } else {
                Po3Control.this.notifyInvalidState();
            }
        }

        @Override
        public void setInformation(List<Byte> list) {
            if (Po3Control.this.acInsSet != null) {
                Po3Control.this.acInsSet.setInfo(list);
            } else {
                Po3Control.this.notifyInvalidState();
            }
        }

        @Override
        public void setData(FirmWare firmWare, List<byte[]> list) {
            if (Po3Control.this.acInsSet != null) {
                Po3Control.this.acInsSet.setFirmWare(firmWare, list);
            } else {
                Po3Control.this.notifyInvalidState();
            }
        }

        @Override
        public void stopUpgrade() {
            if (Po3Control.this.acInsSet != null) {
                Po3Control.this.acInsSet.stopUpdate();
            } else {
                Po3Control.this.notifyInvalidState();
            }
        }

        @Override
        public String getCurrentMac() {
            return this.currentMac;
        }

        @Override
        public void setCurrentMac(String mac) {
            this.currentMac = mac;
        }
    };
    private AcInsSet acInsSet;
    private BaseComm baseComm;
    private String deviceMac;
    private final String deviceType;
    private InsCallback insCallback;
    private CommandCacheControl commandCacheControl = null;

    /**
     * Static bridges like this one let the anonymous adapter call private members of a given
     * Po3Control.
     */
    public static AcInsSet getAcInsSet(Po3Control po3Control) {
        return po3Control.acInsSet;
    }

    public static void notifyInvalidState(Po3Control po3Control) {
        po3Control.notifyInvalidState();
    }

    public static String getDeviceMac(Po3Control po3Control) {
        return po3Control.deviceMac;
    }

    public static void executeWithTimeoutOn(Po3Control po3Control, CommandCacheInterface commandCacheInterface, int timeout, String action, String[] otherActions) {
        po3Control.executeWithTimeout(commandCacheInterface, timeout, action, otherActions);
    }

    public static void executeCommandOn(Po3Control po3Control, CommandCacheInterface commandCacheInterface, String action, String[] otherActions) {
        po3Control.executeCommand(commandCacheInterface, action, otherActions);
    }

    public void getHistoryData() {
        if (this.acInsSet != null) {
            // Fetching history gets a 30000 ms timeout, against 4500 ms for the other requests.
            // Its action list covers both the data and the no-data outcome.
            executeWithTimeout(() -> sendA9Ins(), 30000, "offlineData_po", "noOfflineData_po", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    public void setTime() {
        if (this.acInsSet != null) {
            executeWithTimeout(() -> sendA2Ins(), 4500, "po3_action_set_time", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    public void getTime() {
        // Needs firmware 3.2.0 or newer. For example, "3.1.9" reads as 319, below 320, so the
        // request is refused with error 403 before acInsSet is checked.
        if (compareFirmwareVersion(iHealthDevicesManager.getInstance().getIdps(this.deviceMac).getAccessoryFirmwareVersion(), 320) < 0) {
            notifyError(403, "Unsupported");
        } else if (this.acInsSet != null) {
            executeWithTimeout(() -> requestTime(), 4500, "po3_action_get_time", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    private void sendA9Ins() {
        this.acInsSet.a9Ins();
    }

    private void sendA2Ins() {
        this.acInsSet.a2Ins();
    }

    public void getDeviceInfo() {
        String accessoryFirmwareVersion = iHealthDevicesManager.getInstance().getIdps(this.deviceMac).getAccessoryFirmwareVersion();
        // Empty or null versions are refused first. Otherwise the version must reach 311, so
        // "3.1.1" passes and "3.1.0" (310) gets 403.
        if (TextUtils.isEmpty(accessoryFirmwareVersion)) {
            notifyError(403, "Unsupported");
        } else if (compareFirmwareVersion(accessoryFirmwareVersion, 311) < 0) {
            notifyError(403, "Unsupported");
        } else {
            if (this.acInsSet != null) {
                executeWithTimeout(() -> requestDeviceInfo(), 4500, "action_get_device_info", "error_po");
            } else {
                notifyInvalidState();
            }
        }
    }

    private void requestDeviceInfo() {
        this.acInsSet.getDeviceInfo();
    }

    public UpDeviceControl getUpDeviceControl() {
        return this.upDeviceControl;
    }

    private void requestTime() {
        this.acInsSet.getTime();
    }

    public void getBattery() {
        if (this.acInsSet != null) {
            executeWithTimeout(() -> requestBatteryLevel(), 4500, "battery_po", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * Same list building as executeWithTimeout, except that -1 is passed instead of a
     * caller-chosen timeout.
     */
    private void executeCommand(CommandCacheInterface commandCacheInterface, String action, String... otherActions) {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(action);
        arrayList.addAll(Arrays.asList(otherActions));
        this.commandCacheControl.commandExecuteInsSet(arrayList, -1L, commandCacheInterface);
    }

    @Override
    @Deprecated
    public void destroy() {
        // Reads the field into a local and then sets the field to null. Every later request then
        // takes its invalid-state branch.
        AcInsSet acInsSet = this.acInsSet;
        if (acInsSet != null) {
            acInsSet.destroy();
            this.acInsSet = null;
        }
    }

    public void startMeasure() {
        if (this.acInsSet != null) {
            // The action list covers the ready signal, the result data and an error.
            executeWithTimeout(() -> requestA5(), 4500, "ready_measure_po", "resultData_po", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    private void executeWithTimeout(CommandCacheInterface commandCacheInterface, int timeout, String action, String... otherActions) {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(action);
        arrayList.addAll(Arrays.asList(otherActions));
        this.commandCacheControl.commandExecuteInsSet(arrayList, timeout, commandCacheInterface);
    }

    public boolean supportNewPO3GetDeviceTime() {
        // compareFirmwareVersion only returns -1 or 1, so "> 0" means the version is at least 320.
        // "3.2.0" gives true.
        return compareFirmwareVersion(iHealthDevicesManager.getInstance().getIdps(this.deviceMac).getAccessoryFirmwareVersion(), 320) > 0;
    }

    // Reads an "x.y.z" version as x*100 + y*10 + z; -1 if below the given number or not parsable, else 1
    private int compareFirmwareVersion(String version, int threshold) {
        // find() matches x.y.z anywhere in the string, and only that match is split.
        Matcher matcher = Pattern.compile("\\d\\.\\d\\.\\d").matcher(version == null ? "" : version);
        if (matcher.find()) {
            String[] split = matcher.group().split("\\.");
            // Each part is one digit, so "3.2.0" gives 3*100 + 2*10 + 0 = 320. Any value equal to
            // the threshold counts as 1.
            return (Integer.parseInt(split[0]) * 100) + (Integer.parseInt(split[1]) * 10) + Integer.parseInt(split[2]) < threshold ? -1 : 1;
        }
        return -1;
    }

    @Override
    public void disconnect() {
        // While an upgrade is running, the upgrade manager is told to stop it, and
        // baseComm.disconnect is not called on this path.
        if (iHealthDevicesUpgradeManager.getInstance().isUpgradeState(this.deviceMac, this.deviceType)) {
            iHealthDevicesUpgradeManager.getInstance().stopUpgrade(this.deviceMac, this.deviceType);
        } else {
            this.baseComm.disconnect(this.deviceMac);
        }
    }

    @Override
    public void init() {
        // Requires acInsSet, so it must come before destroy().
        this.acInsSet.identify();
    }

    private void requestBatteryLevel() {
        this.acInsSet.getBatteryLevel();
    }

    private void requestA5() {
        this.acInsSet.a5Ins();
    }

    private void notifyInvalidState() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("error_num", 101);
            jSONObject.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.insCallback.onNotify(this.deviceMac, this.deviceType, "error_po", jSONObject.toString());
    }

    /**
     * Same payload shape as notifyInvalidState, but with the caller's code and text, such as 403
     * "Unsupported".
     */
    private void notifyError(int errorNum, String description) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("error_num", errorNum);
            jSONObject.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.insCallback.onNotify(this.deviceMac, this.deviceType, "error_po", jSONObject.toString());
    }

    public Po3Control(String userName, Context context, String clientId, BaseComm baseComm, String mac, String type, BaseCommCallback baseCommCallback, InsCallback insCallback) {
        this.baseComm = baseComm;
        this.deviceMac = mac;
        this.deviceType = type;
        this.insCallback = insCallback;
        this.acInsSet = new AcInsSet(userName, context, this.baseComm, this.deviceMac, clientId, this.deviceType, baseCommCallback, this.insCallback);
        this.commandCacheControl = new CommandCacheControl(this.deviceMac, this.deviceType, "error_po");
        // Registers the cache in the manager's map under this device's MAC.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(this.deviceMac, this.commandCacheControl);
    }
}
