/*
 * Controls the A6InsSet instruction set through a command cache, using the same pattern as the USB
 * control. Each guarded operation checks insSet, wraps the instruction call in a
 * CommandCacheInterface and submits it with a list of action names and a timeout value; when
 * insSet is null it reports error 101 through the InsCallback. The constructor registers the cache
 * in the devices manager's map under clientId. destroy clears insSet, after which every guarded
 * operation reports the invalid state instead of reaching the instruction set. disconnect consults
 * the upgrade manager first, so an upgrade in progress is stopped instead of the link being cut.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.A6InsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.manager.iHealthDevicesUpgradeManager;
import com.ellelor.communication.utils.FirmWare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: hs2.0设备指令集控制类
 */
public class Hs2Control implements DeviceControl {

    private A6InsSet insSet;
    private String mac, clientId;
    private InsCallback callback;
    private BaseComm comm;
    private CommandCacheControl commandCache;

    public Hs2Control(String name, Context context, final BaseComm comm, final String clientId, String mac, BaseCommCallback baseCallback, InsCallback insCallback) {
        this.comm = comm;
        this.clientId = clientId;
        this.mac = mac;
        this.callback = insCallback;
        insSet = new A6InsSet(name, context, comm, clientId, mac, baseCallback, insCallback);
        // The cache is built with clientId before mac and is registered under clientId, not mac.
        commandCache = new CommandCacheControl(clientId, mac, "error_hs");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(clientId, commandCache);
    }

    @Override
    public void init() {
        insSet.identify();
    }

    @Deprecated
    @Override
    public void destroy() {
        // Clearing insSet after destroying it is what routes later guarded calls into
        // notifyInvalidState instead of the destroyed instruction set.
        if (insSet != null) {
            insSet.destroy();
            insSet = null;
        }
    }

    @Override
    public void disconnect() {
        // While the upgrade manager reports an upgrade for this clientId and mac, disconnect only
        // stops the upgrade and leaves the link open; otherwise it disconnects the comm for this
        // clientId.
        if (iHealthDevicesUpgradeManager.getInstance().isUpgradeState(clientId, mac)) {
            iHealthDevicesUpgradeManager.getInstance().stopUpgrade(clientId, mac);
        } else {
            comm.disconnect(clientId);
        }
    }

    public UpDeviceControl getUpDeviceControl() {
        return upgradeControl;
    }

    /**
     * Upgrade control for this device. startUpgrade is submitted with a timeout value of -1 and
     * judgeUpgrade with 4500. The remaining setters and stopUpgrade call the instruction set
     * directly.
     */
    private UpDeviceControl upgradeControl = new UpDeviceControl() {

        String currentMac;

        @Override
        public void judgeUpgrade(final DeviceInfoCallback infoCallback) {
            if (insSet != null) {
                executeWithTimeout(new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.queryInformation(infoCallback);
                    }
                }, "action.up.device.up.info", "action.device.error");
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public void setInformation(List<Byte> information) {
            if (insSet != null) {
                insSet.setInfo(information);
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public void setData(FirmWare firmWare, List<byte[]> info) {
            if (insSet != null) {
                insSet.setFirmWare(firmWare, info);
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public void startUpgrade() {
            if (insSet != null) {
                executeNoTimeout(new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.startUpdate();
                    }
                }, "action.up.device.finish.up", "action.up.device.stop.up", "action.device.error");
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public void stopUpgrade() {
            if (insSet != null) {
                insSet.stopUpdate();
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public void setCurrentState(boolean isUpgradeState) {
            if (insSet != null) {
                // Upgrade state is recorded here, and read in isUpgradeState, under clientId, the
                // same key the constructor uses for the cache map.
                insSet.setCurrentState(clientId, isUpgradeState);
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public boolean isUpgradeState() {
            return insSet != null && insSet.getCurrentState(clientId);
        }

        @Override
        public void setCurrentMac(String currentMac) {
            this.currentMac = currentMac;
        }

        @Override
        public String getCurrentMac() {
            return currentMac;
        }
    };

    /**
     * 获取电池电量
     */
    public void getBattery() {
        if (insSet != null) {
            // Submitted with the 4500 timeout value and the action list [battery_hs, error_hs].
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getBattery();
                }
            }, "battery_hs", "error_hs");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * 结束传输数据
     */
    public void getOfflineData() {
        if (insSet != null) {
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // The instruction sent is stopLink(2). The action list is
                    // action_historical_data_complete_hs and action_no_historical_data, followed
                    // by error_hs.
                    insSet.stopLink(2);
                }
            }, "action_historical_data_complete_hs", "action_no_historical_data", "error_hs");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * 开始测量命令
     *
     * @param unit   测量单位
     * @param userId 用户id
     */
    public void measureOnline(final int unit, final int userId) {
        if (insSet != null) {
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Unit and user id are set on the instruction set before stopLink(1) runs
                    // inside the same command, so both are in place when that call is made.
                    insSet.setUnitAndUserId(unit, userId);
                    insSet.stopLink(1);
                }
            }, "ready_measure_hs", "online_result_hs", "error_hs");
        } else {
            notifyInvalidState();
        }
    }


    /**
     * Puts action first and the extra names after it, then submits with a timeout value of 4500;
     * executeNoTimeout below differs only in passing -1.
     */
    private void executeWithTimeout(CommandCacheInterface command, String action, String... exception) {

        List<String> liseStr = new ArrayList<String>(1);
        liseStr.add(action);
        liseStr.addAll(Arrays.asList(exception));
        commandCache.commandExecuteInsSet(liseStr, 4500, command);
    }

    private void executeNoTimeout(CommandCacheInterface command, String action, String... exception) {

        List<String> liseStr = new ArrayList<String>(1);
        liseStr.add(action);
        liseStr.addAll(Arrays.asList(exception));
        commandCache.commandExecuteInsSet(liseStr, -1, command);
    }

    /**
     * Sends {error_num: 101, error_description: "Invalid state."} under error_hs. These keys
     * differ from the USB control's error_number and description, and here onNotify receives
     * clientId before mac.
     */
    private void notifyInvalidState() {
        JSONObject result = new JSONObject();
        try {
            result.put("error_num", 101);
            result.put("error_description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The notification is sent even when put threw, in which case the JSON string may lack one
        // or both fields.
        callback.onNotify(clientId, mac, "error_hs", result.toString());
    }

}
