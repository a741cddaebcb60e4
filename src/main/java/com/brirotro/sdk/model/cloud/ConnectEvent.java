/*
 * Holds one device-connection record. The constructor stores its arguments unchanged, except that
 * id takes the appId value whenever StringUtils.isEmpty(id) is true. Only deviceId can be read
 * back through a getter.
 */
package com.brirotro.sdk.model.cloud;

import com.brirotro.sdk.common.utils.StringUtils;

public class ConnectEvent {

    private String deviceId;
    private String deviceType;
    private int timezone;
    private String id;
    private String appId;
    private long connectTime;

    public ConnectEvent(String deviceId, String deviceType, int timezone, String id, String appId, long connectTime) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.timezone = timezone;
        this.id = StringUtils.isEmpty(id) ? appId : id;
        this.appId = appId;
        this.connectTime = connectTime;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
