/*
 * Maps numeric command ids to command objects and back to names. The ids are public constants: two
 * private bases give blocks starting at 2000 and 3000, plus a few byte-valued ids and a literal
 * 2017. createCommand switches on the request's type and builds the matching RealCommand subclass
 * from the same device, request and callback. It returns null for any id without a case.
 * getTypeName goes the other way, scanning the public int and byte fields by reflection to find a
 * name for an id.
 */
package com.brirotro.sdk.command.base;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.vv330_1.ABPM_DataType_Control;
import com.brirotro.sdk.command2.ReadBpSamplingIntervalCommand;
import com.brirotro.sdk.command2.FlashChannelSwitchCommand;
import com.brirotro.sdk.command2.RtsChannelSwitchCommand;
import com.brirotro.sdk.command2.Type1029Command;
import com.brirotro.sdk.command2.WriteBpSamplingIntervalCommand;
import com.brirotro.sdk.command6.ClearSamplingFlagCommand;
import com.brirotro.sdk.command6.ClearStatusCommand;
import com.brirotro.sdk.command6.FlashOperateCommandFactory;
import com.brirotro.sdk.command6.ParserDisableCommand;
import com.brirotro.sdk.command6.ParserEnableCommand;
import com.brirotro.sdk.command6.PriorityAckCommand;
import com.brirotro.sdk.command6.ReadTimeCommand;
import com.brirotro.sdk.command6.SetSamplingFlagCommand;
import com.brirotro.sdk.command6.SignatureCommand;
import com.brirotro.sdk.command6.StartSamplingCommand;
import com.brirotro.sdk.command6.StopSamplingCommand;
import com.brirotro.sdk.commands.WorkModeCommand;
import com.brirotro.sdk.model.Device;

import java.lang.reflect.Field;

public class CommandAllType extends CommandType {

    /**
     * These offsets are private, so getFields does not see them and getTypeName never returns
     * their names.
     */
    private static final int base_internal = 2000;
    private static final int base_engineer = 3000;


    /**
     * Internal ids are base_internal plus an offset. The offsets are not in declaration order (the
     * ECG read is 28 and its write 27), and some are skipped. Each value must stay unique, or
     * getTypeName may return another constant's name.
     */
    public static final int sendDataAck = base_internal + 1;
    public static final int sendHeartBeat = base_internal + 2;
    public static final int closeBaselineAlgorithm = base_internal + 3;
    public static final int openBaselineAlgorithm = base_internal + 4;
    public static final int closeRTSSend  = base_internal + 5;
    public static final int openRTSSend  = base_internal + 6;
    public static final int readSignature  = base_internal + 7;
    public static final int switchMode  = base_internal + 8;
    public static final int openFlashSave = base_internal + 9;
    public static final int closeFlashSave = base_internal + 10;
    public static final int readOverFlash = base_internal + 11;
    public static final int eraseOverFlash = base_internal + 12;
    public static final int readBPSamplingInterval = base_internal + 13;
    public static final int writeBPSamplingInterval  = base_internal + 14;
    public static final int readSamplingFrequencyMultiple = base_internal + 24;
    public static final int writeSamplingFrequencyMultiple = base_internal + 25;
    public static final int readAbnormalResetInformation  = base_internal + 26;
    public static final int readEcgMagnification = base_internal + 28;
    public static final int writeEcgMagnification = base_internal + 27;
    public static final int writeHardwareModelInformation = base_internal + 29;
    public static final int readHardwareModelInformation = base_internal + 30;
    public static final int writeUserChannelNumber = base_internal + 32;
    public static final int resumeFlashData = base_internal + 33;
    public static final int readTimeZone = base_internal + 34;
    public static final int writeTimeZone = base_internal + 35;



    /**
     * These ids are plain bytes, not offsets from a base. getTypeName widens them to int, so
     * asking for 27 finds getRealTimeWaveform (0x1B).
     */
    public static final byte setParameters = 0x16;
    public static final byte getDeviceInfo = 0x14;
    public static final byte factoryReset = 0x18;
    public static final byte pingDevice = 0x15;
    public static final byte getRealTimeData = 0x17;
    public static final byte getRealTimeWaveform = 0x1B;
    public static final byte getHistoryData = 0x7F;
    /**
     * The upload-mode ids lie in the internal block (2022 and 2023), though they are declared
     * among the byte ids.
     */
    public static final int readUploadDataMode = base_internal + 22;
    public static final int writeUploadDataMode = base_internal + 23;


    /**
     * Engineering ids run from 3001 to 3014, and none of them has a case in createCommand.
     */
    public static final int writeRFToPath = base_engineer + 1;
    public static final int writeSnToPath = base_engineer + 2;
    public static final int writeHWVersion = base_engineer + 3;
    public static final int writeSecurityKey = base_engineer + 4;
    public static final int readSecurityKey = base_engineer + 5;
    public static final int switchSamplingMode = base_engineer + 6;
    public static final int startAccCalibration = base_engineer + 7;
    public static final int stopAccCalibration = base_engineer + 8;
    public static final int getAccCalibrationOffset = base_engineer + 9;
    public static final int setAccCalibrationOffset = base_engineer + 10;
    public static final int readAccSamplingFrequency = base_engineer + 11;
    public static final int writeAccSamplingFrequency = base_engineer + 12;
    public static final int writeTestParameters = base_engineer + 13;
    public static final int writeAccChipTempCalibration = base_engineer+ 14;

    /**
     * Written as a literal, this equals base_internal + 17, a value no other constant in this
     * class uses.
     */
    public static final int dataType_Control = 2017;

    /**
     * Returns a new command for the request's type, or null when no case matches. That covers most
     * ids declared here, for example readTimeZone (2034), so callers have to check the result for
     * null.
     */
    public static RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        RealCommand command = null;
        switch (request.getType()) {
            case 1024:
                command = new FlashChannelSwitchCommand(device, request, callback);
                break;
            case 1025:
                command = new RtsChannelSwitchCommand(device, request, callback);
                break;
            case 1029:
                command = new Type1029Command(device, request, callback);
                break;
            case CommandAllType.sendDataAck:
                // FlashOperateCommandFactory chooses the concrete command for this id, so the result may also
                // be null.
                command = FlashOperateCommandFactory.createCommand(device,request,callback);
                break;
            case CommandAllType.sendHeartBeat:
                command = new PriorityAckCommand(device, request, callback);
                break;
            case CommandAllType.closeBaselineAlgorithm:
                command = new ParserDisableCommand(device, request, callback);
                break;
            case CommandAllType.openBaselineAlgorithm:
                command = new ParserEnableCommand(device, request, callback);
                break;
            case CommandAllType.closeRTSSend:
                command = new ClearSamplingFlagCommand(device, request, callback);
                break;
            case CommandAllType.openRTSSend:
                command = new SetSamplingFlagCommand(device, request, callback);
                break;
            case CommandAllType.readSignature:
                command = new SignatureCommand(device, request, callback);
                break;
            case CommandAllType.switchMode:
                command = new WorkModeCommand(device, request, callback);
                break;
            case CommandAllType.openFlashSave:
                command = new StartSamplingCommand(device, request, callback);
                break;
            case CommandAllType.closeFlashSave:
                command = new StopSamplingCommand(device, request, callback);
                break;
            case CommandAllType.readOverFlash:
                command = new ReadTimeCommand(device, request, callback);
                break;
            case CommandAllType.eraseOverFlash:
                command = new ClearStatusCommand(device, request, callback);
                break;
            case CommandAllType.readBPSamplingInterval:
                command = new ReadBpSamplingIntervalCommand(device, request, callback);
                break;
            case CommandAllType.writeBPSamplingInterval:
                command = new WriteBpSamplingIntervalCommand(device, request, callback);
                break;
            case CommandAllType.dataType_Control:
                command = new ABPM_DataType_Control(device, request, callback);
                break;

        }
        // A null here means either no case matched or the factory case produced nothing; an
        // unknown id never raises an exception.
        return command;
    }

    /**
     * Returns the name of the first public int or byte field whose value equals the id, e.g. 2008
     * gives "switchMode". Fields declared here and public fields inherited from CommandType are
     * both searched. Returns null when nothing matches or reflection fails.
     */
    public static String getTypeName(int requestCmdId){
        Class clazz = CommandAllType.class;
        // getFields returns only public fields and in no guaranteed order, so if two fields hold
        // the same value, which name comes back is not fixed.
        Field[] fields = clazz.getFields();
        try {
            for (Field field : fields) {
                if (field.getType() == int.class || field.getType() == byte.class) {
                    // The fields are static, so the argument to getInt is ignored. A byte field is
                    // widened to int, so 0x7F compares as 127.
                    int value = field.getInt(CommandAllType.class);
                    if(requestCmdId == value){
                        return field.getName();
                    }
                }
            }
        }catch (Exception e){
            // A reflection error is only printed; the method then falls through and returns null,
            // as on a miss.
            e.printStackTrace();
        }
        return null;
    }


}
