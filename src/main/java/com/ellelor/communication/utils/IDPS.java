/*
 * Holds a device's identity strings and writes them out as one flat JSON object for clients. Every
 * field starts as an empty string, so an identity with only its type and serial set still gives
 * all ten keys.
 */
package com.ellelor.communication.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device's identity: protocol, accessory name, versions, maker, model, serial, name, IP, type.
 */
public class IDPS {

    /**
     * The "" defaults keep every key in the JSON; a setter given null drops that key, because
     * org.json's put removes a name whose value is null.
     */
    private String protoclString = "";
    private String accessoryName = "";
    private String accessoryFirmwareVersion = "";
    private String accessoryHardwareVersion = "";
    private String accessoryManufaturer = "";
    private String accessoryModelNumber = "";
    private String accessorySerialNumber = "";
    private String deviceName = "";
    private String deviceIP = "";
    private String deviceType = "";

    public void setProtoclString(String protoclString) {
        this.protoclString = protoclString;
    }

    public void setAccessoryName(String accessoryName) {
        this.accessoryName = accessoryName;
    }

    public String getAccessoryFirmwareVersion() {
        return accessoryFirmwareVersion;
    }

    public void setAccessoryFirmwareVersion(String accessoryFirmwareVersion) {
        this.accessoryFirmwareVersion = accessoryFirmwareVersion;
    }

    public String getAccessoryHardwareVersion() {
        return accessoryHardwareVersion;
    }

    public void setAccessoryHardwareVersion(String accessoryHardwareVersion) {
        this.accessoryHardwareVersion = accessoryHardwareVersion;
    }

    public void setAccessoryManufaturer(String accessoryManufaturer) {
        this.accessoryManufaturer = accessoryManufaturer;
    }

    public void setAccessoryModelNumber(String accessoryModelNumber) {
        this.accessoryModelNumber = accessoryModelNumber;
    }

    public void setAccessorySerialNumber(String accessorySerialNumber) {
        this.accessorySerialNumber = accessorySerialNumber;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceIP(String deviceIP) {
        this.deviceIP = deviceIP;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /** The identity as the JSON that iHealthDevicesManager.getDevicesIDPS hands out. */
    public String toJson() {
        // The JSON keys differ from the field names, for example "modenumber" and "manufacture";
        // clients read these keys, so they stay the same when a field is renamed.
        JSONObject json = new JSONObject();
        try {
            json.put("protocolstring", protoclString);
            json.put("accessoryname", accessoryName);
            json.put("firmwareversion", accessoryFirmwareVersion);
            json.put("hardwareversion", accessoryHardwareVersion);
            json.put("manufacture", accessoryManufaturer);
            json.put("modenumber", accessoryModelNumber);
            json.put("serialnumber", accessorySerialNumber);
            json.put("devicename", deviceName);
            json.put("deviceip", deviceIP);
            json.put("devicetype", deviceType);
        } catch (JSONException e) {
            // On a failed put the remaining keys are skipped, and the object built so far is still
            // returned.
            Log.w("IDPS", e.getMessage());
        }
        return json.toString();
    }
}
