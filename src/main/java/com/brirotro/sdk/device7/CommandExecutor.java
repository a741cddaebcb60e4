/*
 * Routes device command requests to a shared dispatch hub. Public execute calls first offer the
 * request to VitalHelper, and only requests it does not handle are built into a RealCommand by the
 * factory and sent to the DeviceHub. The internal variants skip the helper and add an "internal"
 * flag to the request params before sending. The factory is chosen once, at construction, and
 * prefers an engineering factory loaded by reflection.
 */
package com.brirotro.sdk.device7;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.base.CommandFactory;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.vv330.helper.VitalHelper;
import com.brirotro.sdk.model.Device;

import java.lang.reflect.Constructor;

public class CommandExecutor {

    public CommandFactory commandFactory;
    public DeviceHub dispatcher;

    public static CommandExecutor getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * The nested holder class is initialized on first access, so the shared instance and its
     * reflective factory lookup are created only when getInstance is first called.
     */
    public static class InstanceHolder {

        public static final CommandExecutor INSTANCE = new CommandExecutor();

        public static CommandExecutor getInstance() {
            return INSTANCE;
        }
    }

    public CommandExecutor() {
        // Prefer the engineering factory when it is on the classpath
        try {
            // Throwable is caught, so a missing class, a missing public no-arg constructor or a
            // class that is not a CommandFactory all fall back to the plain CommandFactory.
            Class clz = Class.forName("com.brirotro.sdk.command.EngineerFactory");
            Constructor constructor = clz.getConstructor();
            commandFactory = (CommandFactory) constructor.newInstance();
        } catch (Throwable e) {
            commandFactory = new CommandFactory();
        }
        dispatcher = DeviceHub.getInstance();

    }

    public void execute(Device device, CommandRequest request, Callback callback) {
        // When the helper reports the request as handled, no command is built or queued here.
        boolean handled = VitalHelper.handleRequest(device, request, callback);
        if (!handled) {
            dispatch(device, request, callback, false);
        }
    }

    public void executeInternal(Device device, CommandRequest request, Callback callback) {
        dispatch(device, request, callback, true);
    }


    public void executeInternal(@NonNull RealCommand command) {
        this.enqueue(command, true);
    }

    public void execute(@NonNull RealCommand command) {
        boolean handled = VitalHelper.handleRequest(command);
        if (!handled) {
            this.enqueue(command, false);
        }
    }

    public final void dispatch(Device device, CommandRequest request, Callback callback, boolean isInternal) {
        // The request is given the caller's device before the device variable is swapped for the
        // SDK's own instance, so the request keeps the original object.
        request.setDevice(device);
        if (request.isLoggable()) {
            LogUtils.i("VitalClient#realExecute(" + device + ", " + request + ")");
        }
        device = VitalClient.getInstance().getSDKDevice(device);
        RealCommand call = commandFactory.createCommand(device, request, callback);
        // A null command means the factory does not support the request: the callback, if any,
        // gets error 4024 and nothing is queued.
        if (call == null) {
            if (callback != null) {
                callback.onError(4024, "unsupported command");
            }
            LogUtils.w("VitalClient.realExecute: null call, request = " + request);
            return;
        }
        enqueue(call, isInternal);
    }

    public final void enqueue(@NonNull RealCommand command, boolean isInternal) {
        // Only true is ever written, so non-internal commands carry no "internal" entry at all.
        // Any exception while setting it is logged and the command is still sent.
        if (isInternal) {
            try {
                command.getRequest().getParams().put("internal", isInternal);
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
        dispatcher.sendCommand(command);
    }

}
