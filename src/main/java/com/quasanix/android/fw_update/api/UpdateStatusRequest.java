/*
 * Request body for the update check, filled through chained setters that each return this so calls
 * can be strung together. Gson writes each field under its annotated name and groups the three
 * component versions in a nested "parameters" object. setM4Version writes both the top-level
 * current version and the nested m4 entry. It and setCurrentFirmwareVersion therefore overwrite
 * each other, and whichever runs last decides current_firmware_version.
 */
package com.quasanix.android.fw_update.api;

import com.google.gson.annotations.SerializedName;

public class UpdateStatusRequest {

    /**
     * Created up front so the version setters can write into it without a null check. It is
     * therefore always part of the body, even when none of its versions is set.
     */
    @SerializedName("parameters")
    private Parameters parameters = new Parameters();

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("model")
    private String model;

    @SerializedName("target_channel_tid")
    private String targetChannel;

    @SerializedName("device_classification_handle")
    private String deviceClssification;

    @SerializedName("delivery_procedure_tid")
    private String deliveryProducer;

    @SerializedName("current_firmware_version")
    private String currentFirmwareVersion;

    @SerializedName("delivery_method")
    private String deliveryMethod;


    /**
     * This is a primitive, so it is always sent, as false unless set.
     */
    @SerializedName("allow_draft_firmware")
    private boolean allowDraftFirmware;

    public UpdateStatusRequest setAllowDraftFirmware(boolean allowDraftFirmware) {
        this.allowDraftFirmware = allowDraftFirmware;
        return this;
    }

    /**
     * For example, setM4Version("1.2") followed by setCurrentFirmwareVersion("1.3") sends
     * current_firmware_version "1.3" while m4_version stays "1.2".
     */
    public UpdateStatusRequest setM4Version(String m4Version) {
        this.currentFirmwareVersion = m4Version;
        this.parameters.m4Version = m4Version;
        return this;
    }

    public UpdateStatusRequest setBleVersion(String bleVersion) {
        this.parameters.bleVersion = bleVersion;
        return this;
    }

    public UpdateStatusRequest setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public UpdateStatusRequest setModel(String model) {
        this.model = model;
        return this;
    }

    public UpdateStatusRequest setTargetChannel(String targetChannel) {
        this.targetChannel = targetChannel;
        return this;
    }

    public UpdateStatusRequest setDeviceClssification(String deviceClssification) {
        this.deviceClssification = deviceClssification;
        return this;
    }

    public UpdateStatusRequest setDeliveryProducer(String deliveryProducer) {
        this.deliveryProducer = deliveryProducer;
        return this;
    }

    public UpdateStatusRequest setCurrentFirmwareVersion(String currentFirmwareVersion) {
        this.currentFirmwareVersion = currentFirmwareVersion;
        return this;
    }

    public UpdateStatusRequest setDeliveryMethod(String deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
        return this;
    }

    public UpdateStatusRequest setAs7000Version(String as7000) {
        this.parameters.as7000Version = as7000;
        return this;
    }

    public static class Parameters {
        @SerializedName("m4_version")
        private String m4Version;
        @SerializedName("ble_version")
        private String bleVersion;
        @SerializedName("as7000_version")
        private String as7000Version;

        /**
         * The private constructor keeps outside code from building Parameters. The outer class
         * creates its own instance, and Gson can still create one by reflection.
         */
        private Parameters() {}
    }
}
