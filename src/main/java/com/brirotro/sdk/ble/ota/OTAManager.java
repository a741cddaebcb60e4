/*
 * Routes a firmware update request for a device to one of several DFU task classes, choosing by
 * the device's advertised name, its model, its battery state, its reported firmware version and
 * the firmware file name. Every public entry goes through doStart. For the VV3xx models it runs a
 * chain of asynchronous device commands: 1017 for patch status, then 1016 for the version, then
 * either doVV3xxOTA or doVV330_1_OTA, which may send 1026 before real_doVV330_1_OTA. File names
 * are tested against the regex constants to accept the file, reject it or pick the task. Refusals
 * reach the caller only through listener.onError, with codes 4039, 4025 or 4040, or with the code
 * and message of a failed command.
 */
package com.brirotro.sdk.ble.ota;

import android.content.Context;
import android.net.Uri;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.ota.Ble41To42OtaTask;
import com.brirotro.sdk.ota.DfuStepFirstOtaTask;
import com.brirotro.sdk.ota.DfuStepSecondOtaTask;
import com.brirotro.sdk.ota.StandardBle42OtaTask;
import com.brirotro.sdk.ota.Vv310OtaTask;
import com.brirotro.sdk.ota.Vv330OtaTask;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OTAManager {

    public final static String TAG = "OTAManager";

    /**
     * Static and mutable, so every instance shares it. Only doVV3xxOTA reads it: when true, a
     * device below 2.0.0 also accepts names matching vv330_42_PatternStr, whose version starts
     * with 2 to 9.
     */
    public static boolean allow_41_to_42 = false;

    /**
     * Read with find in doVV3xxOTA to take the version from group 6. Groups 1 to 4 are the prefix
     * alternatives and group 5 is the optional v or V.
     */
    public static final String brirotroFilePatternStr = "^(((vv|VV)[a-zA-Z0-9]{3}|BLACK_GOLD)_(BL|FW|project)|bootloader|vitalscout)_(v|V)*(\\d+.\\d+.\\d+(\\.|\\d+)*).*?\\.zip$";
    /**
     * Serves only as an accept test in doVV3xxOTA. No group is read from it.
     */
    public static final String vv310PatternStr = "^(VV310|bootloader|vitalscout)\\w*(\\d+\\.\\d+\\.\\d+(\\.\\d+)*).*?\\.zip$";

    /**
     * The [1] class limits the first version digit to 1. Group 4 holds the version, but the code
     * only tests whether a name matches.
     */
    public static final String vv330_41_PatternStr = "^(VV330|VV3xx|VV_BL|BLACK_GOLD)_(BL|FW|project)_(v|V)*([1].\\d+.\\d+(\\.|\\d+)*).*?\\.zip$";
    /**
     * Has the same shape as brirotroFilePatternStr, but the version must start with a digit from 2
     * to 9. real_doVV330_1_OTA reads the version from group 6.
     */
    public static final String vv330_42_PatternStr = "^(((vv|VV)[a-zA-Z0-9]{3}|BLACK_GOLD)_(BL|FW|project)|bootloader|vitalscout)_(v|V)*([2-9].\\d+.\\d+(\\.|\\d+)*).*?\\.zip$";

    /**
     * [VV_BL_]* is a character class, so the prefix may be any run of the characters V, B, L and
     * _, or nothing. This pattern accepts either step file, and the two patterns below tell which
     * one it is.
     */
    public static final String stepsPatterStr = "^[VV_BL_]*(ota_first_step|ota_second_step)_BLE4.1_to_4.2\\.zip$";
    public static final String step1PatterStr = "^[VV_BL_]*(ota_first_step)_BLE4.1_to_4.2\\.zip$";
    public static final String step2PatterStr = "^[VV_BL_]*(ota_second_step)_BLE4.1_to_4.2\\.zip$";

    /**
     * Any name that starts with one of these prefixes and ends in .zip matches. doVV3xxOTA sends
     * it to Vv310OtaTask with file checking off, and doVV330_1_OTA rejects it.
     */
    public static final String clearFlash_BLE41_FilePatternStr = "^(VV330_FW_FOR_ERASE|VV3XX_FW_FOR_ERASE_SN_HW|VV310_330_FW_FOR_ERASE_SN_HW|VV330_FW_ERASE_FLASH_INFO|VV330_FW_FOR_ERASE_SN_HW).*\\.zip$";
    /**
     * The reverse of the pattern above: doVV330_1_OTA runs it through Vv330OtaTask with file
     * checking off, and doVV3xxOTA rejects it with 4025.
     */
    public static final String clearFlash_BLE42_FilePatternStr = "^((vv|VV)[a-zA-Z0-9]{3})_ER_(v|V)*([2-9].\\d+.\\d+(\\.|\\d+)*).*?\\.zip$";

    /**
     * doCheckmeO2OTA reads the version from group 2.
     */
    public static final String checkmeO2PatterStr = "^(CheckO2)\\w*(\\d+\\.\\d+\\.\\d+(\\.\\d+)*).*?\\.zip$";


    /**
     * Every task this class builds receives this context.
     */
    private final Context mContext;

    /**
     * The notification channel uses the application context from the VitalClient singleton, not
     * the context passed in, and it is created again each time an instance is constructed.
     */
    public OTAManager(Context context) {
        mContext = context;
        // create notification channel
        DfuServiceInitiator.createDfuNotificationChannel(VitalClient.getInstance().getAppContext());
    }

    /**
     * start ota
     */
    public void startOTA(final Device device, final File firmwareFile, final OTAListener listener, final boolean setForeground) {
        // Passes a null Uri, so the tasks get only the File.
        doStart(device, firmwareFile, null, listener, setForeground);
    }

    /**
     * The Uri is forwarded to the tasks, and file-name checks read a File built from its path.
     */
    @Deprecated
    public void startOTA(final Device device, final Uri firmwareFile, final OTAListener listener, final boolean setForeground) {
        // The Uri must have a path. If getPath returns null, the File constructor throws
        // NullPointerException before any routing happens.
        doStart(device, new File(firmwareFile.getPath()), firmwareFile, listener, setForeground);
    }

    /**
     * Checks come in this order: the DFU step names, then model detection, then routing by model.
     * Names are compared without regard to case. A device with an empty name skips initModel, and
     * if its model is still null it takes the standard route.
     */
    private void doStart(Device device,
                         final File firmwareFile,
                         final Uri firmwareFileUri,
                         final OTAListener listener,
                         final boolean setForeground) {

        if (!StringUtils.isEmpty(device.getName())) {
            if ("DfuTarg_First_step".equalsIgnoreCase(device.getName())) {
                // A device advertising a step name bypasses model lookup, the battery check and
                // all file-name validation, and its task gets no Uri.
                doVV3xxOTA_startWithStepFirst(device, firmwareFile, listener, setForeground);
                return;
            } else if ("DfuTarg_Second_step".equalsIgnoreCase(device.getName())) {
                doVV3xxOTA_startWithStepSecond(device, firmwareFile, listener, setForeground);
                return;
            } else {
                // initModel runs before getModel is read below, for any non-empty name other than
                // the two step names.
                DeviceInfoUtils.initModel(device);
            }
        }

        // A null model means the device is not a known model, so it gets the generic DFU task
        // without any file-name check.
        if (device.getModel() == null) {
            doStandardOTA(device,
                    firmwareFile,
                    firmwareFileUri,
                    listener,
                    setForeground);
            return;
        }

        // All seven VV models listed here start the battery and version command chain. Checkme_O2
        // only has its file name checked, and every other model takes the standard route.
        switch (device.getModel()) {
            case VV310:
            case VV310_1:
            case VV330:
            case VVBP:
            case VVABPM:
            case VV330_1:
            case VV330_2:
                checkPatchStatus(device,
                        firmwareFile,
                        firmwareFileUri,
                        listener,
                        setForeground);
                break;
            case Checkme_O2:
                doCheckmeO2OTA(device,
                        firmwareFile,
                        firmwareFileUri,
                        listener,
                        setForeground);
                break;
            default:
                doStandardOTA(device,
                        firmwareFile,
                        firmwareFileUri,
                        listener,
                        setForeground);
                break;

        }

    }

    /**
     * Sends command type 1017 with a 5 s timeout and expects a PatchStatusInfo under the key
     * "data". A command error is passed to the listener unchanged, and no task starts.
     */
    private void checkPatchStatus(Device device,
                                  final File firmwareFile,
                                  final Uri firmwareFileUri,
                                  final OTAListener listener,
                                  final boolean setForeground) {


        CommandRequest readPatchStatusCommand = new CommandRequest
                .Builder()
                .setType(1017)
                .setTimeout(5 * 1000)
                .build();
        VitalClient
                .getInstance()
                .execute(device, readPatchStatusCommand, new Callback() {
                    @Override
                    public void onError(int errorCode, String msg) {
                        listener.onError(device, errorCode, msg);
                    }

                    @Override
                    public void onComplete(Map<String, Object> data) {
                        PatchStatusInfo info = (PatchStatusInfo) data.get("data");
                        BatteryInfo batteryInfo = info.getBatteryInfo();
                        // while charging the battery level is not checked
                        if (batteryInfo.getStatus() == BatteryInfo.ChargeStatus.INCHARGING_COMPLETE
                                || batteryInfo.getStatus() == BatteryInfo.ChargeStatus.INCHARGING_NOT_COMPLETE) {
                            readPatchVersion(device,
                                    firmwareFile,
                                    firmwareFileUri,
                                    listener,
                                    setForeground);
                        } else {
                            // The device must pass either canOTA or a voltage strictly above 3690.
                            // For example, 3700 with canOTA false goes ahead, while exactly 3690
                            // with canOTA false ends in error 4040.
                            if (batteryInfo.canOTA() || batteryInfo.getVoltage() > 3690) {
                                readPatchVersion(device,
                                        firmwareFile,
                                        firmwareFileUri,
                                        listener,
                                        setForeground);
                            } else {
                                listener.onError(device, 4040, "low battery, can not OTA");
                            }
                        }
                    }
                });
    }

    /**
     * Sends command type 1016 with a 5 s timeout, and the reply's "fwVersion" decides the branch.
     */
    private void readPatchVersion(Device device,
                                  File firmwareFile,
                                  Uri firmwareFileUri,
                                  OTAListener listener,
                                  boolean setForeground) {
        CommandRequest commandRequest = new CommandRequest.Builder()
                .setType(1016)
                .setTimeout(5 * 1000)
                .build();
        VitalClient.getInstance().execute(device, commandRequest, new Callback() {
            @Override
            public void onError(int errorCode, String msg) {
                listener.onError(device, errorCode, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                String fwVersion = (String) data.get("fwVersion");
                String hwVersion = (String) data.get("hwVersion");
                // For example, device firmware "1.9.5" goes to doVV3xxOTA, and "2.0.0" or higher
                // goes to doVV330_1_OTA, which receives the device version as currentVersion.
                if (VersionUtils.compareVersion(fwVersion, "2.0.0") < 0) {
                    doVV3xxOTA(device, firmwareFile, firmwareFileUri, listener, setForeground);
                } else {
                    doVV330_1_OTA(device, fwVersion, firmwareFile, firmwareFileUri, listener, setForeground);
                }
            }
        });
    }

    /**
     * No file-name pattern is checked here. The task receives the File, the Uri (which may be
     * null) and setForeground as its notify flag.
     */
    private void doStandardOTA(Device device,
                               final File firmwareFile,
                               final Uri firmwareFileUri,
                               final OTAListener listener,
                               final boolean setForeground) {

        LogUtils.i("OTATask", "doStandardOTA: name = " + device.getName() + ", mac = " + device.getId() + ", fileName = " + firmwareFile.getName());
        new StandardBle42OtaTask(mContext, device)
                .setCheckFile(true)
                .setFirmwareFile(firmwareFile)
                .setFirmwareUri(firmwareFileUri)
                .addListener(listener)
                .setNotify(setForeground)
                .startDfu();
    }

    private void doCheckmeO2OTA(Device device,
                                final File firmwareFile,
                                final Uri firmwareFileUri,
                                final OTAListener listener,
                                final boolean setForeground) {
        // matchPatter needs the whole name to match, so a version that is only embedded in the
        // name is not enough. After that, the version is only checked for being empty and is never
        // compared.
        if (!matchPatter(checkmeO2PatterStr, firmwareFile.getName())) {
            listener.onError(device, 4039, "not supported file: " + firmwareFile.getName());
            return;
        }

        String currentVersion = getVVFileFWVersion(firmwareFile, checkmeO2PatterStr, 2);
        if (StringUtils.isEmpty(currentVersion)) {
            listener.onError(device, 4025, "can not get fw version from file: " + firmwareFile.getName());
            return;
        }

        LogUtils.i("OTATask", "doCheckmeO2OTA: name = " + device.getName() + ", mac = " + device.getId() + ", fileName = " + firmwareFile.getName());
        new StandardBle42OtaTask(mContext, device)
                .setCheckFile(true)
                .setFirmwareFile(firmwareFile)
                .setFirmwareUri(firmwareFileUri)
                .addListener(listener)
                .setNotify(setForeground)
                .startDfu();
    }

    /**
     * This path and the one below come only from doStart, for devices named DfuTarg_First_step or
     * DfuTarg_Second_step. Neither passes a Uri to its task.
     */
    private void doVV3xxOTA_startWithStepFirst(Device device,
                                               final File firmwareFile,
                                               final OTAListener listener,
                                               final boolean setForeground) {

        new DfuStepFirstOtaTask(mContext, device)
                .setCheckFile(true)
                .setFirmwareFile(firmwareFile)
                .addListener(listener)
                .setNotify(setForeground)
                .startDfu();
    }

    private void doVV3xxOTA_startWithStepSecond(Device device,
                                                final File firmwareFile,
                                                final OTAListener listener,
                                                final boolean setForeground) {
        new DfuStepSecondOtaTask(mContext, device)
                .setCheckFile(true)
                .setFirmwareFile(firmwareFile)
                .addListener(listener)
                .setNotify(setForeground)
                .startDfu();
    }

    /**
     * Handles devices whose firmware is below 2.0.0. A file is accepted if it matches vv310,
     * vv330_41 or either step pattern, and with allow_41_to_42 also vv330_42. An accepted file is
     * then sent, in this order, as a step file, a flash-clear file, or by the version in its name.
     */
    private void doVV3xxOTA(Device device,
                            final File firmwareFile,
                            final Uri firmwareFileUri,
                            final OTAListener listener,
                            final boolean setForeground) {

        boolean illegalFile = !matchPatter(vv310PatternStr, firmwareFile.getName()) &&
                !matchPatter(vv330_41_PatternStr, firmwareFile.getName()) &&
                !matchPatter(stepsPatterStr, firmwareFile.getName());

        if (allow_41_to_42 && illegalFile) {
            illegalFile = !matchPatter(vv330_42_PatternStr, firmwareFile.getName());
        }
        if (illegalFile) {
            listener.onError(device, 4039, "not supported file: " + firmwareFile.getName());
            return;
        }

        // Step file names carry no version, so they must be routed before the version is
        // extracted. Otherwise they would fail with 4025. Both steps start the same
        // Ble41To42OtaTask.
        if (matchPatter(step1PatterStr, firmwareFile.getName())) {
            LogUtils.i("OTATask", "doVV3xxOTA:4.1->step1: name = " + device.getName() + ", mac = " + device.getId() + ", fileName = " + firmwareFile.getName());
            new Ble41To42OtaTask(mContext, device)
                    .setCheckFile(true)
                    .setFirmwareFile(firmwareFile)
                    .setFirmwareUri(firmwareFileUri)
                    .addListener(listener)
                    .setNotify(setForeground)
                    .startDfu();
            return;
        } else if (matchPatter(step2PatterStr, firmwareFile.getName())) {
            LogUtils.i("OTATask", "doVV3xxOTA:4.1->step2: name = " + device.getName() + ", mac = " + device.getId() + ", fileName = " + firmwareFile.getName());
            new Ble41To42OtaTask(mContext, device)
                    .setCheckFile(true)
                    .setFirmwareFile(firmwareFile)
                    .setFirmwareUri(firmwareFileUri)
                    .addListener(listener)
                    .setNotify(setForeground)
                    .startDfu();
            return;
        }

        // This is the only case in this method that runs with setCheckFile(false).
        if (matchPatter(clearFlash_BLE41_FilePatternStr, firmwareFile.getName())) {
            new Vv310OtaTask(mContext, device)
                    .setCheckFile(false)
                    .setFirmwareFile(firmwareFile)
                    .setFirmwareUri(firmwareFileUri)
                    .addListener(listener)
                    .setNotify(setForeground)
                    .startDfu();
            return;
        }

        if (matchPatter(clearFlash_BLE42_FilePatternStr, firmwareFile.getName())) {
            listener.onError(device, 4025, "can not OTA to a BLE 4.2 flash clear file");
            return;
        }

        // Group 6 of brirotroFilePatternStr holds the version. For "VV330_FW_v2.1.0.0012.zip" that
        // is "2.1.0.0012".
        String currentVersion = getVVFileFWVersion(firmwareFile, brirotroFilePatternStr, 6);

        if (StringUtils.isEmpty(currentVersion)) {
            listener.onError(device, 4025, "can not get fw version from file: " + firmwareFile.getName());
            return;
        }

        // Example: "VV330_FW_v2.1.0.0012.zip", accepted only when allow_41_to_42 is true, gives
        // 2.1.0.0012, which is at least 2.0.1.0010, so Ble41To42OtaTask runs.
        // "VV330_FW_v1.3.0.zip" gives 1.3.0 and goes to Vv310OtaTask.
        if (VersionUtils.compareVersion(currentVersion, "2.0.1.0010") >= 0) {
            LogUtils.i("OTATask", "doVV3xxOTA:4.1->4.2: name = " + device.getName() + ", mac = " + device.getId() + ", fileName = " + firmwareFile.getName());
            new Ble41To42OtaTask(mContext, device)
                    .setCheckFile(true)
                    .setFirmwareFile(firmwareFile)
                    .setFirmwareUri(firmwareFileUri)
                    .addListener(listener)
                    .setNotify(setForeground)
                    .startDfu();
            return;
        } else {
            LogUtils.i("OTATask", "doVV3xxOTA:4.1->4.1: name = " + device.getName() + ", mac = " + device.getId() + ", fileName = " + firmwareFile.getName());
            new Vv310OtaTask(mContext, device)
                    .setCheckFile(true)
                    .setFirmwareFile(firmwareFile)
                    .setFirmwareUri(firmwareFileUri)
                    .addListener(listener)
                    .setNotify(setForeground)
                    .startDfu();
            return;
        }
    }

    /**
     * currentVersion here is the device firmware version from command 1016, not a file version.
     * Flash-clear files are handled before any other name check, so the BLE 4.2 one starts
     * Vv330OtaTask with file checking off.
     */
    private void doVV330_1_OTA(Device device,
                               String currentVersion,
                               final File firmwareFile,
                               final Uri firmwareFileUri,
                               final OTAListener listener,
                               final boolean setForeground) {


        if (matchPatter(clearFlash_BLE41_FilePatternStr, firmwareFile.getName())) {
            listener.onError(device, 4025, "can not OTA to a BLE 4.1 flash clear file");
            return;
        }

        if (matchPatter(clearFlash_BLE42_FilePatternStr, firmwareFile.getName())) {
            new Vv330OtaTask(mContext, device)
                    .setCheckFile(false)
                    .setFirmwareFile(firmwareFile)
                    .setFirmwareUri(firmwareFileUri)
                    .addListener(listener)
                    .setNotify(setForeground)
                    .startDfu();
            return;
        }

        // Example: a device on 3.0.0.0016 whose productType is 1 clears the step count first,
        // while one on 3.0.1 goes straight to real_doVV330_1_OTA.
        if (VersionUtils.compareVersion(currentVersion, "3.0.0.0016") <= 0
                && isVV350(device)) {
            clearStepCount(device, firmwareFile, firmwareFileUri, listener, setForeground);
            return;
        }

        real_doVV330_1_OTA(device, firmwareFile, firmwareFileUri, listener, setForeground);
    }

    private boolean isVV350(Device device) {
        // Reads "productType" from the device object held by DeviceHub's handler, not from the
        // device argument. A missing value counts as false, and only the value 1 counts as true.
        Integer type = (Integer) DeviceHub.getInstance().getDeviceHandler(device).getDevice().getExtraInfo("productType");
        if (type == null) {
            return false;
        }
        return type.intValue() == 1;
    }

    /**
     * Sends command type 1026 with a 5 s timeout. The OTA continues after success or after error
     * 4024 or 4026, and any other error ends the flow at the listener.
     */
    private void clearStepCount(Device device,
                                final File firmwareFile,
                                final Uri firmwareFileUri,
                                final OTAListener listener,
                                final boolean setForeground) {
        CommandRequest clearStepCountCommand = new CommandRequest
                .Builder()
                .setType(1026)
                .setTimeout(5 * 1000)
                .build();
        VitalClient
                .getInstance()
                .execute(device, clearStepCountCommand, new Callback() {
                    @Override
                    public void onError(int errorCode, String msg) {
                        // devices that do not support the command still go on with the OTA
                        if (errorCode == 4024
                                || errorCode == 4026) {
                            real_doVV330_1_OTA(device, firmwareFile, firmwareFileUri, listener, setForeground);
                        } else {
                            listener.onError(device, errorCode, msg);
                        }
                    }

                    @Override
                    public void onComplete(Map<String, Object> data) {
                        real_doVV330_1_OTA(device, firmwareFile, firmwareFileUri, listener, setForeground);
                    }
                });
    }

    /**
     * The file name must fully match vv330_42_PatternStr, so its version has to start with 2 to 9.
     * From here on, currentVersion is the file's version from group 6.
     */
    private void real_doVV330_1_OTA(Device device,
                                    final File firmwareFile,
                                    final Uri firmwareFileUri,
                                    final OTAListener listener,
                                    final boolean setForeground) {
        if (!matchPatter(vv330_42_PatternStr, firmwareFile.getName())) {
            listener.onError(device, 4039, "not supported file: " + firmwareFile.getName());
            return;
        }

        String currentVersion = getVVFileFWVersion(firmwareFile, vv330_42_PatternStr, 6);
        if (StringUtils.isEmpty(currentVersion)) {
            listener.onError(device, 4025, "can not get fw version from file: " + firmwareFile.getName());
            return;
        }

        // For productType 1 the file version must be at least 3.0.0. For example,
        // "VV330_FW_v2.5.0.zip" is rejected with 4039, and "VV330_FW_v3.1.0.zip" starts
        // Vv330OtaTask.
        if (DeviceInfoUtils.getProductType(DeviceHub.getInstance().getDeviceHandler(device).getDevice()).intValue() == 1) {
            if (VersionUtils.compareVersion(currentVersion, "3.0.0") < 0) {
                listener.onError(device, 4039, "can not update firmware to a version before v3.0.0: current = " + currentVersion);
                return;
            }
        }

        LogUtils.i("OTATask", "doVV330_1_OTA: name = " + device.getName() + ", mac = " + device.getId() + ", fileName = " + firmwareFile.getName());
        new Vv330OtaTask(mContext, device)
                .setCheckFile(true)
                .setFirmwareFile(firmwareFile)
                .setFirmwareUri(firmwareFileUri)
                .addListener(listener)
                .setNotify(setForeground)
                .startDfu();
    }

    /**
     * Compiles the pattern on every call and uses find on the file name alone. Every pattern here
     * is anchored with ^ and $, so find only succeeds when the whole name matches. It returns null
     * when nothing matches or the group did not take part, and a group number beyond the pattern's
     * count throws IndexOutOfBoundsException.
     */
    public String getVVFileFWVersion(File vvFile, String patternStr, int group) {
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(vvFile.getName());
        if (matcher.find()) {
            return matcher.group(group);
        }
        return null;
    }

    /**
     * matches needs the whole content string to fit the pattern, and the pattern is compiled again
     * on every call.
     */
    public static boolean matchPatter(String patterStr, String content) {
        Pattern pattern = Pattern.compile(patterStr);
        Matcher correctMatcher = pattern.matcher(content);
        return correctMatcher.matches();
    }
}
