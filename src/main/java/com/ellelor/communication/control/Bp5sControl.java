/*
 * Drives one BP5S blood-pressure monitor, identified by its MAC address, by turning each public
 * request into a device instruction on an A1InsSet_Bp5s. Most requests go through a per-device
 * CommandCacheControl together with the names of the notify actions tied to that request. The
 * cache is registered with the device manager at construction. Once destroy has cleared the
 * instruction set, every request reports an "error_bp" notice instead. A nested UpDeviceControl
 * lets firmware-upgrade code use the same IdentifyIns object that the instruction set was built
 * with.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.A1InsSet_Bp5s;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.IdentifyIns;
import com.ellelor.communication.ins.IdentifyInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.manager.iHealthDevicesUpgradeManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Bp5sControl implements DeviceControl {
    private CommandCacheControl commandCache;
    private Context context;
    private BaseComm comm;
    /**
     * Starts null and is read and written only through the upgrade control's getCurrentMac and
     * setCurrentMac; nothing else in this class touches it.
     */
    private String currentMac = null;
    private final String clientId;
    private IdentifyInterface identify;
    private InsCallback insCallback;
    private String mac;
    /**
     * Null after destroy; every public command checks it first and reports error 101 instead of
     * touching the device.
     */
    private A1InsSet_Bp5s insSet;

    public Bp5sControl(Context context, BaseComm comm, String type, String mac, String clientId, BaseCommCallback commCallback, InsCallback insCallback) {
        this.comm = comm;
        this.context = context;
        this.mac = mac;
        this.clientId = clientId;
        this.insCallback = insCallback;
        this.identify = new IdentifyIns();
        // The same IdentifyIns instance goes into the instruction set and into the identify field,
        // so the upgrade control below and the instruction set share it.
        this.insSet = new A1InsSet_Bp5s(context, comm, type, mac, clientId, this.insCallback, commCallback, false, this.identify);
        this.commandCache = new CommandCacheControl(mac, clientId, null);
        // Keyed by MAC, so creating a second control for the same device replaces the earlier
        // cache in the manager's map.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, this.commandCache);
    }

    /**
     * Sends {"error":101,"description":"Invalid state."} as an "error_bp" notice. A JSONException
     * from put is only printed, and the object is still sent with whatever was put before the
     * failure.
     */
    private void notifyInvalidState() {
        JSONObject bpData = new JSONObject();
        try {
            bpData.put("error", 101);
            bpData.put("description", "Invalid state.");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        this.insCallback.onNotify(this.mac, this.clientId, "error_bp", bpData.toString());
    }

    @Override
    public void disconnect() {
        Log.i("Bp5sControl", "bp5control disconnect");
        // While an upgrade is running for this device, only the upgrade is stopped, and
        // comm.disconnect is not called in that branch.
        if (iHealthDevicesUpgradeManager.getInstance().isUpgradeState(this.mac, this.clientId)) {
            iHealthDevicesUpgradeManager.getInstance().stopUpgrade(this.mac, this.clientId);
        } else {
            this.comm.disconnect(this.mac);
        }
    }

    // Returns 1 if the "x.y.z" version, read as xyz, is at least value; otherwise -1.
    private int compareVersion(String version, int value) {
        int result = -1;
        Pattern pattern = Pattern.compile("\\d\\.\\d\\.\\d");
        Matcher matcher = pattern.matcher(version == null ? "" : version);
        // A null version becomes "" and finds no match, so the result stays -1. Only single digits
        // are matched: "2.0.1" gives 201, which is at least 200, so the result is 1. "1.9.9" gives
        // 199, so the result is -1. "1.10.3" contains no d.d.d run at all, so it also gives -1.
        if (matcher.find()) {
            String[] strr = matcher.group().split("\\.");
            int software = (Integer.parseInt(strr[0]) * 100) + (Integer.parseInt(strr[1]) * 10) + Integer.parseInt(strr[2]);
            result = software >= value ? 1 : -1;
        }
        return result;
    }

    @Override
    public void init() {
        // Starts the identification exchange directly, without going through the command cache as
        // the commands below do.
        this.insSet.identify();
    }

    @Override
    public void destroy() {
        // The null check makes a second destroy call do nothing.
        if (this.insSet != null) {
            this.insSet.destroy();
            this.insSet = null;
        }
    }

    public void startMeasure() {
        if (this.insSet != null) {
            // Measurement commands pass -1 as the time limit, where the short queries below pass
            // 4500.
            List<String> list = Arrays.asList("online_result_bp", "interrupted_bp", "stop", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, -1L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    Bp5sControl.this.insSet.startMeasure();
                }
            });
            return;
        }
        notifyInvalidState();
    }

    /**
     * Forwards the pressure values, heartbeat and unit to the instruction set unchanged; no range
     * checks are made here.
     */
    public void startMeasure(final int HighPre, final int LowPre, final int Heartbeat, final int Unit) {
        if (this.insSet != null) {
            List<String> list = Arrays.asList("online_result_bp", "interrupted_bp", "stop", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, -1L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    Bp5sControl.this.insSet.startMeasure(HighPre, LowPre, Heartbeat, Unit);
                }
            });
            return;
        }
        notifyInvalidState();
    }

    public void getFunctionInfo() {
        if (this.insSet != null) {
            List<String> list = Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // The version is looked up by MAC when the cached command runs, not when
                    // getFunctionInfo is called.
                    String accessoryHardwareVersion = iHealthDevicesManager.getInstance().getIdps(Bp5sControl.this.mac).getAccessoryHardwareVersion();
                    // For example, "1.0.5" gives 105, which is below 200, so the old query is
                    // sent; "2.0.0" gives 200, so the new one is sent. A missing or unmatched
                    // version yields -1 and also takes the old query.
                    if (Bp5sControl.this.compareVersion(accessoryHardwareVersion, 200) < 0) {
                        Bp5sControl.this.insSet.getFunctionInfo();
                    } else {
                        Bp5sControl.this.insSet.getFunctionInfoNew();
                    }
                }
            });
            return;
        }
        notifyInvalidState();
    }

    public void setMode(final int mode) {
        if (this.insSet != null) {
            List<String> list = Arrays.asList("action_set_mode", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Mode 0 turns offline data off and mode 1 turns it on; any other value still
                    // queues the command but sends nothing to the device.
                    if (mode == 0) {
                        Bp5sControl.this.insSet.setOffLineDataOpen(false);
                    } else if (mode == 1) {
                        Bp5sControl.this.insSet.setOffLineDataOpen(true);
                    }
                }
            });
            return;
        }
        notifyInvalidState();
    }

    public void setUnitDisplay(final int unit) {
        if (this.insSet != null) {
            List<String> list = Arrays.asList("action_show_unit_display", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    Bp5sControl.this.insSet.setUnitDisplay(unit);
                }
            });
            return;
        }
        notifyInvalidState();
    }

    public void getBattery() {
        if (this.insSet != null) {
            List<String> list = Arrays.asList("battery_bp", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    Bp5sControl.this.insSet.getBattery();
                }
            });
            return;
        }
        notifyInvalidState();
    }

    public void getOfflineData() {
        if (this.insSet != null) {
            List<String> list = Arrays.asList("historicaldata_bp", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // getOfflineData and getOfflineDataNum both set memory size 1 and call
                    // getOfflineDataNum. They differ only in this getOfflineData flag (true here,
                    // false there) and in the action names they pass.
                    Bp5sControl.this.insSet.getOfflineData = true;
                    Bp5sControl.this.insSet.setMemory_Size(1);
                    Bp5sControl.this.insSet.getOfflineDataNum();
                }
            });
            return;
        }
        notifyInvalidState();
    }

    public void getOfflineDataNum() {
        if (this.insSet != null) {
            List<String> list = Arrays.asList("offlinenum", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    Bp5sControl.this.insSet.getOfflineData = false;
                    Bp5sControl.this.insSet.setMemory_Size(1);
                    Bp5sControl.this.insSet.getOfflineDataNum();
                }
            });
            return;
        }
        notifyInvalidState();
    }

    public void deleteMemoryData() {
        if (this.insSet != null) {
            List<String> list = Arrays.asList("action_delete_all_memory_success", "error_bp", "action_communication_timeout");
            this.commandCache.commandExecuteInsSet(list, 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    Bp5sControl.this.insSet.deleteMemoryData();
                }
            });
            return;
        }
        notifyInvalidState();
    }

    public void interruptMeasure() {
        if (this.insSet != null) {
            // Sent directly rather than through the command cache, so no action list or time limit
            // applies to it.
            this.insSet.interruptMeasure();
        } else {
            notifyInvalidState();
        }
    }

    /**
     * The upgrade manager reaches this adapter through getUpDeviceControl. Its calls are forwarded
     * to the shared identify object, passing this device's MAC where a state is read or set.
     */
    private UpDeviceControl upDeviceControl = new UpDeviceControl() {
        @Override
        public void stopUpgrade() {
            Bp5sControl.this.identify.stopUpdate();
        }

        @Override
        public void startUpgrade() {
            List<String> list = Arrays.asList("action.up.device.finish.up", "action.up.device.stop.up", "action.device.error", "error_bp");
            // Upgrade start waits on the finish, stop and error actions with a -1 time limit,
            // while judgeUpgrade below passes 4500.
            Bp5sControl.this.commandCache.commandExecuteInsSet(list, -1L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    Bp5sControl.this.identify.startUpdate();
                }
            });
        }

        @Override
        public void setData(FirmWare firmWare, List<byte[]> list) {
            Bp5sControl.this.identify.setFirmWare(firmWare, list);
        }

        @Override
        public void setInformation(List<Byte> list) {
            Bp5sControl.this.identify.setInfo(list);
        }

        @Override
        public String getCurrentMac() {
            return Bp5sControl.this.currentMac;
        }

        @Override
        public boolean isUpgradeState() {
            // Returns false once destroy has cleared insSet, even if identify still records an
            // upgrade state for this MAC.
            return Bp5sControl.this.insSet != null && Bp5sControl.this.identify.getCurrentState(Bp5sControl.this.mac);
        }

        @Override
        public void setCurrentState(boolean state) {
            Bp5sControl.this.identify.setCurrentState(Bp5sControl.this.mac, state);
        }

        @Override
        public void setCurrentMac(String currentMac) {
            Bp5sControl.this.currentMac = currentMac;
        }

        @Override
        public void judgeUpgrade(final DeviceInfoCallback callback) {
            List<String> list = Arrays.asList("action.up.device.up.info", "action.device.error");
            Bp5sControl.this.commandCache.commandExecuteInsSet(list, 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    Bp5sControl.this.identify.queryInformation(callback);
                }
            });
        }
    };

    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }
}
