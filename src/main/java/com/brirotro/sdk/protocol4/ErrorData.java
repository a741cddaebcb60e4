/*
 * Wraps a single numeric error code; unlike the other records it parses no bytes, and this
 * constructor leaves data and type untouched.
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.bluetooth3.BaseRecord;

public class ErrorData extends BaseRecord {

    public int code;

    public ErrorData(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "AHBpmErrorData{" +
                "code=" + code +
                '}';
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
