/*
 * Gates several SDK operations behind a check on the host app's package name, then forwards each
 * one to the bind, device, hook or tracking component. The check reads the context that
 * AppExecutor holds, so SdkApp.setApplication has to have run first.
 */
package com.brirotro.sdk.facade;

import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.bluetooth2.CharacteristicHook;
import com.brirotro.sdk.connect.ScanManager;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.dispatch.Tracker;
import com.brirotro.sdk.health3.FunctionTable;
import com.brirotro.sdk.timeout.AppExecutor;

/**
 * 访问控制门面：用于对特定包名授权以及受控操作的代理入口
 *
 * <p>作用：基于包名的访问控制（包名白名单）
 */
public class SdkGuard {

    /**
     * 包名不在白名单内时抛出异常，否则返回 true
     */
    public static boolean isAllowedPackage() {
        String allowedPackage1 = "test.com.ido";
        String allowedPackage2 = "cn.dongha.ido";
        String allowedPackage3 = "com.veryfit2hr.second";
        String callerPackage = AppExecutor.getContext().getPackageName();
        // This is an exact, case-sensitive match against three fixed names, with no prefix or
        // wildcard matching.
        if (allowedPackage1.equals(callerPackage)|| allowedPackage2.equals(callerPackage)|| allowedPackage3.equals(callerPackage)) {
            return true;
        }
        // This method throws instead of returning false, so in the methods below a refused call
        // ends with this exception rather than a silent skip.
        throw new RuntimeException("you not allowed use this method");
    }

    public static void registerListener(BleBand device2) {
        if(isAllowedPackage()){
            DeviceManager.getInstance().addConnectedDevice(device2);
        }
    }

    public static void enqueueCommand(FunctionTable data) {
        if(isAllowedPackage()){
            DeviceManager.getInstance().enqueue(data);
        }
    }

    public static void setDebugEnabled(boolean on) {
        if(isAllowedPackage()){
            BindManager.setDebugEnabled(on);
        }
    }

    public static void setLogPath(String path) {
        if(isAllowedPackage()){
            BindManager.setLogPath(path);
        }
    }

    public static void setCallback(CharacteristicHook.Processor callback) {
        if(isAllowedPackage()){
            CharacteristicHook.setHook(callback);
        }
    }

    public static void setScanEnabled(boolean open) {
        // This runs without isAllowedPackage, so any host package can switch scanning on or off.
        ScanManager.getInstance().setEnabled(open);
    }

    public static void checkAndReport() {
        if(isAllowedPackage()){
            Tracker.track(317);
        }
    }



}
