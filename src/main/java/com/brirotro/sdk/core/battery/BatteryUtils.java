package com.brirotro.sdk.core.battery;

import com.brirotro.sdk.loader.NativeLoader;
import com.brirotro.sdk.model.BatteryInfo;

public class BatteryUtils {

    static{
        // Loaded once when the class initializes, before calculatePercentage can be called.
        NativeLoader.loadLibrary();
    }

    /**
     * 根据电压值，算出电量百分比
     * @param ADCVoltage ADC电压值
     * @param chargeStatus 充电状态
     * @param temperature 温度
     *
     */
    public static native int calculatePercentage(int ADCVoltage, BatteryInfo.ChargeStatus chargeStatus, int temperature);
}
