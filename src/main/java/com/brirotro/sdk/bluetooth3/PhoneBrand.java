package com.brirotro.sdk.bluetooth3;

// 手机品牌
public enum PhoneBrand {
    /**
     * UNKNOWN covers every brand without its own constant.
     */
    UNKNOWN,  //未知品牌
    SAMSUNG,  //三星
    OPPO,  //OPPO
    MEIZU; //魅族

    private PhoneBrand() {
    }
}
