/*
 * Maps numeric request types from 1001 to 1019, plus 2001, to concrete commands. Most are built
 * directly, but some are handed to static factory methods that pick the command class themselves.
 * The class keeps no state, so one instance can serve any device. Types without a case, such as
 * 1002 or 1003, return null; subclasses call this method first and fall back to its result only
 * for codes they do not list.
 */
package com.brirotro.sdk.command.factory;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.command6.SetTimeCommandFactory;
import com.brirotro.sdk.command6.PatchStatusCommandFactory;
import com.brirotro.sdk.command6.CheckFlashDataStatusCommand;
import com.brirotro.sdk.command6.ConfirmCommand;
import com.brirotro.sdk.command6.SelfTestCommand;
import com.brirotro.sdk.command6.OldAckCommand;
import com.brirotro.sdk.command6.PatchSamplingOnCommand;
import com.brirotro.sdk.command6.PatchSamplingOffCommand;
import com.brirotro.sdk.command6.SetModeCommand;
import com.brirotro.sdk.command6.SetInfoCommand;
import com.brirotro.sdk.command6.ResetDeviceCommand;
import com.brirotro.sdk.command6.ReadUserInfoCommand;
import com.brirotro.sdk.model.Device;

public class CoreCommandFactory implements CommandFactory {
    @Override
    public RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        // Each case returns directly, so control never falls through from one code to another.
        int cmdType = request.getType();
        switch (cmdType) {
            case 1001: {
                return new CheckFlashDataStatusCommand(device, request, callback);
            }
            case 1004: {
                return new ConfirmCommand(device, request, callback);
            }
            case 1005: {
                return new SelfTestCommand(device, request, callback);
            }
            // 1006 and 1019 both go through SetTimeCommandFactory, but by different entry points, so
            // keep them distinct.
            case 1006: {
                return SetTimeCommandFactory.createCommand(device, request, callback);
            }
            case 1007: {
                return new OldAckCommand(device, request, callback);
            }
            case 1009: {
                return new PatchSamplingOnCommand(device, request, callback);
            }
            case 1010: {
                return new PatchSamplingOffCommand(device, request, callback);
            }
            case 1011: {
                return new SetModeCommand(device, request, callback);
            }
            case 1012: {
                return new SetInfoCommand(device, request, callback);
            }
            case 1013: {
                return new ResetDeviceCommand(device, request, callback);
            }
            case 1014: {
                return new ReadUserInfoCommand(device, request, callback);
            }
            // 1017 and 2001 go to static factories that receive the whole request, so the concrete
            // command class is chosen there rather than here.
            case 1017: {
                return PatchStatusCommandFactory.createCommand(device, request, callback);
            }
            case 1019: {
                return SetTimeCommandFactory.createLegacyCommand(device, request, callback);
            }
            case 2001: {
                return CommandAllType.createCommand(device, request, callback);
            }
        }
        // Any unlisted type, including gaps such as 1008 and 1015, returns null.
        return null;
    }
}
