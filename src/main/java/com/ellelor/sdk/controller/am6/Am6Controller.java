/*
 * Keeps one Am6Command per device MAC address and forwards app requests for AM6 devices to it.
 * identify creates the command, starts it on the BleDevice and stores it. Every command method
 * then looks up the MAC and silently does nothing, or returns 0 or an empty string, if no command
 * was stored. Device results come back through the single shared commandCallback into
 * dispatchReceive, which hands them to the DeviceCallback registered for that MAC. removeDevice
 * drops both map entries and the BLE device, so later calls behave as for an unknown device.
 */
package com.ellelor.sdk.controller.am6;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.am6.Am6Command;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

public class Am6Controller extends BleBaseController implements CommonController {
    /**
     * Keyed by MAC; filled only by identify and emptied only by removeDevice.
     */
    private Map<String, Am6Command> commandMap = new HashMap<>();

    /**
     * Independent of commandMap: a callback may be registered before or after identify, and it
     * survives a repeated identify for the same MAC.
     */
    private Map<String, DeviceCallback> callbackMap = new HashMap<>();

    /**
     * Used as a case label in DeviceController and passed twice to the scanner filter in init.
     */
    public static final String DeviceType = "AM6";
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-414d36563130";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-414d36563130";
    /**
     * The whole array goes to the scan filter, but initUUID uses only element 0 as the service
     * UUID.
     */
    public static final String[] ServiceUUID = new String[]{"636f6d2e-6a69-7561-6e2e-414d36563130"};

    public Am6Controller(){}

    public static class InstanceHolder {
        private static final Am6Controller INSTANCE = new Am6Controller();

        public static Am6Controller get() {
            return INSTANCE;
        }
    }

    public static Am6Controller getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Results for a MAC with no registered callback are dropped without error.
     */
    private void dispatchReceive(String mac, String tag, String result) {
        DeviceCallback deviceCallback = callbackMap.get(mac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(mac, tag, result);
        }
    }

    @Override
    public void init() {
        BleScanner.getInstance().addDeviceFilter(DeviceType, DeviceType, ServiceUUID);
    }

    public void addDeviceCallback(String mac, DeviceCallback deviceCallback) {
        callbackMap.put(mac, deviceCallback);
    }

    /**
     * One lambda serves every Am6Command, and the mac each command passes back selects the
     * callback. Field initializers run in declaration order, and this lambda reads callbackMap
     * only when invoked, so the map already exists by then.
     */
    private final CommandCallback commandCallback = (mac, tag, result) -> dispatchReceive(mac, tag, result);

    @Override
    public void initUUID(BleDevice bleDevice) {
        bleDevice.initUUID(ServiceUUID[0], WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String mac, BleDevice bleDevice) {
        // Calling identify again for the same MAC replaces the earlier command in the map, so the
        // old command can no longer be reached from here.
        Am6Command am6Command = new Am6Command(commandCallback);
        am6Command.identify(bleDevice);
        commandMap.put(mac, am6Command);
    }

    @Override
    public void disconnect(String mac) {
        // Leaves commandMap and callbackMap untouched, so the command and callback are still found
        // after disconnecting; only removeDevice clears them.
        super.disconnect(mac);
    }

    public void removeDevice(String mac) {
        commandMap.remove(mac);
        // Because the callback is also removed, results that still arrive for this MAC are dropped
        // by dispatchReceive.
        callbackMap.remove(mac);
        BleManager.getInstance().removeBleDevice(mac);
    }

    /*****************************Command code start********************************/

    public void appExitBackground(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.appExitBackground();
        }
    }

    public void bindUserFail(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.bindUserFail();
        }
    }

    /**
     * The userID array reference is passed straight through, with no length check here.
     */
    public void bindUserSuccess(String mac, byte[] userID) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.bindUserSuccess(userID);
        }
    }

    /**
     * hours is forwarded unchecked, and any range limit is left to Am6Command.
     */
    public void deleteData(String mac, int hours) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.deleteData(hours);
        }
    }

    public void findDevice(String mac, int time) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.findDevice(time);
        }
    }

    public void getActivityData(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getActivityData();
        }
    }

    public void getAlarmClockList(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getAlarmClockList();
        }
    }

    /**
     * Reads the battery field last stored on the command rather than querying the device. It also
     * returns 0 for a MAC that was never identified, so those two cases look alike.
     */
    public int getBattery(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            return command.battery;
        }
        return 0;
    }

    public int getBindStatus(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            return command.bindStatus;
        }
        return 0;
    }

    public void getBloodOxygenData(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getBloodOxygenData();
        }
    }

    public void getDailyData(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getDailyData();
        }
    }

    public void getDeviceInfoAndSyncTime(String mac, boolean shouldSync) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getDeviceInfoAndSyncTime(shouldSync);
        }
    }

    public void getDoNotDisturbMode(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getDoNotDisturbMode();
        }
    }

    /**
     * Returns the string field held on the command, or an empty string for an unknown MAC.
     */
    public String getFirmwareVersion(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            return command.firmwareVersion;
        }
        return "";
    }

    public String getHardwareVersion(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            return command.hardwareVersion;
        }
        return "";
    }

    public void getHeartRateData(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getHeartRateData();
        }
    }

    /**
     * Forwards to the command's getRaiseToLight; the Remind suffix exists only at this level.
     */
    public void getRaiseToLightRemind(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getRaiseToLight();
        }
    }

    public String getSdkVersion(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            return command.sdkVersion;
        }
        return "";
    }

    public void getSedentaryRemind(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getSedentaryRemind();
        }
    }

    public void getSleepData(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getSleepData();
        }
    }

    public void getStepData(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getStepData();
        }
    }

    public void getTargetRemind(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getTargetRemind();
        }
    }

    public void getTime(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getTime();
        }
    }

    public void getWearHand(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.getWearHand();
        }
    }

    /**
     * Returns an int rather than a boolean, and 0 also covers an unidentified MAC.
     */
    public int isCharged(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            return command.isCharged;
        }
        return 0;
    }

    /**
     * All five values are forwarded unchanged, and len is not compared with the array lengths
     * here.
     */
    public void notifyMessage(String mac, long utc, int type, int len, byte[] appInfoArray, byte[] infoArray) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.notifyMessage(utc, type, len, appInfoArray, infoArray);
        }
    }

    public void readySyncData(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.readySyncData();
        }
    }

    public void rebootDevice(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.rebootDevice();
        }
    }

    /**
     * Varargs: a call with no clocks forwards an empty array.
     */
    public void setAlarmClockList(String mac, Am6Command.AlarmClockInfo... alarmClocks) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.setAlarmClockList(alarmClocks);
        }
    }

    public void setDoNotDisturbMode(String mac, int startTime, int endTime, int enable) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.setDoNotDisturbMode(startTime, endTime, enable);
        }
    }

    /**
     * Always sends the fixed value 1, so callers cannot choose the platform argument.
     */
    public void setPlatform(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.setPlatform(1);
        }
    }

    public void setRaiseToLightRemind(String mac, int startTime, int endTime, int enable) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.setRaiseToLight(startTime, endTime, enable);
        }
    }

    public void setSedentaryRemind(String mac, int startTime, int endTime, int enable) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.setSedentaryRemind(startTime, endTime, enable);
        }
    }

    public void setTargetRemind(String mac, boolean enable, int steps, int power) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.setTargetRemind(enable, steps, power);
        }
    }

    public void setUserInfo(String mac, byte[] userId, int stature, int weight, int age, float stride) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.setUserInfo(userId, stature, weight, age, stride);
        }
    }

    public void setWearHand(String mac, int wearHand) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.setWearHand(wearHand);
        }
    }

    public void startBind(String mac) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.startBind();
        }
    }

    /**
     * Sends only the unbind request; the MAC stays in both maps until removeDevice is called.
     */
    public void unBindUser(String mac, byte[] userId) {
        Am6Command command = commandMap.get(mac);
        if (command != null) {
            command.unBindUser(userId);
        }
    }
    /*****************************Command code end**********************************/
}
