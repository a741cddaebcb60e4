/*
 * Abstract result listener with empty defaults; pushSetting reports its failures through onError
 * using GattEventInfo codes.
 */
package com.brirotro.sdk.api;

public abstract class ResultCallback {

    public void onSuccess(Object data) {
    }

    public void onMessage(String message) {
    }

    public void onError(int errorCode) {

    }

    public void onFailed(String message, int errorCode) {

    }


    public void onFailed(String message, int errorCode,int detailCode) {

    }

}
