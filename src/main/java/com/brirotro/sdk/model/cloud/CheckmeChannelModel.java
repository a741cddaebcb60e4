/*
 * Serializable value object holding a channel number, provider name and device type as strings;
 * the accessors neither validate nor default anything, so fields never set stay null.
 */
package com.brirotro.sdk.model.cloud;

import java.io.Serializable;

public class CheckmeChannelModel implements Serializable {

    private String channel_no;

    private String provider_name;

    private String device_type;

    public String getChannel_no() {
        return channel_no;
    }

    public String getDevice_type() {
        return device_type;
    }

    public String getProvider_name() {
        return provider_name;
    }

    public void setChannel_no(String channel_no) {
        this.channel_no = channel_no;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public void setProvider_name(String provider_name) {
        this.provider_name = provider_name;
    }
}
