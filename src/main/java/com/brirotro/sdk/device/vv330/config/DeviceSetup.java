/*
 * Stores per-device and global algorithm switches as booleans in the default VivaLINKMMKV store.
 * Each switch sits under a string key built from the device id and a fixed suffix, and reads as
 * false when its key is absent. Every caller gets the one instance from getInstance, so all reads
 * and writes go to the same keys.
 */
package com.brirotro.sdk.device.vv330.config;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.open.VivaLINKMMKV;

public class DeviceSetup {

    private DeviceSetup() {

    }


    public static final DeviceSetup getInstance() {
        return DeviceSetup.SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first loads this class, and JVM class
     * initialization makes sure only one is created.
     */
    public static class SingletonHolder {
        private static final DeviceSetup INSTANCE = new DeviceSetup();

        private SingletonHolder() {

        }
    }


    public Boolean isAnimalHrAlgoEnable(Device device) {
        return VivaLINKMMKV.defaultMMKV().getBoolean(getKeyFromAnimalHrAlgoEnable(device), false);
    }

    public void setAnimalHrAlgoEnable(Device device, boolean animalHrAlgoEnable) {
        VivaLINKMMKV.defaultMMKV().putBoolean(getKeyFromAnimalHrAlgoEnable(device), animalHrAlgoEnable);
    }

    private String getKeyFromAnimalHrAlgoEnable(Device device) {
        // Needs a non-null device; for example, an id of 42 gives the key 42_AnimalHrAlgo.
        return device.getId() + "_AnimalHrAlgo";
    }

    public Boolean isCloseTenFSInputRRAlgo(Device device) {
        return VivaLINKMMKV.defaultMMKV().getBoolean(getKeyFromTenRRAlgoEnable(device), false);
    }

    public void setCloseTenFSInputRRAlgo(Device device, boolean enable) {
        VivaLINKMMKV.defaultMMKV().putBoolean(getKeyFromTenRRAlgoEnable(device), enable);
    }

    private String getKeyFromTenRRAlgoEnable(Device device) {
        return device.getId() + "_TenRRAlgoEnable";
    }


    public boolean isEteResultEnable(Device device) {
        // Falls back to the shared "all" key when this device has no entry of its own. After
        // setEteResultEnable(null, true), every device that was never set individually reads true.
        if (!VivaLINKMMKV.defaultMMKV().contains(getKeyEteResultEnable(device)))
            return VivaLINKMMKV.defaultMMKV().getBoolean(getKeyEteResultEnable(null), false);

        return VivaLINKMMKV.defaultMMKV().getBoolean(getKeyEteResultEnable(device), false);
    }

    public void setEteResultEnable(Device device, boolean enable) {
        VivaLINKMMKV.defaultMMKV().putBoolean(getKeyEteResultEnable(device), enable);

    }

    private String getKeyEteResultEnable(Device device) {
        if (device == null) {
            return "all";
        }
        return device.getId() + "_eteResult_enable";
    }

    /**
     * 是否打开 脉搏波通道数据
     */
    public boolean isPulsewaveEnable() {
        return VivaLINKMMKV.defaultMMKV().getBoolean(getKeyPulsewaveEnable(), false);
    }

    public void setPulsewaveEnable(boolean enable) {
        VivaLINKMMKV.defaultMMKV().putBoolean(getKeyPulsewaveEnable(), enable);

    }

    /**
     * Pulsewave uses one global key, so this switch applies to all devices at once.
     */
    private String getKeyPulsewaveEnable() {
        return "all_pulsewaveEnable";
    }

}
