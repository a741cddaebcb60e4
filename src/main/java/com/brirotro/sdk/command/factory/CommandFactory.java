/*
 * Turns a device, a request and a callback into a runnable RealCommand; the implementations here
 * return null when no command matches the request type.
 */
package com.brirotro.sdk.command.factory;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

public interface CommandFactory {
    RealCommand createCommand(Device device, CommandRequest request, Callback callback);
}
