/*
 * Extends the core mapping with codes in the 1020s, more of the 2000 range and 3011, and falls
 * back to CoreCommandFactory for anything not listed. It extends CoreCommandFactory directly
 * rather than ExtendedCommandFactory, so 1002, 1003 and 2008 are not mapped and return null. The
 * super call runs before the switch, and its result is returned only when no case here matches. No
 * code here appears in the core switch, so each code resolves in exactly one place.
 */
package com.brirotro.sdk.command.factory;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.vv330.ReadAccFrequencyCommand;
import com.brirotro.sdk.command7.CalibrationCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.command.vv330_1.ABPM_DataType_Control;
import com.brirotro.sdk.command2.Type1020Command;
import com.brirotro.sdk.command2.GetChannelNumberCommand;
import com.brirotro.sdk.command2.FlashChannelSwitchCommand;
import com.brirotro.sdk.command2.RtsChannelSwitchCommand;
import com.brirotro.sdk.command2.Type1028Command;
import com.brirotro.sdk.command2.Type1029Command;
import com.brirotro.sdk.command2.ReadBpSamplingIntervalCommand;
import com.brirotro.sdk.command2.WriteBpSamplingIntervalCommand;
import com.brirotro.sdk.command2.GetDataStreamModeCommand;
import com.brirotro.sdk.command2.SetUploadDataModeCommand;
import com.brirotro.sdk.command2.GetMultipleCommand;
import com.brirotro.sdk.command2.ReadAbnormalResetInfoCommand;
import com.brirotro.sdk.command2.ReadEcgMagnificationCommand;
import com.brirotro.sdk.command2.ReadHardwareModelCommand;
import com.brirotro.sdk.command2.StartPatchModeCommand;
import com.brirotro.sdk.command2.GetTimeZoneCommand;
import com.brirotro.sdk.command2.SetTimeZoneCommand;
import com.brirotro.sdk.command6.StartSamplingCommand;
import com.brirotro.sdk.command6.StopSamplingCommand;
import com.brirotro.sdk.command6.ReadTimeCommand;
import com.brirotro.sdk.command6.ClearStatusCommand;
import com.brirotro.sdk.model.Device;

public class FullCommandFactory extends CoreCommandFactory {
    @Override
    public RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        // Built for every request, even when a case below replaces it; for every code listed below
        // it is null.
        RealCommand commandInstance = super.createCommand(device, request, callback);
        int cmdType = request.getType();
        switch (cmdType) {
            // 1022, 1026 and 1027 have no case here or in the core, so they yield null.
            case 1020: {
                return new Type1020Command(device, request, callback);
            }
            case 1021: {
                return new GetChannelNumberCommand(device, request, callback);
            }
            case 1023: {
                return new CalibrationCommand(device, request, callback);
            }
            case 1024: {
                return new FlashChannelSwitchCommand(device, request, callback);
            }
            case 1025: {
                return new RtsChannelSwitchCommand(device, request, callback);
            }
            case 1028: {
                return new Type1028Command(device, request, callback);
            }
            case 1029: {
                return new Type1029Command(device, request, callback);
            }
            // 2002 to 2007 share the static CommandAllType factory that the core also uses for
            // 2001, so all seven codes get their class from one place, which receives the request
            // and its type.
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007: {
                return CommandAllType.createCommand(device, request, callback);
            }
            case 2009: {
                return new StartSamplingCommand(device, request, callback);
            }
            case 2010: {
                return new StopSamplingCommand(device, request, callback);
            }
            case 2011: {
                return new ReadTimeCommand(device, request, callback);
            }
            case 2012: {
                return new ClearStatusCommand(device, request, callback);
            }
            case 2013: {
                return new ReadBpSamplingIntervalCommand(device, request, callback);
            }
            case 2014: {
                return new WriteBpSamplingIntervalCommand(device, request, callback);
            }
            // 2015, 2016 and 2018 to 2021 fall between cases and return null, as do 2025, 2027,
            // 2029, 2031 and 2032 further down.
            case 2017: {
                return new ABPM_DataType_Control(device, request, callback);
            }
            case 2022: {
                return new GetDataStreamModeCommand(device, request, callback);
            }
            case 2023: {
                return new SetUploadDataModeCommand(device, request, callback);
            }
            case 2024: {
                return new GetMultipleCommand(device, request, callback);
            }
            case 2026: {
                return new ReadAbnormalResetInfoCommand(device, request, callback);
            }
            case 2028: {
                return new ReadEcgMagnificationCommand(device, request, callback);
            }
            case 2030: {
                return new ReadHardwareModelCommand(device, request, callback);
            }
            case 2033: {
                return new StartPatchModeCommand(device, request, callback);
            }
            case 2034: {
                return new GetTimeZoneCommand(device, request, callback);
            }
            case 2035: {
                return new SetTimeZoneCommand(device, request, callback);
            }
            // 3011 is the only code above 2035 that this factory maps.
            case 3011: {
                return new ReadAccFrequencyCommand(device, request, callback);
            }
        }
        // Reached for core codes such as 1001 or 2001, and null for codes that neither switch
        // lists.
        return commandInstance;
    }
}
