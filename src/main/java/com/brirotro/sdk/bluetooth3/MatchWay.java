package com.brirotro.sdk.bluetooth3;

/**
 * 过滤的方式
 *
 */
public enum MatchWay {
    /**
     * Each constant says how DeviceFilterInfo.broadcastName is compared with the advertised name.
     */
    PREFIX,  //以广播数据点开头
    PREFIX_IGNORE_CASE,  //以广播数据点开头不区分大小写
    SUFFIX,  //是否以指定字符结尾
    SUFFIX_IGNORE_CASE,  //是否以指定字符结尾, 不区分大小写
    EQUALS,  //相等
    EQUALS_IGNORE_CASE; //相等, 不区分大小写

    private MatchWay() {
    }
}
