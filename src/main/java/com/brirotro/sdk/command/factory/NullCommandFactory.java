/*
 * Builds no command for any request: every call returns null regardless of device, request or
 * callback, so callers get nothing to execute.
 */
package com.brirotro.sdk.command.factory;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

public class NullCommandFactory implements CommandFactory {
    @Override
    public RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        return null;
    }
}
