/*
 * Gives typed access to the gateway's stored settings. Each getter and setter pair reads and
 * writes one fixed key in a PreferenceStore, and each getter supplies its own default for when the
 * key is absent. The store is built from the application context, so holding this manager does not
 * keep an activity alive. This class keeps no copy of any value, so the next read sees what a
 * setter wrote.
 */
package com.dorsaza.app.digistatgateway.preference;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class PreferenceManager {

    /**
     * The field is public and is also returned by getStore, so other code can read and write keys
     * outside the named accessors.
     */
    @NotNull public final PreferenceStore store;

    public PreferenceManager(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.store = new PreferenceStore(applicationContext);
    }

    @NotNull
    public final String getDeviceSerial() {
        // Returns the empty string until a serial is written; toBarcode returns the same value.
        return this.store.readString("DeviceSerial", "");
    }

    @NotNull
    public final String getEmergencyNumber() {
        return this.store.readString("EmergencyNumber", "");
    }

    public final boolean isExpertMode() {
        return this.store.readBool("ExpertMode", false);
    }

    public final boolean isLocationTracker() {
        return this.store.readBool("LocationTracker", false);
    }

    public final boolean isEnterpriseMode() {
        return this.store.readBool("EnterpriseMode", false);
    }

    public final boolean isPasswordProtected() {
        // Unlike the other flags here, this defaults to true, so password protection stays on
        // until it is turned off; the config variant below works the same way.
        return this.store.readBool("PasswordProtected", true);
    }

    public final boolean isPasswordProtectedConfig() {
        return this.store.readBool("PasswordProtectedConfig", true);
    }

    /** Read by the sporadic screens at the end of a measure; nothing writes it, so it is false. */
    public final boolean showMeasureCompletedDialog() {
        return this.store.readBool("ShowMeasureCompletedDialog", false);
    }

    @NotNull
    public final String getPhoneNumber() {
        return this.store.readString("PhoneNumber", "");
    }

    @NotNull
    public final String getServerHost() {
        return this.store.readString("ServerHost", "");
    }

    public final int getServerPort() {
        // -1 marks that no port has been stored, since a valid port is never negative.
        return this.store.readInt("ServerPort", -1);
    }

    /**
     * The text of the gateway's QR code: its serial.
     */
    @NotNull
    public final String toBarcode() {
        return getDeviceSerial();
    }

    @NotNull
    public final PreferenceStore getStore() {
        return this.store;
    }

    public final void setDeviceSerial(@NotNull String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // The static setSerial is updated before the value is written under DeviceSerial.
        PreferenceStore.setSerial(value);
        this.store.writeString("DeviceSerial", value);
    }

    public final void setEmergencyNumber(@NotNull String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.store.writeString("EmergencyNumber", value);
    }

    public final void setExpertMode(boolean value) {
        this.store.writeBool("ExpertMode", value);
    }

    public final void setLocationTracker(boolean value) {
        this.store.writeBool("LocationTracker", value);
    }

    public final void setEnterpriseMode(boolean value) {
        this.store.writeBool("EnterpriseMode", value);
    }

    public final void setPasswordProtected(boolean value) {
        this.store.writeBool("PasswordProtected", value);
    }

    public final void setPasswordProtectedConfig(boolean value) {
        this.store.writeBool("PasswordProtectedConfig", value);
    }

    public final void setPhoneNumber(@NotNull String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.store.writeString("PhoneNumber", value);
    }

    public final void setServerHost(@NotNull String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.store.writeString("ServerHost", value);
    }

    public final void setServerPort(int value) {
        // Any int is stored as given, including -1.
        this.store.writeInt("ServerPort", value);
    }
}
