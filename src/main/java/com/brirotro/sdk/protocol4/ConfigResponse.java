/*
 * Parses a device reply in one of two layouts, chosen by which constructor is called. The
 * one-argument form reads only a two-byte result code; the two-argument form reads a type byte, a
 * config byte and then at most one value byte whose meaning depends on the config. Fields the
 * chosen layout does not cover keep their Java defaults (null, 0 or false).
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigResponse extends BaseRecord {

    public ResultCode response;
    public ConfigType config;
    /**
     * switch user
     */
    public int currentUser;
    /**
     * time sync
     */
    public int timeState;
    /**
     * voice control
     */
    public boolean voiceState;

    public ConfigResponse(byte[] content) {
        data = content;

        ByteBuffer byteBuffer = ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN);

        // Big-endian, so bytes 0xFF 0xFF map to TaskBusy, 0x00 0xFF to Invalid and 0x00 0x00 to
        // Success; any other pair falls back to Undefined.
        response = ResultCode.fromCode(unsignedShort(byteBuffer.getShort()));
    }

    /**
     * Only SwitchUser, TimeSync and VoiceControl consume a third byte; for any other config,
     * including Unknown, parsing stops after two bytes and currentUser, timeState and voiceState
     * keep their defaults.
     */
    public ConfigResponse(int cmdCode, byte[] content) {
        data = content;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        type = unsignedByte(byteBuffer.get());
        config = ConfigType.fromCode(unsignedByte(byteBuffer.get()));

        if(config == ConfigType.SwitchUser){
            currentUser = unsignedByte(byteBuffer.get());
        }else if(config == ConfigType.TimeSync){
            timeState = unsignedByte(byteBuffer.get());
        }else if(config == ConfigType.VoiceControl){
            // True only for exactly 0x01; 0x00, 0x02 or 0xFF all give false.
            voiceState = unsignedByte(byteBuffer.get()) == 0x01 ? true:false;
        }
    }

    public void setConfig(ConfigType config) {
        this.config = config;
    }

    public void setResponse(ResultCode response) {
        this.response = response;
    }

    public void setCurrentUser(int currentUser) {
        this.currentUser = currentUser;
    }

    public void setTimeState(int timeState) {
        this.timeState = timeState;
    }

    public void setVoiceState(boolean voiceState) {
        this.voiceState = voiceState;
    }

    @Override
    public String toString() {
        return "AHBpmConfigResp{" +
                ", resp=" + response +
                ", config=" + config +
                ", currentUser=" + currentUser +
                ", timeState=" + timeState +
                ", voiceState=" + voiceState +
                '}';
    }

    public ConfigType getConfig() {
        return config;
    }

    public int getCurrentUser() {
        return currentUser;
    }

    public ResultCode getResponse() {
        return response;
    }

    public int getTimeState() {
        return timeState;
    }

    public boolean getVoiceState() {
        return voiceState;
    }
}
