package com.brirotro.sdk.model;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.utils.GSON;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * An representation of a scanned or connected device.
 * <p>
 * the information includes: </p>
 * <ul>
 * <li><strong>Id</strong>: Typically is the <strong>MAC</strong> address of the device
 * </li>
 * <li><strong>Name</strong>: The name of the device</li>
 * <li><strong>Rssi</strong>: The received signal strength indicator (RSSI) of the device</li>
 * </ul>
 * <p>Among them, {@link #getId()} is the unique identification of the device,
 * if two devices are the same, as long as their IDs are the same</p>
 */
public class Device
        implements Serializable, Cloneable {
    /**
     * Keep this value fixed so previously serialized Device instances still deserialize; every
     * value stored in extras must itself be Serializable for Java serialization to succeed.
     */
    private static final long serialVersionUID = 8510538838259227820L;

    private String id;
    private String name;
    private int rssi = -100;

    private Map<String, Object> extras;
    /**
     * The generic map Type is built once and reused, so the JSON constructor gets a
     * HashMap<String, Object> rather than a raw map.
     */
    private static final Type sMapType = new TypeToken<HashMap<String, Object>>() {
    }.getType();

    public Device(Device device) {
        // Passes the source's extras map itself, not a copy, so later puts through either device
        // are seen by both.
        this(device.id, device.name, device.rssi, device.getExtras());
    }

    public void setModel(DeviceModel model) {
        putExtraInfo(DeviceInfoKey.model, model);
    }

    public void setModel(String model) {
        // Enum valueOf matches the constant name exactly and case-sensitively; a null or unmatched
        // name throws and is stored as Unknown instead.
        try {
            putExtraInfo(DeviceInfoKey.model, DeviceModel.valueOf(model));
        } catch (Exception e) {
            putExtraInfo(DeviceInfoKey.model, DeviceModel.Unknown);
        }
    }

    public Device(String id, String name, int rssi) {
        this(id, name, rssi, new HashMap<>());
    }

    /**
     * rssi 默认为-100
     *
     * @param id   设备唯一标识，一般Android系统为mac地址
     */
    public Device(String id, String name, String extra) {
        // rssi is not assigned here, so it keeps the field default of -100.
        this.id = id;
        this.name = name;
        Map<String, Object> parsed = GSON.fromJson(extra, sMapType);
        this.extras = parsed != null ? parsed : new HashMap<>();
    }

    /**
     * rssi 默认为-100
     *
     * @param id   设备唯一标识，一般Android系统为mac地址
     */
    public Device(String id, String name, Map<String, Object> extras) {
        this(id, name, -100, extras);
    }

    public Device(String id, String name, int rssi, Map<String, Object> extras) {
        this.id = id;
        this.name = name;
        this.rssi = rssi;
        this.extras = extras;
    }

    /**
     * 两个设备只要id相同，即为同一个设备
     */
    @Override
    public boolean equals(Object o) {
        // Identity is the id alone; name, rssi and extras are ignored, so a device found again by
        // a later scan equals the earlier one.
        if (this == o) return true;
        if (!(o instanceof Device)) return false;
        Device device = (Device) o;
        return id.equals(device.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Deprecated
    public int getAccSamplingAccuracy() {
        return DeviceInfoUtils.getAccSamplingAccuracy(this);
    }

    @Deprecated
    public int getAccSamplingFrequency() {
        return DeviceInfoUtils.getAccSamplingFrequency(this);
    }

    public String getChannelNumber() {
        return getExtraInfo(DeviceInfoKey.channelNumber);
    }

    public void setChannelNumber(String channelNumber) {
        putExtraInfo(DeviceInfoKey.channelNumber, channelNumber);
    }

    /**
     * @return get the device info map of the device
     */
    @Deprecated
    public Map<String, Object> getDeviceInfo() {
        return getExtras();
    }

    @Deprecated
    public int getEcgSamplingFrequency() {
        return DeviceInfoUtils.getEcgSamplingFrequency(this);
    }

    /**
     * get the extra info of the device by the specified key
     *
     * @param key the key of the extra info
     * @param <T> the type of the value
     * @return the value, or null if there is none
     */
    public <T> T getExtraInfo(String key) {
        // Returns null both for a missing key and for a stored null. The cast is unchecked, so a
        // wrong type fails only where the caller assigns the result.
        if (getExtras().isEmpty() || getExtras().get(key) == null) {
            return null;
        }
        return (T) getExtras().get(key);
    }

    /**
     * @return the extras of the device
     */
    public Map<String, Object> getExtras() {
        return extras;
    }

    @Deprecated
    public String getFwVersion() {
        return DeviceInfoUtils.getFwVersion(this);
    }

    @Deprecated
    public String getHwVersion() {
        return DeviceInfoUtils.getHwVersion(this);
    }

    /**
     * @return get the id of the device
     */
    public String getId() {
        return id;
    }

    @Deprecated
    public int getMagnification() {
        return DeviceInfoUtils.getMagnification(this);
    }

    @Deprecated
    public String getManufacturer() {
        return DeviceInfoUtils.getManufacturer(this);
    }

    /**
     * get the model of the device, see {@link DeviceModel}
     */
    public DeviceModel getModel() {
        return getExtraInfo(DeviceInfoKey.model);
    }

    /**
     * get the string type name of the device
     *
     * @return get the name of the device
     */
    public String getName() {
        return name;
    }

    public Integer getProductType() {
        Integer productType = getExtraInfo(DeviceInfoKey.productType);
        // A missing product type reads as 0, never null.
        return null == productType ? 0 : productType;
    }

    /**
     * get the received signal strength indicator (RSSI) of the device
     */
    public int getRssi() {
        return rssi;
    }

    @Deprecated
    public int getSamplingFrequency() {
        return getEcgSamplingFrequency();
    }

    public String getSn() {
        return getExtraInfo(DeviceInfoKey.sn);
    }

    @Deprecated
    public boolean hasHR() {
        return DeviceInfoUtils.hasHR(this);
    }

    @Deprecated
    public boolean isEncryption() {
        return DeviceInfoUtils.isEncryption(this);
    }

    @Deprecated
    public boolean isVV200() {
        return DeviceInfoUtils.isVV200(this);
    }

    @Deprecated
    public boolean isVV310() {
        return DeviceInfoUtils.isVV310(this);
    }

    @Deprecated
    public boolean isVV330() {
        return DeviceInfoUtils.isVV330(this);
    }

    @Deprecated
    public boolean isVV330_1() {
        return DeviceInfoUtils.isVV330_1(this);
    }

    @Deprecated
    public boolean isVV340() {
        return DeviceInfoUtils.isVV340(this);
    }

    @Deprecated
    public boolean isVVBP() {
        return DeviceInfoUtils.isVVBP(this);
    }

    /**
     * put the extra info of the device by the specified key and data
     *
     * @param key  the key of the extra info
     * @param data the value of the extra info which can be any type
     * @param <T>  the type of the data
     */
    public <T> void putExtraInfo(String key, T data) {
        // Null values are dropped, so putting null never removes an existing entry; the old value
        // stays.
        if (data != null) {
            getExtras().put(key, data);
        }
    }


    /**
     * Put custom parameters
     */
    public void putExtras(Map<String, Object> extras) {
        // Merges into the current map, overwriting equal keys. Unlike putExtraInfo, null values in
        // the argument are stored as they are.
        this.extras.putAll(extras);
    }

    /**
     * set the specific value into the extra info with the specified key
     * <p>NOTE: This is for many internal use. Please does not call this if you don't know what you are doing</p>
     *
     * @param accSamplingAccuracy the value of the extra info
     */
    @Deprecated
    public void setAccSamplingAccuracy(int accSamplingAccuracy) {
        DeviceInfoUtils.setAccSamplingAccuracy(this, accSamplingAccuracy);
    }

    @Deprecated
    public void setAccSamplingFrequency(int accSamplingFrequency) {
        DeviceInfoUtils.setAccSamplingFrequency(this, accSamplingFrequency);
    }

    /**
     * @deprecated use {@link #putExtras}
     */
    @Deprecated
    public void setDeviceInfo(Map<String, Object> deviceInfo) {
        setExtras(deviceInfo);
    }

    @Deprecated
    public void setEcgSamplingFrequency(int ecgSamplingFrequency) {
        DeviceInfoUtils.setEcgSamplingFrequency(this, ecgSamplingFrequency);
    }

    @Deprecated
    public void setEncryption(boolean encryption) {
        DeviceInfoUtils.setEncryption(this, encryption);
    }

    public void setExtras(Map<String, Object> extras) {
        // Replaces the map reference without copying; later changes to the caller's map show up
        // here.
        this.extras = extras;
    }

    @Deprecated
    public void setFwVersion(String fwVersion) {
        DeviceInfoUtils.setFwVersion(this, fwVersion);
    }

    @Deprecated
    public void setHasHR(boolean hasHR) {
        DeviceInfoUtils.setHasHR(this, hasHR);
    }

    @Deprecated
    public void setHwVersion(String hwVersion) {
        DeviceInfoUtils.setHwVersion(this, hwVersion);
    }

    public void setId(String id) {
        // Changing the id changes equals and hashCode, so a device already held in a hash-based
        // set or map is no longer found under its old position.
        this.id = id;
    }

    @Deprecated
    public void setMagnification(int magnification) {
        putExtraInfo(DeviceInfoKey.magnification, magnification);
    }

    @Deprecated
    public void setManufacturer(String manufacturer) {
        DeviceInfoUtils.setManufacturer(this, manufacturer);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductType(Integer productType) {
        putExtraInfo(DeviceInfoKey.productType, productType);
    }

    /**
     * set the received signal strength indicator (RSSI) of the device
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Deprecated
    public void setSamplingFrequency(int samplingFrequency) {
        setEcgSamplingFrequency(samplingFrequency);
    }

    public void setSn(String sn) {
        putExtraInfo(DeviceInfoKey.sn, sn);
    }

    /**
     * The fallback constructor creates a fresh map, which the loop fills with every non-null
     * extra.
     */
    @Override
    @NonNull
    public Device clone() {
        Device device;
        try {
            device = (Device) super.clone();
            device.extras = new HashMap<>();
        } catch (CloneNotSupportedException e) {
            device = new Device(this.id, this.name, this.rssi);
        }
        device.setId(this.id);
        device.setName(this.name);
        device.setRssi(this.rssi);
        for (Map.Entry<String, Object> entry : this.getExtras().entrySet()) {
            device.putExtraInfo(entry.getKey(), entry.getValue());
        }
        return device;
    }

    /**
     * outputs the primary information
     */
    @Override
    public String toString() {
        // Extras are left out on purpose so that log output stays short.
        return "Device{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", rssi=" + rssi +
                '}';
    }
}
