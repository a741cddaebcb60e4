package com.brirotro.sdk.device.vv330;

import com.brirotro.sdk.Callback;

/**
 * Every member has a default, so an implementation overrides only what its device supports; the
 * default getters report None or false.
 */
public interface IDataStreamConfig {
    default DataStreamMode getDataStreamMode() {
        return DataStreamMode.None;
    }

    /**
     * animal heart rate algorithm enable
     */
    default Boolean isAnimalHrAlgoEnable() {
        return false;
    }

    /**
     * control flash channel enable
     */
    default Boolean isFlashChannelEnable() {
        return false;
    }

    /**
     * enable/disable rts channel
     */
    default Boolean isRTSChannelEnable() {
        return false;
    }

    /**
     * rts data save to flash
     *
     * @return RTS 数据是否保存到 flash， 默认是不保存的
     */
    default Boolean isRTSDataSaveToFlash() {
        return false;
    }

    /**
     * RTS 数据是否发送，默认不发送
     */
    default Boolean isRTSDataSend() {
        return false;
    }

    /**
     * animal heart rate algorithm enable
     */
    default void setAnimalHrAlgoEnable(Boolean enable) {

    }


    /**
     * Unlike the other switch methods, this default completes at once with null, so callback must
     * not be null.
     */
    default void switchToNone(Callback callback) {
        callback.onComplete(null);
    }


    /* ****************** 清晰枚举口 ********************************/

    default void switchToRTSMode(Callback callback) {

    }

    /**
     * This default and the other switch defaults below never call the callback.
     */
    default void switchToLiveMode(Callback callback) {

    }

    default void switchToDualMode(Callback callback) {

    }

    default void switchToFullDualMode(Callback callback) {

    }

    /* ****************** 模糊口 ********************************/

    default void setDataStreamMode(DataStreamMode mode, Callback callback) {

    }


    /**
     * control flash channel enable
     */
    default void setFlashChannelEnable(Boolean enable) {

    }

    /**
     * enable/disable rts channel
     */
    default void setRTSChannelEnable(Boolean enable) {

    }

    /**
     * RTS 数据是否发送
     */
    default void setRTSDataSend(Boolean enable) {

    }

    /**
     * rts data save to flash
     * RTS 数据是否保存到 flash， 默认是不保存的
     */
    default void setRTSDataSaveToFlash(Boolean enable) {

    }


}
