/*
 * Keeps, in one lazily created instance, the bound device's config, the last watch that connected,
 * the watch settings last read and the known devices list. The settings fields are public and
 * their getters return them unchanged; only the function table also has a setter method, enqueue.
 * Connection state comes from ConnectStateHelper, not from lastConnectedDevice. getBoundDevice
 * joins the two stores and returns the last connected watch only when its address matches the
 * bound config's macAddress.
 */
package com.brirotro.sdk.database;

import android.bluetooth.BluetoothAdapter;

import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.health3.BasicInfo;
import com.brirotro.sdk.health3.BloodPressureAdjustPara;
import com.brirotro.sdk.health3.DeviceInfo;
import com.brirotro.sdk.health3.FunctionTable;
import com.brirotro.sdk.health3.Goal;
import com.brirotro.sdk.health3.HandWearMode;
import com.brirotro.sdk.health3.HeartRateInterval;
import com.brirotro.sdk.health3.SettingsB;
import com.brirotro.sdk.health3.SettingsC;
import com.brirotro.sdk.health3.SettingsD;
import com.brirotro.sdk.health3.SettingsE;
import com.brirotro.sdk.health3.SettingsF;
import com.brirotro.sdk.health3.SettingsG;
import com.brirotro.sdk.health3.SettingsH;
import com.brirotro.sdk.health3.SettingsK;
import com.brirotro.sdk.health3.SettingsL;
import com.brirotro.sdk.health3.SettingsM;
import com.brirotro.sdk.health3.SettingsP;
import com.brirotro.sdk.health3.SettingsQ;
import com.brirotro.sdk.health3.UnitSetting;
import com.brirotro.sdk.health3.UpHandGesture;
import com.brirotro.sdk.health3.UserInfo;
import com.brirotro.sdk.model.GpsConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device that the SDK is bound to; the record database scopes its rows by it.
 */
public class DeviceManager {

    /**
     * Created on the first getInstance call; getCurrentDevice also goes through getInstance, so
     * every caller shares one bound config.
     */
    private static DeviceManager instance;

    /**
     * Final, so the Config behind it never changes identity; binding writes its fields in place.
     */
    private final CurrentDevice currentDevice = new CurrentDevice();

    /**
     * Set by addConnectedDevice and cleared only by shutdown; getBleDevice and
     * getLastConnectedDevice both return it.
     */
    private BleBand lastConnectedDevice;

    /** The watch's stored GPS settings; null while none are stored. */
    public GpsConfig gpsConfig;

    /** The watch's settings as the SDK last read them; each is null while none was read. */
    public HeartRateInterval heartRateInterval;
    public SettingsB settingsB;
    public SettingsC settingsC;
    public SettingsD settingsD;
    public SettingsE settingsE;
    public SettingsF settingsF;
    public SettingsG settingsG;
    public SettingsH settingsH;
    public BasicInfo basicInfo;
    public BloodPressureAdjustPara bloodPressureAdjustPara;
    public SettingsK settingsK;
    public SettingsL settingsL;
    public SettingsM settingsM;
    public Goal goal;
    public HandWearMode handWearMode;
    public SettingsP settingsP;
    public SettingsQ settingsQ;
    public FunctionTable functionTable;
    public UnitSetting unitSetting;
    public UpHandGesture upHandGesture;
    public UserInfo userInfo;
    /**
     * Both flags stay false until code outside this class sets them.
     */
    public boolean flagSet;
    public boolean settingEnabled;

    /** The watches the SDK knows of. */
    public final List<DeviceInfo> devices = new ArrayList<>();

    /**
     * Synchronized so that two first calls cannot create two instances; the fields it hands out
     * have no such guard.
     */
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public static CurrentDevice getCurrentDevice() {
        return getInstance().currentDevice;
    }

    /** Keeps the watch that has just connected and become ready. */
    public void addConnectedDevice(BleBand device) {
        lastConnectedDevice = device;
    }

    /** Keeps the function table that the watch's commands go by; getFunctionTable returns it. */
    public void enqueue(FunctionTable table) {
        // Overwrites any earlier table instead of queueing it, so a second call replaces the
        // first.
        functionTable = table;
    }

    public boolean isConnected() {
        // Asks the helper on each call; lastConnectedDevice is not consulted, and it stays set
        // until shutdown even if the link drops.
        return ConnectStateHelper.getInstance().isConnected();
    }

    public boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null where the hardware has no Bluetooth, which counts here as
        // disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public BleBand getBleDevice() {
        return lastConnectedDevice;
    }

    public List<DeviceInfo> getDevices() {
        // Returns the live list, so changes a caller makes are seen by all other callers.
        return devices;
    }

    /** Disconnects the watch and forgets it as the connected one; the bound address stays. */
    public void shutdown() {
        // The helper disconnects first; only then is the watch forgotten, and the bound config is
        // left as it is.
        ConnectStateHelper.getInstance().disconnect();
        lastConnectedDevice = null;
    }

    public UpHandGesture getUpHandGesture() {
        return upHandGesture;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isFlagSet() {
        return flagSet;
    }

    public boolean isSettingEnabled() {
        return settingEnabled;
    }

    public HeartRateInterval getHeartRateInterval() {
        return heartRateInterval;
    }

    public SettingsB getSettingsB() {
        return settingsB;
    }

    public SettingsC getSettingsC() {
        return settingsC;
    }

    public SettingsD getSettingsD() {
        return settingsD;
    }

    public SettingsE getSettingsE() {
        return settingsE;
    }

    public SettingsF getSettingsF() {
        return settingsF;
    }

    public SettingsG getSettingsG() {
        return settingsG;
    }

    public SettingsH getSettingsH() {
        return settingsH;
    }

    public BasicInfo getBasicInfo() {
        return basicInfo;
    }

    public BloodPressureAdjustPara getBloodPressureAdjustPara() {
        return bloodPressureAdjustPara;
    }

    public SettingsK getSettingsK() {
        return settingsK;
    }

    public SettingsL getSettingsL() {
        return settingsL;
    }

    public SettingsM getSettingsM() {
        return settingsM;
    }

    public Goal getGoal() {
        return goal;
    }

    public HandWearMode getHandWearMode() {
        return handWearMode;
    }

    public SettingsP getSettingsP() {
        return settingsP;
    }

    public SettingsQ getSettingsQ() {
        return settingsQ;
    }

    public FunctionTable getFunctionTable() {
        return functionTable;
    }

    public UnitSetting getUnitSetting() {
        return unitSetting;
    }

    public GpsConfig getGpsConfig() {
        return gpsConfig;
    }

    public BleBand getLastConnectedDevice() {
        return lastConnectedDevice;
    }

    /** The last connected watch when it is the bound one (the bound address), else null. */
    public BleBand getBoundDevice() {
        BleBand device = lastConnectedDevice;
        // Exact String.equals, so "AA:01" against a bound "aa:01" gives null; a null bound address
        // never matches, because equals(null) is false.
        if (device != null && device.address != null && device.address.equals(currentDevice.getConfig().macAddress)) {
            return device;
        }
        return null;
    }

    /** The bound device. */
    public static class CurrentDevice {
        /**
         * One Config per CurrentDevice, created with it.
         */
        private final Config config = new Config();

        public Config getConfig() {
            return config;
        }
    }

    /** The bound device's address and the id stored for it. */
    public static class Config {
        /**
         * Null until a device is bound; getBoundDevice returns null while it is null.
         */
        public String macAddress;
        /**
         * Defaults to 0 until an id is stored.
         */
        public long bindId;
    }
}
