/*
 * Holds string constants for one device family: three UUID strings and three groups of map keys,
 * for data values, device-info fields and command parameters. DataKeys and DeviceInfoKeys each
 * cache a list built from their own class by ObjectUtils.getFieldsNameList. Each list is therefore
 * computed once per class and then shared by every caller.
 */
package com.brirotro.sdk.command.checkmeo2;

import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.ObjectUtils;

import java.util.List;

public class CheckmeO2Constants {

    /**
     * The service UUID is lower case and the two characteristic UUIDs are upper case. A plain
     * String.equals against the other case would not match, while java.util.UUID parsing ignores
     * case.
     */
    public static final String UUID_SERVICE = "14839ac4-7d7e-415c-9a42-167340cf2339";
    public static final String UUID_CHARACTERISTIC_WRITE_NO_RESPONSE = "8B00ACE7-EB0B-49B0-BBE9-9AEE0A26E1A3";
    public static final String UUID_CHARACTERISTIC_NOTIFY = "0734594A-A8E7-4B1A-A6B1-CD5243059A57";

    public static class DataKeys extends DataType.DataKey {
        private static List<String> dataKeyFields;

        /**
         * Fills the cache on the first call and returns that same list on every later call. Being
         * synchronized on the class, concurrent first calls build it at most once.
         */
        public synchronized static List<String> getKeyNameList(){
            if(dataKeyFields == null) {
                dataKeyFields = ObjectUtils.getFieldsNameList(DataKeys.class);
            }
            return dataKeyFields;
        }


        /**
         * Unlike the other key groups, these fields are not final, so any code can reassign a key
         * at run time.
         */
        public static String deviceId = "deviceId";
        public static String deviceType = "deviceType";
        public static String payload = "payload";
        public static String fileLength = "fileLength";
        public static String accVectorSum = "accVectorSum";
        public static String steps = "steps";
        public static String chargerStatus = "chargerStatus";
        public static String chargingStatus = "chargingStatus";
        public static String pr = "pr";
        public static String spo2 = "spo2";
        public static String pi = "pi";
        public static String leadOnCheckMe = "leadOnCheckMe";
        /**
         * This name holds the identical value "waveform" as the field below it, so both names
         * address the same map entry.
         */
        @Deprecated
        public static String waveForm = "waveform";
        public static String waveform = "waveform";
    }
    public static class DeviceInfoKeys {
        private static List<String> dataKeyFields;

        public synchronized static List<String> getKeyNameList(){
            if(dataKeyFields == null) {
                dataKeyFields = ObjectUtils.getFieldsNameList(DeviceInfoKeys.class);
            }
            return dataKeyFields;
        }

        public static final String HardwareVer = "HardwareVer";
        public static final String BootloaderVer = "BootloaderVer";
        public static final String FileVer = "FileVer";
        public static final String Region = "Region";
        public static final String SN = "SN";
        public static final String Model = "Model";
        public static final String FileList = "FileList";
        public static final String CurTIME = "CurTIME";
        public static final String CurMode = "CurMode";
        public static final String CurBAT = "CurBAT";
        public static final String CurMotor = "CurMotor";
        public static final String CurOxiThr = "CurOxiThr";
        public static final String CurPedtar = "CurPedtar";
        public static final String CurBatState = "CurBatState";

    }

    public static class ParamsKeys {
        public static final String fileName = "fileName";
        public static final String sampleRate = "sampleRate";
        public static final String packageNumber = "packageNumber";
        public static final String SetTIME = "SetTIME";
        public static final String SetMotor = "SetMotor";
        public static final String SetOxiThr = "SetOxiThr";
        public static final String SetPedtar = "SetPedtar";

    }
}
