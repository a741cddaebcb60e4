/*
 * Authenticates the vendor SDK with a license file, then forwards BP5S commands for whatever
 * device is passed in. Construction initialises the iHealthDevicesManager singleton, so that has
 * already run whenever an init overload is called. The three init overloads funnel down to the
 * stream version, which reads the license bytes and reports success or INIT_ERROR through the
 * Callback. The command methods keep no device state: each one looks up the handler from DeviceHub
 * on every call.
 */
package com.brirotro.sdk.device.bp5s;

import android.app.Application;
import android.content.Context;

import com.ellelor.communication.manager.iHealthDevicesManager;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.IManager;
import com.brirotro.sdk.device7.Bp5sDeviceMaster;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.model.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

public class BP5SManager implements IManager {

    public static final String TAG = "BP5SManager";
    public Context mContext;

    /**
     * The buffer is sized from available() and filled by one read, and the stream is closed before
     * the bytes go to sdkAuthWithLicense. A true result completes with a null result, false
     * reports INIT_ERROR with its fixed message, and any exception reports INIT_ERROR's code with
     * the exception's message.
     */
    public void init(Callback callback, InputStream is) {
        try {
            int lenght = is.available();
            byte[] buffer = new byte[lenght];
            is.read(buffer);
            is.close();
            boolean result = iHealthDevicesManager.getInstance().sdkAuthWithLicense(buffer);
            if (result) {
                callback.onComplete(null);
            } else {
                callback.onError(ResultEnum.INIT_ERROR.code, ResultEnum.INIT_ERROR.msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "init key error: " + e);
            callback.onError(ResultEnum.INIT_ERROR.code, e.getMessage());
        }
    }

    /**
     * Opens the path and delegates to the stream overload; a missing file or a null path fails
     * here and is reported to the callback as INIT_ERROR instead of being thrown.
     */
    public void init(Callback callback, String filePath) {
        try {
            InputStream is = new FileInputStream(new File(filePath));
            init(callback, is);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "init key error: " + e);
            callback.onError(ResultEnum.INIT_ERROR.code, e.getMessage());
        }
    }

    @Override
    public void init(Callback callback, Map<String, Object>... params) {
        // A null array throws NullPointerException and an empty one throws
        // IllegalArgumentException, both to the caller, unlike the file errors, which go to the
        // callback. Only the first map's fileName entry is used.
        Objects.requireNonNull(params);
        if (params.length <= 0) {
            throw new IllegalArgumentException("empty input argument");
        }
        init(callback, (String) params[0].get("fileName"));
    }

    public BP5SManager(Application context) {
        // Keeps the application context, but passes the given Application itself to the vendor
        // SDK.
        mContext = context.getApplicationContext();
        iHealthDevicesManager.getInstance().init(context, 5, 5);

    }

    /**
     * Fetched anew on each call, so if this device has a handler of another type, the cast throws
     * ClassCastException at the call site.
     */
    private Bp5sDeviceMaster getBP5SMaster(Device device) {
        return (Bp5sDeviceMaster) DeviceHub.getInstance().getDeviceHandler(device);
    }

    public void getHistoryDataNum(Device device, Callback callback) {
        getBP5SMaster(device).getOfflineDataNum(device, callback);
    }

    public void readDeviceBattery(Device device, Callback callback) {
        getBP5SMaster(device).readDeviceBattery(device, callback);
    }

    public void readDeviceInfo(Device device, Callback callback) {
        getBP5SMaster(device).readDeviceInfo(device, callback);
    }

    public void readHistory(Device device, Callback callback) {
        getBP5SMaster(device).readHistory(device, callback, true);
    }

    public void setOfflineDetector(Device device, boolean offline, Callback callback) {
        getBP5SMaster(device).setOfflineDetector(device, offline, callback);
    }

    public void startMeasure(Device device, Callback callback) {
        getBP5SMaster(device).startMeasure(device, callback);
    }

    public void stopMeasure(Device device, Callback callback) {
        getBP5SMaster(device).stopMeasure(device, callback);
    }

    public enum UnitName {
        mmHg,
        kPa,
    }

}
