/*
 * Front end for one PT3SBT thermometer connection. Each public request first checks that the
 * instruction set still exists. If it does, the request queues a closure with the command cache
 * under its action name plus the shared error action, and the cache later runs that closure, which
 * calls into Pt3sbtInsSet. If the instruction set has been released, the request reports error 101
 * through the InsCallback instead. Firmware upgrade goes through the UpDeviceControl returned by
 * getUpDeviceControl, which shares the same mac, instruction set and command cache.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.Pt3sbtInsSet;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Pt3sbtControl implements DeviceControl {
    private static final String logTag = "Pt3sbtControl";
    private BaseComm baseComm;
    private Pt3sbtInsSet insSet;
    private CommandCacheControl commandCache;
    private InsCallback insCallback;

    /**
     * Anonymous upgrade adapter. It reads the outer mac field on every call, so setCurrentMac also
     * changes the address used by disconnect and by error notifications.
     */
    public UpDeviceControl mUpDeviceControl = new UpDeviceControl() {
        @Override
        public String getCurrentMac() {
            return mac;
        }

        @Override
        public void setCurrentMac(String mac) {
            Pt3sbtControl.this.mac = mac;
        }

        @Override
        public boolean isUpgradeState() {
            // Returns false rather than failing once destroy has cleared the instruction set.
            return insSet != null && insSet.getCurrentState(mac);
        }

        @Override
        public void setCurrentState(boolean start) {
            insSet.setCurrentState(mac, start);
        }

        @Override
        public void setData(FirmWare firmWare, List<byte[]> dataList) {
            insSet.setFirmWare(firmWare, dataList);
        }

        @Override
        public void judgeUpgrade(final DeviceInfoCallback deviceInfoCallback) {
            // Queues the information query under the upgrade-info and error actions, with the same
            // 4500 value that sendCommand uses.
            commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.up.info", "action.device.error", "error_number"), 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.queryInformation(deviceInfoCallback);
                }
            });
        }

        @Override
        public void setInformation(List<Byte> info) {
            insSet.setInfo(info);
        }

        @Override
        public void startUpgrade() {
            // Queues the transfer under both the finish and the stop actions; unlike the other
            // queued commands it passes -1 instead of 4500.
            commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up", "action.up.device.stop.up", "action.device.error", "error_number"), -1L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.startUpdate();
                }
            });
        }

        @Override
        public void stopUpgrade() {
            insSet.stopUpdate();
        }
    };
    private String mac;
    private final String clientId;

    /**
     * ClientID and clientId are separate parameters and both reach the instruction set; only
     * clientId is kept here for notifications and the cache.
     */
    public Pt3sbtControl(String ClientID, Context context, String keyID, BaseComm comm, String mac, final String clientId, BaseCommCallback baseCommCallback, InsCallback insCallback) {
        this.baseComm = comm;
        this.mac = mac;
        this.clientId = clientId;
        this.insCallback = insCallback;
        insSet = new Pt3sbtInsSet(ClientID, context, baseComm, mac, keyID, clientId, baseCommCallback, insCallback);
        this.commandCache = new CommandCacheControl(mac, clientId, "action_error_pt3sbt");
        // Registers this control's cache in the shared manager under the device mac, so lookups by
        // mac elsewhere reach this same cache instance.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    /*
     * Releases the instruction set.
     */
    @Override
    @Deprecated
    public void destroy() {
        // After this runs, every guarded command below reports error 101 instead of sending.
        if (insSet != null) {
            insSet = null;
        }
    }

    @Override
    public void disconnect() {
        // Disconnects by the current mac, which setCurrentMac may have changed since construction.
        baseComm.disconnect(mac);
    }

    @Override
    public void init() {
        insSet.identify();
    }

    public UpDeviceControl getUpDeviceControl() {
        return mUpDeviceControl;
    }

    /**
     * * send action_get_battery .
     */
    public void getBattery() {
        if (insSet != null) {
            // Every command method follows this pattern: the insSet check happens now, but the
            // closure runs later, when the cache calls commandListener.
            sendCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getBattery();
                }
            }, "action_get_battery", "action_error_pt3sbt");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * * send action_set_time .
     */
    public void setTime() {
        if (insSet != null) {
            sendCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.setTime();
                }
            }, "action_set_time", "action_error_pt3sbt");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * * send action_get_unit .
     */
    public void getUnit() {
        if (insSet != null) {
            sendCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getUnit();
                }
            }, "action_get_unit", "action_error_pt3sbt");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * * send action_set_unit .
     *
     * @param unit
     */
    public void setUnit(final Pt3sbtProfile.PT3SBT_UNIT unit) {
        if (insSet != null) {
            sendCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // The device takes 1 for Centigrade and 2 for any other unit value, including
                    // null.
                    if (unit == Pt3sbtProfile.PT3SBT_UNIT.Centigrade) {
                        insSet.setUnit(1);
                    } else {
                        insSet.setUnit(2);
                    }
                }
            }, "action_set_unit", "action_error_pt3sbt");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * * send action_get_history_count .
     */

    public void getHistoryCount() {
        if (insSet != null) {
            sendCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getHistoryCount();
                }
            }, "action_get_history_count", "action_error_pt3sbt");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * * send action_get_history_data .
     */
    public void getHistoryData() {
        if (insSet != null) {
            sendCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getHistoryData();
                }
            }, "action_get_history_data", "action_error_pt3sbt");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * * send action_delete_history_data .
     */
    public void deleteHistory() {
        if (insSet != null) {
            sendCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.deleteHistory();
                }
            }, "action_delete_history_data", "action_error_pt3sbt");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * * send action_get_factory_data .
     */
    public void getFactoryData() {
        if (insSet != null) {
            sendCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getFactoryData();
                }
            }, "action_get_factory_data", "action_error_pt3sbt");
        } else {
            notifyInvalidState();
        }
    }


    /**
     * Builds the action list with the primary action first, e.g. getBattery gives
     * [action_get_battery, action_error_pt3sbt], and queues it with a 4500 value; the cache, not
     * this method, decides when commandListener runs.
     */
    private void sendCommand(CommandCacheInterface commandCacheListener, String command_1, String... cmd) {
        List<String> commandList = new ArrayList(1);
        commandList.add(command_1);
        commandList.addAll(Arrays.asList(cmd));
        commandCache.commandExecuteInsSet(commandList, 4500L, commandCacheListener);
    }

    /**
     * Emits {error_number: 101, description: Invalid state.} under the shared error action, tagged
     * with the current mac and clientId.
     */
    private void notifyInvalidState() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_number", 101);
            jsonObject.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, clientId, "action_error_pt3sbt", jsonObject.toString());
    }
}
