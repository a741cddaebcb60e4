/*
 * Drives one device by pairing an HsInsSet, which sends the instructions, with a
 * CommandCacheControl, which queues them, and registers that cache in the shared device manager
 * under the device id. Measurement and battery requests are queued as a command name plus a
 * listener that calls the instruction set when the cache runs it. Feature requests call the
 * instruction set directly. After destroy clears the instruction set, each request instead reports
 * error 101 through the instruction callback.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.HsInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HsControl implements DeviceControl {

    private final String className = getClass().getName();
    private Context context;
    private BaseCommCallback commCallback;
    private InsCallback insCallback;
    private BaseComm baseComm;
    private String deviceId;
    private String clientId;
    private HsInsSet insSet;
    private CommandCacheControl commandCache;
    public HsControl(Context context,BaseComm baseComm,BleComm bleComm,String headModel,String deviceId,String clientId
            ,InsCallback insCallback,BaseCommCallback commCallback){
        this.baseComm =baseComm;
        this.context =context;
        this.deviceId = deviceId;
        this.clientId =clientId;
        this.insCallback =insCallback;
        this.commCallback =commCallback;
        insSet =new HsInsSet(context,baseComm,bleComm,headModel,deviceId, clientId,insCallback,commCallback);
        // The cache's error key "error_hs" is the same key that notifyInvalidState reports under.
        commandCache = new CommandCacheControl(deviceId, clientId, "error_hs");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(deviceId, commandCache);
    }
    /**
     * Builds the list [cmd, args...] and hands it to the cache with -1L, where
     * executeCommandWithTimeout passes 4500L; the listener runs when the cache executes the
     * command.
     */
    private void executeCommand(CommandCacheInterface commandCacheInterface, String cmd, String... args) {
        // The capacity of 1 is only a hint, so the list still grows to hold any extra args.
        List<String> commandList = new ArrayList<String>(1);
        commandList.add(cmd);
        commandList.addAll(Arrays.asList(args));
        commandCache.commandExecuteInsSet(commandList, -1L, commandCacheInterface);
    }

    private void executeCommandWithTimeout(CommandCacheInterface commandCacheInterface, String cmd, String... args) {
        List<String> commandList = new ArrayList<String>(1);
        commandList.add(cmd);
        commandList.addAll(Arrays.asList(args));
        commandCache.commandExecuteInsSet(commandList, 4500L, commandCacheInterface);
    }
    @Override
    public void init() {
        // Reports a connection-state change straight away, without any exchange with the device.
        commCallback.onConnectionStateChange(deviceId,clientId, 1, 0, null);
    }

    @Override
    public void destroy() {
        // The null check lets destroy run more than once; afterwards every request that checks
        // insSet goes to notifyInvalidState.
        if (insSet !=null){
            insSet.destroy();
            insSet =null;
        }
    }

    @Override
    public void disconnect() {
        this.baseComm.disconnect(this.deviceId);
    }

    public void getMeasurement() {
        if(insSet != null) {
            // The cache receives "com.msg.chs.measurement" with a 4500 ms timeout value.
            executeCommandWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getMeasurement();
                }
            }, "com.msg.chs.measurement");
        } else {
            notifyInvalidState();
        }
    }

    public void getFeature() {
        if(insSet != null) {
            // Unlike the other requests, this call skips the command cache.
            insSet.getFeature();
        } else {
            notifyInvalidState();
        }
    }

    public void getBattery() {
        if(insSet != null) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getBattery();
                }
            }, "battery_chs");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * Invalid state.
     */
    private void notifyInvalidState() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The resulting payload is {"error_num":101,"error_description":"Invalid state."}.
            jsonObject.put("error_num", 101);
            jsonObject.put("error_description", "Invalid state.");
        } catch (JSONException e) {
            // If building the JSON fails, the stack trace is printed and the notification is still
            // sent.
            e.printStackTrace();
        }
        insCallback.onNotify(deviceId,clientId, "error_hs", jsonObject.toString());
    }
}
