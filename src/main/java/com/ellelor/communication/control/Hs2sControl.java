/*
 * Drives an HS2S scale by turning each public request into an instruction on an Hs2sInsSet, handed
 * to a per-device CommandCacheControl together with the action names tied to that request and a
 * wait time. The constructor builds the instruction set and the cache for one mac and registers
 * the cache in the shared device manager's map. Methods that take a user ID first check it is 16
 * characters long, and the user-info methods read the hardware version from the IDPS record to
 * choose between two instruction variants. The upDeviceControl object exposes the firmware-upgrade
 * steps and routes its queued steps through the same cache.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.Hs2sInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HS2S control
 */
public class Hs2sControl implements DeviceControl {

    /**
     * Used here only by disconnect; the same link is also handed to the instruction set at
     * construction.
     */
    private BaseComm baseComm;

    /**
     * Built once in the constructor; the null checks before each request guard the upgrade and
     * request paths rather than reflect any reassignment shown here.
     */
    private Hs2sInsSet insSet;

    private Context context;

    /**
     * One cache per control instance; every request below, including the upgrade steps, goes
     * through it.
     */
    private CommandCacheControl commandCacheControl;

    private InsCallback insCallback;

    /**
     * Read by every request, error report and disconnect, and rewritable through setCurrentMac, so
     * all of them follow the latest value.
     */
    private String mac;

    private final String clientId;

    /**
     * Shared between createOrUpdateUserInfo and specifyOnlineUsers and kept across calls: it is
     * replaced only on a successful IDPS parse, so a failed parse leaves the previous version in
     * place.
     */
    private String hardwareVersion;

    /**
     * Adapter for the firmware-upgrade flow; the info query and the upgrade start go through the
     * command cache, while state, data and stop calls go straight to the instruction set.
     */
    private UpDeviceControl upDeviceControl = new UpDeviceControl() {
        @Override
        public String getCurrentMac() {
            return mac;
        }

        @Override
        public boolean isUpgradeState() {
            // Reports false when no instruction set exists; otherwise asks it for the state stored
            // against the current mac.
            return insSet != null && insSet.getCurrentState(mac);
        }

        @Override
        public void judgeUpgrade(final DeviceInfoCallback deviceInfoCallback) {
            // Queues the device information query with a 4500 ms wait, listing the up-info and
            // device-error actions.
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action.up.device.up.info",
                    "action.device.error"), 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.queryInformation(deviceInfoCallback);
                }
            });
        }

        @Override
        public void setCurrentMac(String mac) {
            // Changes the mac used by this whole control, not only the upgrade adapter, since
            // every method reads the same field.
            Hs2sControl.this.mac = mac;
        }

        @Override
        public void setCurrentState(boolean state) {
            insSet.setCurrentState(mac, state);
        }

        @Override
        public void setData(FirmWare firmWare, List<byte[]> datas) {
            insSet.setFirmWare(firmWare, datas);
        }

        @Override
        public void setInformation(List<Byte> information) {
            insSet.setInfo(information);
        }

        @Override
        public void startUpgrade() {
            // Unlike every other queued request in this class, this one passes -1 instead of 4500
            // as the wait time, and lists finish, stop and two error actions.
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up",
                    "action.up.device.stop.up", "action.device.error", "error_bp"), -1L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.startUpdate();
                }
            });
        }

        @Override
        public void stopUpgrade() {
            // Sent directly, without going through the command cache.
            insSet.stopUpdate();
        }
    };

    /**
     *
     * @param context:
     * Context
     * @param baseComm:
     * Communication protocol management
     * @param deviceType:
     * Device type
     * @param mac:
     * Device address of HS2S
     * @param clientID:
     * App specify for ID
     * @param insCallback:
     * A callback which receiving action_error command correlated with communication.
     * @param baseCommCallback:
     * A callback which monitors connection status changes
     */
    public Hs2sControl(Context context, BaseComm baseComm, String deviceType, String mac, String clientID, InsCallback insCallback, BaseCommCallback baseCommCallback) {
        this.clientId = clientID;
        this.context = context;
        this.mac = mac;
        this.baseComm = baseComm;
        this.insCallback = insCallback;
        // The instruction set receives both callbacks, so device replies and connection changes
        // reach the caller through it.
        insSet = new Hs2sInsSet(deviceType, baseComm, context, mac,clientID, baseCommCallback,insCallback);
        commandCacheControl = new CommandCacheControl(mac,clientID, null);
        // The cache is registered under the mac given at construction; later setCurrentMac calls
        // do not touch this entry.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac,commandCacheControl);
    }

    //Check ID length
    private boolean checkIdLength(String id) {
        // Requires exactly 16 characters; a null id throws NullPointerException here because
        // length() is called on it.
        if (id.length() != 16) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("error_num", 1);
                obj.put("describe", "Error,the length of ID must be 16.");
                // The caller learns of the rejection only through the callback as action_error
                // with error_num 1; no instruction is queued.
                insCallback.onNotify(mac,clientId, "action_error",obj.toString());
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns 1 when the first single-digit x.y.z found in the text is at least 6.0.0, and -1
     * otherwise, including when no such pattern is present, as for an empty string.
     */
    private int checkFirmware(String fw){
        // find() matches the pattern anywhere in the string, and only that match is split and
        // parsed.
        Pattern pattern = Pattern.compile("\\d\\.\\d\\.\\d");
        Matcher matcher = pattern.matcher(fw);
        if (matcher.find( )) {
            String[] fwArray = matcher.group().split("\\.");
            Log.i("Bg1sControl", "checkFirmware: "+fw);
            // Each digit is weighted by place, so "V6.0.2" yields 6*100 + 0*10 + 2 = 602.
            int a = Integer.parseInt(fwArray[0]) * 100 + Integer.parseInt(fwArray[1]) * 10 + Integer.parseInt(fwArray[2]);
            // With the weighting above, 600 corresponds to version 6.0.0; "5.9.9" gives 599 and
            // returns -1.
            if (a < 600){
                return -1;
            }else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    /**
     *
     * @param userName:
     * ID
     * @param weight:
     * Weight
     * @param height:
     * Height
     * @param sex:
     * Gender
     * @param age:
     * Age
     * @param peopleType:
     * People type
     * @param unit:
     * Unit
     */
    public void createOrUpdateUserInfo(final String userName, final float weight, final int height, final int sex, final int age, final int peopleType, final int unit) {
        // An ID of the wrong length stops here, after the error callback, and nothing is queued.
        if (checkIdLength(userName)) {
            // IDPS is fetched fresh on every call so the version reflects the latest record held
            // by the manager.
            String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
            try {
                // getString throws JSONException when the key is absent or the record is not a
                // JSON object, which lands in the catch below.
                hardwareVersion = new JSONObject(idps).getString("hardwareversion");
            } catch (JSONException e) {
                e.printStackTrace();
                // An empty version makes checkFirmware return -1, so the plain variant is chosen
                // when no version was ever read.
                if (hardwareVersion == null) {
                    hardwareVersion = "";
                }
            }
            if (insSet != null) {
                // Listed actions: the matching success action, the generic error and the
                // communication timeout, with a 4500 ms wait, the same set used by most requests
                // below.
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_create_or_update_user_info", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        // The version is read from the field inside the listener, not copied into
                        // a local when the request is queued.
                        if (checkFirmware(hardwareVersion)>0){
                            // Firmware 6.0.0 and later gets the HR variant with an extra trailing
                            // argument of 1; older or unknown versions get the plain call.
                            insSet.createOrUpdateUserInfoHR(userName, weight, height, sex, age, peopleType, unit, 1);
                        }else {
                            insSet.createOrUpdateUserInfo(userName, weight, height, sex, age, peopleType, unit);
                        }
                    }
                });
            }
        }
    }

    /**
     * Specify online user
     * @param userName:
     * ID
     * @param weight:
     * Weight
     * @param height:
     * Height
     * @param sex:
     * Gender
     * @param age:
     * Age
     * @param peopleType:
     * People type
     * @param unit:
     * Unit
     */
    public void specifyOnlineUsers(final String userName, final float weight, final int height, final int sex, final int age, final int peopleType, final int unit) {
        // Same validation and version lookup as createOrUpdateUserInfo; only the action name and
        // the two instruction variants differ.
        if (checkIdLength(userName)) {
            String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
            try {
                hardwareVersion = new JSONObject(idps).getString("hardwareversion");
            } catch (JSONException e) {
                e.printStackTrace();
                if (hardwareVersion == null) {
                    hardwareVersion = "";
                }
            }
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_specify_users", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        // Same threshold as above: firmware 6.0.0 or later selects the HR variant.
                        if (checkFirmware(hardwareVersion)>0){
                            insSet.specifyOnlineUsersHR(userName, weight, height, sex, age, peopleType, unit,1);
                        }else {
                            insSet.specifyOnlineUsers(userName, weight, height, sex, age, peopleType, unit);
                        }
                    }
                });
            }
        }
    }

    /**
     * Specify anonymous user
     */
    public void specifyTouristUsers() {
            // No ID is involved, so no length check; it shares the action_specify_users action
            // with specifyOnlineUsers.
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_specify_users", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.specifyTouristUsers();
                    }
                });
            }
    }

    /**
     * Get device info
     */
    public void getDeviceInfo() {
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_device_info", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getDeviceInfo();
                    }
                });
            }
    }

    /**
     * Get user info
     */
    public void getUserInfo() {
        if (insSet != null) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_user_info", "action_error",
                    "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getUserInfo();
                }
            });
        }
    }

    /**
     * Get offline data count
     */
    public void getOfflineDataCount(final String ... id) {
            // The IDs are passed through unchanged with no length check, and an empty argument
            // list is forwarded as an empty array.
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_history_data_num", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getOfflineDataCount(id);
                    }
                });
            }
    }


    /**
     * Get anonymous data count
     */
    public void getAnonymousDataCount() {
        if (insSet != null) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_anonymous_data_num", "action_error",
                    "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getAnonymousDataCount();
                }
            });
        }
    }

    /**
     * Get anonymous user data
     */
    public void getAnonymousData() {
        if (insSet != null) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_anonymous_data", "action_error",
                    "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getAnonymousData();
                }
            });
        }
    }

    /**
     * Return IDPS information
     */
    public String getIDPS() {

        // Not queued: returns whatever IDPS string the manager currently holds for the current
        // mac.
        return iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
    }

    /**
     * Get offline data of the given ID
     * @param userName:
     * ID
     */
    public void getOfflineData(final String userName) {
        // Invalid IDs are reported through the error callback and nothing is queued.
        if (checkIdLength(userName) )  {
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_history_data", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getOfflineData(userName);
                    }
                });
            }
        }
    }

    /**
     * Manually switch BLE light
     */
    public void setBleLight() {
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_set_ble_light" , "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.setBleLight();
                    }
                });
            }
    }

    /**
     * Delete offline data of the given ID
     * @param userName:
     * ID
     */
    public void deleteOfflineData(final String userName) {
        // Same 16-character check as getOfflineData before the delete is queued.
        if (checkIdLength(userName) )  {
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_delete_history_data", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.deleteOfflineData(userName);
                    }
                });
            }
        }
    }

    /**
     * Delete user info of the given ID
     * @param userName:
     * ID
     */
    public void deleteUserInfo(final String userName) {
        // Same 16-character check; the user's data is removed by deleteOfflineData, not here.
        if (checkIdLength(userName) )  {
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_delete_user_info", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.deleteUserInfo(userName);
                    }
                });
            }
        }
    }

    /**
     * Delete all anonymous user data
     */
    public void deleteAnonymousData() {
        // Takes no ID, so it queues immediately whenever the instruction set exists.
        if (insSet != null) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_delete_anonymous_data", "action_error",
                    "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.deleteAnonymousData();
                }
            });
        }
    }

    /**
     * Switch start heart rate test
     */
    public void startHeartRateMode() {
            // Start and stop use separate action names, so each waits for its own response.
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_start_heartrate_measure", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.startHeartRateMode();
                    }
                });
            }
    }

    /**
     * Switch to stop heart rate test
     */
    public void stopHeartRateMode() {
            if (insSet != null) {
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_stop_heartrate_measure", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        Log.e("Bg1sControl", "stopHeartRateMode");
                        insSet.stopHeartRateMode();
                    }
                });
            }
    }

    /**
     * Set unit
     * @param value:
     * Unit
     */
    public void setUnit(final int value) {
        if ( insSet != null) {
            // Unlike the other requests, the listed action carries a success suffix.
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_set_unit_success", "action_error",
                    "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.setUnit(value);
                }
            });
        }
    }

    /**
     * Restore factory settings
     */
    public void restoreFactorySettings() {
            if (insSet != null) {
                // Queued like the other requests, with the same 4500 ms wait and error actions.
                commandCacheControl.commandExecuteInsSet(Arrays.asList("action_restore_factory_settings", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.restoreFactorySettings();
                    }
                });
        }
    }

    /**
     * Get battery power
     */
    public void getBattery() {
            if (insSet != null) {
                // The battery request is tied to the battery_hs action rather than a name
                // beginning with action_.
                commandCacheControl.commandExecuteInsSet(Arrays.asList("battery_hs", "action_error",
                        "action_communication_timeout"), 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getBattery();
                    }
                });
            }
    }

    /**
     * Initialize the instruction set
     */
    @Override
    public void init() {
        if (insSet != null) {
            // Sent directly to the instruction set, not through the command cache.
            insSet.identify();
        }
    }

    @Override
    public void destroy() {
        // destroy and disconnect have the same effect in this class.
        disconnect();
    }

    @Override
    public void disconnect() {
        // Disconnects the current mac field, which may differ from the construction mac if
        // setCurrentMac was called.
        if (baseComm != null) {
            baseComm.disconnect(mac);
        }
    }

    /**
     * Returns the same adapter instance on every call.
     */
    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

}
