/*
 * Holds app-wide state in the Android Application object: one DeviceInfo and two Handlers, stored
 * and returned unchanged by plain setters and getters for any component with the application
 * context.
 */
package com.belratix.bluetoothlibrary;

import android.app.Application;
import android.os.Handler;

import com.brirotro.model.DeviceInfo;

public class Config extends Application {

    /**
     * These public fields start null until their setter runs, so getters may return null.
     */
    public Handler connectHandler;
    public Handler dataHandler;
    public DeviceInfo device;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public Handler getConnectHandler() {
        return connectHandler;
    }

    public Handler getDataHandler() {
        return dataHandler;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public void setConnectHandler(Handler connectHandler) {
        this.connectHandler = connectHandler;
    }

    public void setDataHandler(Handler dataHandler) {
        this.dataHandler = dataHandler;
    }
}
