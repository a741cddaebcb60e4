package com.belratix.bluetoothlibrary;

import android.app.Application;
import android.os.Handler;

import com.brirotro.model.DeviceInfo;

/**
 * Application-wide holder for shared handlers and device info; each getter returns null until its
 * setter runs.
 */
public class Config extends Application {

    /**
     * Field names differ from their accessors: the connect handler is stored in device, the data
     * handler in connectHandler, and device info in dataHandler.
     */
    public Handler device;
    public Handler connectHandler;
    public DeviceInfo dataHandler;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public DeviceInfo getDevice() {
        return dataHandler;
    }

    public Handler getConnectHandler() {
        return device;
    }

    public Handler getDataHandler() {
        return connectHandler;
    }

    public void setDevice(DeviceInfo dataHandler1) {
        this.dataHandler = dataHandler1;
    }

    public void setConnectHandler(Handler deviceHandler) {
        this.device = deviceHandler;
    }

    public void setDataHandler(Handler connectHandler1) {
        this.connectHandler = connectHandler1;
    }
}
