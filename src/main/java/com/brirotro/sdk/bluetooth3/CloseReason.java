package com.brirotro.sdk.bluetooth3;

/**
 * 关闭的原因
 *
 */
public enum CloseReason {
    /**
     * Unknown is declared first, so its ordinal is 0.
     */
    Unknown,
    Abnormal,  // 异常导致的关闭
    Cancel, //取消
    Request,  //正常请求关闭
    Close
}
