package com.brirotro.sdk.bluetooth3;

public enum ProtocolStandard {
    /**
     * Unknown means neither Standard nor AOJ has been identified.
     */
    Unknown,  //未知
    Standard,  //市面上通用的电子设备的通讯协议
    AOJ;  //AOJ的通讯协议
}
