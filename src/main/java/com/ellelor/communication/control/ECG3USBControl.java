/*
 * Drives a USB-connected device's instruction set through a per-device command cache. Each public
 * operation checks that insSet exists, wraps the matching instruction-set call in a
 * CommandCacheInterface, and hands it to the cache with a list of action names. When insSet is
 * missing, it reports error 500 through the InsCallback instead. The constructor must run first:
 * it builds both the instruction set and the cache, and registers the cache in the devices
 * manager's shared map under the mac. Firmware upgrade calls go through a separate UpDeviceControl
 * object that shares the same instruction set and cache.
 */
package com.ellelor.communication.control;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.ECG3USBInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ECG3USBControl implements DeviceControl {

    private final String tag = "ECG3USBControl";

    private Context context;
    private String mac;
    private ECG3USBInsSet insSet;
    private InsCallback callback;

    private CommandCacheControl commandCache;
    private String clientId;

    /**
     * Creates insSet and commandCache, and stores the cache in the manager's
     * commandCacheControlMap keyed by mac rather than by client id.
     */
    public ECG3USBControl(String type, BaseComm comm, Context context, String mac, String clientID, BaseCommCallback baseCommCallback, InsCallback insCallback) {
        this.context = context;
        this.mac = mac;
        this.clientId = clientID;
        insSet = new ECG3USBInsSet(type, comm, context, mac, clientID, baseCommCallback, insCallback);
        callback = insCallback;
        commandCache = new CommandCacheControl(mac, clientID, "action_error");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    @Override
    public void init() {
        // Identification is sent to the instruction set directly, not through the command cache.
        insSet.identify();
    }

    @Deprecated
    @Override
    public void disconnect() {
        // Destroys the instruction set directly, bypassing the command cache; insSet keeps its
        // reference afterwards.
        if (insSet != null) {
            insSet.destroy();
        }
    }

    @Deprecated
    @Override
    public void destroy() {

    }


    public void getCacheData() {
        if (insSet != null) {
            // Queued with a timeout value of -1; the cache receives the list
            // [action_get_cache_data, action_error].
            executeNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getCacheData();
                }
            }, "action_get_cache_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void deleteCacheData() {
        if (insSet != null) {
            // Two names follow the main action here, so the cache gets a three-entry list:
            // action_delete_cache_data, action_delete_data, action_error.
            executeNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.deleteCacheData();
                }
            }, "action_delete_cache_data", "action_delete_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void formatSDCard() {
        if (insSet != null) {
            executeNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.formatSDCard();
                }
            }, "action_format_sdcard", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void deleteAll() {
        if (insSet != null) {
            executeNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.deleteAll();
                }
            }, "action_delete_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    /**
     * The anonymous command captures the same fileNames array, not a copy, so the instruction set
     * receives whatever the array holds when the cache runs the command.
     */
    public void spliceWithFileNames(@NonNull final String[] fileNames) {
        if (insSet != null) {
            executeNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.spliceWithFileNames(fileNames);
                }
            }, "action_splicing_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void syncData() {
        if (insSet != null) {
            executeNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.syncData();
                }
            }, "action_sync_offline_data", "action_delete_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    /**
     * Both names are captured by the command unchanged; any meaning of the range is left to the
     * instruction set.
     */
    public void getFilterDataByFileName(String startFileName, String endFileName) {
        if (insSet != null) {
            executeNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getFilterDataByFileName(startFileName, endFileName);
                }
            }, "action_get_filter_files", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }


    /**
     * Upgrade operations for this device. judgeUpgrade and startUpgrade go through the cache with
     * the 4500 timeout value. stopUpgrade, setData, setInformation and setCurrentState call the
     * instruction set immediately, bypassing the cache.
     */
    private UpDeviceControl upgradeControl = new UpDeviceControl() {

        // Only stored and returned by the setter and getter below; nothing else in this class
        // reads it.
        String currentMac;

        @Override
        public void judgeUpgrade(final DeviceInfoCallback callback) {
            if (insSet != null) {
                executeWithTimeout(new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        // Here callback is the DeviceInfoCallback parameter, which shadows the
                        // outer InsCallback field of the same name.
                        insSet.queryInformation(callback);
                    }
                }, "action.up.device.up.info", "action.device.error");
            } else {
                notifyError(500, "Invalid state.");
            }

        }

        @Override
        public void startUpgrade() {
            if (insSet != null) {
                executeWithTimeout(new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.startUpdate();
                    }
                }, "action.up.device.finish.up", "action.up.device.stop.up", "action.device.error");
            } else {
                notifyError(500, "Invalid state.");
            }

        }

        @Override
        public void stopUpgrade() {
            if (insSet != null) {
                insSet.stopUpdate();
            } else {
                notifyError(500, "Invalid state.");
            }
        }

        @Override
        public void setData(FirmWare data, List<byte[]> info) {
            if (insSet != null) {
                insSet.setFirmWare(data, info);
            } else {
                notifyError(500, "Invalid state.");
            }
        }

        @Override
        public void setInformation(List<Byte> information) {
            if (insSet != null) {
                insSet.setInfo(information);
            } else {
                notifyError(500, "Invalid state.");
            }
        }

        @Override
        public String getCurrentMac() {
            return currentMac;
        }

        @Override
        public void setCurrentMac(String currentMac) {
            this.currentMac = currentMac;
        }

        @Override
        public void setCurrentState(boolean isUpdating) {
            if (insSet != null) {
                insSet.setCurrentState(mac, isUpdating);
            } else {
                notifyError(500, "Invalid state.");
            }

        }

        @Override
        public boolean isUpgradeState() {
            // Returns false when there is no instruction set; otherwise it returns the instruction
            // set's recorded state for this control's mac, not for currentMac.
            return insSet != null && insSet.getCurrentState(mac);
        }
    };

    /**
     * Builds the action list with the main action first and the extra names after it in argument
     * order, then submits it with a timeout value of -1. For example, ("action_sync_offline_data",
     * "action_delete_data", "action_error") becomes [action_sync_offline_data, action_delete_data,
     * action_error].
     */
    private void executeNoTimeout(CommandCacheInterface command, String action, String... exception) {

        List<String> liseStr = new ArrayList<String>(1);
        liseStr.add(action);
        liseStr.addAll(Arrays.asList(exception));
        commandCache.commandExecuteInsSet(liseStr, -1, command);
    }

    /**
     * Builds the list the same way as executeNoTimeout but passes 4500 as the timeout value.
     */
    private void executeWithTimeout(CommandCacheInterface command, String action, String... exception) {

        List<String> liseStr = new ArrayList<String>(1);
        liseStr.add(action);
        liseStr.addAll(Arrays.asList(exception));
        commandCache.commandExecuteInsSet(liseStr, 4500, command);
    }

    /**
     * Logs the description as a warning, then sends {error_number, description} as a JSON string
     * under action_error for this mac and client id. If building the JSON throws, the catch only
     * prints the stack trace and no notification is sent.
     */
    private void notifyError(int errorNum, String description) {
        Log.w(tag, description);
        try {
            JSONObject result = new JSONObject();
            result.put("error_number", errorNum);
            result.put("description", description);
            callback.onNotify(mac, clientId, "action_error", result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike the cache and file commands above, this query is submitted with the 4500 timeout
     * value.
     */
    public void getIdps() {
        if (insSet != null) {
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getIdps();
                }
            }, "action_get_idps", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    /**
     * get up device control
     *
     * @return UpDeviceControl
     */
    @Deprecated
    public UpDeviceControl getUpDeviceControl() {
        // Returns the same upgradeControl instance on every call.
        return upgradeControl;
    }
}
