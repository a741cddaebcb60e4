/*
 * Builds one of nine concrete commands by matching the request type against CommandType constants.
 * Each command receives the same device, request and callback, and any other type yields null.
 */
package com.brirotro.sdk.command.factory;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.command.checkmeo2.command.FactoryReset;
import com.brirotro.sdk.command.checkmeo2.command.GetDeviceInfo;
import com.brirotro.sdk.command.checkmeo2.command.GetFileData;
import com.brirotro.sdk.command.checkmeo2.command.GetFileEnd;
import com.brirotro.sdk.command.checkmeo2.command.GetFileStart;
import com.brirotro.sdk.command.checkmeo2.command.GetRealTimeData;
import com.brirotro.sdk.command.checkmeo2.command.GetRealTimeWaveform;
import com.brirotro.sdk.command.checkmeo2.command.PingDevice;
import com.brirotro.sdk.command.checkmeo2.command.SetParameters;
import com.brirotro.sdk.model.Device;

public class BasicCommandFactory implements CommandFactory {
    @Override
    public RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        // The type is read once; each case label must be a compile-time int constant in
        // CommandType for this switch to compile.
        int cmdType = request.getType();
        switch (cmdType) {
            case CommandType.getDeviceInfo:
                return new GetDeviceInfo(device, request, callback);
            case CommandType.ping:
                return new PingDevice(device, request, callback);
            case CommandType.setParameters:
                return new SetParameters(device, request, callback);
            case CommandType.getRealTimeData:
                return new GetRealTimeData(device, request, callback);
            case CommandType.getRealTimeWaveform:
                return new GetRealTimeWaveform(device, request, callback);
            case CommandType.factoryReset:
                return new FactoryReset(device, request, callback);
            // File transfer is split into start, data and end commands, each built on its own;
            // this factory keeps no state between them, so the caller handles their order.
            case CommandType.getFileStart:
                return new GetFileStart(device, request, callback);
            case CommandType.getFileData:
                return new GetFileData(device, request, callback);
            case CommandType.getFileEnd:
                return new GetFileEnd(device, request, callback);
        }
        // Reached only when no case matched, so callers must check for null.
        return null;
    }
}
