/*
 * Settings for an OTA session: whether bootloader access is granted, how many times to reconnect
 * after a drop, and whether reconnecting is switched off.
 */
package com.brirotro.sdk.bluetooth3;

public class OtaProfilesConfig extends TimeoutConstants {

    public boolean fullDebugPermission; //是否拥有bootloader权限
    public int reconnectCount; //断开连接的重连次数
    public boolean disableReconnect;//是否禁用重连

    /**
     * Defaults: no bootloader permission, three reconnect attempts, reconnect enabled.
     */
    public OtaProfilesConfig() {
        this.fullDebugPermission = false;
        this.reconnectCount = 3;
        this.disableReconnect = false;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public void setFullDebugPermission(boolean fullDebugPermission) {
        this.fullDebugPermission = fullDebugPermission;
    }

    /**
     * Same defaults as the no-argument constructor, except that the bootloader permission comes
     * from the caller.
     */
    public OtaProfilesConfig(boolean fullDebugPermission) {
        this.fullDebugPermission = fullDebugPermission;
        this.reconnectCount = 3;
        this.disableReconnect = false;
    }

    /**
     * No range check; zero or negative values are stored as given.
     */
    public void setReconnectCount(int reconnectCount) {
        this.reconnectCount = reconnectCount;
    }

    public boolean isDisableReconnect() {
        return disableReconnect;
    }

    public void setDisableReconnect(boolean disableReconnect) {
        this.disableReconnect = disableReconnect;
    }

    @Override
    public String toString() {
        return "LSOtaProfilesConfig{" +
                "fullDebugPermission=" + fullDebugPermission +
                ", reconnectCount=" + reconnectCount +
                ", disableReconnect=" + disableReconnect +
                '}';
    }

    public boolean isFullDebugPermission() {
        return fullDebugPermission;
    }
}
