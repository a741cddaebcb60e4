/*
 * Exposes activity detection, ECG filtering, AES-128, blood pressure, arrhythmia and battery
 * routines as static calls that forward to their implementing classes. Most methods pass their
 * arguments straight through; the afib and pause pairs keep state instead. Each init call stores
 * the status code it receives, and the matching predict call reaches the model only while that
 * stored code is 0, otherwise returning the code itself, so init has to run first. The battery
 * overload without a mode uses mode 0.
 */
package com.brirotro.sdk.core;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.core.activity.ActivityDetector;
import com.brirotro.sdk.core.activity.ActivityResult;
import com.brirotro.sdk.core.aes.AES128;
import com.brirotro.sdk.core.afib.AfibDetector;
import com.brirotro.sdk.core.battery.BatteryUtils;
import com.brirotro.sdk.core.bp.BP_Result;
import com.brirotro.sdk.core.bp.BloodPressure;
import com.brirotro.sdk.core.ecg.KalmanFilter;
import com.brirotro.sdk.model.BatteryInfo;

public class BrirotroLibrary {

    //**************activity**************
    //ecg
    public static boolean detectActivity(float[] x, float[] y, float[] z, short[] ecg) {
        return ActivityDetector.detectActivity(x, y, z, ecg);
    }

    public static ActivityResult detectActivityNew(double calibrationValue, double[] x, double[] y, double[] z, int accFS) {
        // The sample count comes from x.length, so y and z are read with x's length and x must not
        // be null.
        return ActivityDetector.detectActivityNew(calibrationValue, x, y, z, x.length, accFS);
    }


    //**************kalmanFilter**************
    public static float[] filterEcg(float[] originalEcg, boolean isContinue) {
        return KalmanFilter.filterEcg(originalEcg, isContinue);
    }


    //**************aes128**************
    //data encryption
    public static byte[] aes128_Encrypt(byte[] plainData) {
        return AES128.aes128_Encrypt(plainData);
    }

    //data decrypt
    public static byte[] aes128_Decrypt(byte[] cipherData) {
        return AES128.aes128_Decrypt(cipherData);
    }

    public static void aes128_init(String sn, String hw) {
        AES128.aes128_init(sn, hw);
    }


    //**************bloodPressure**************
    // bloodPressure estimation
    public static int[] estimate_bp(int magnification, int acc_accuracy, int[][] ecg, int[][] times, int[][] x, int[][] y, int[][] z) {
        return BloodPressure.estimate_bp(magnification, acc_accuracy, ecg, times, x, y, z);
    }


    public static BP_Result estimate_bp_new(int magnification, int acc_accuracy, int[][] ecg, int[][] times, int[][] x, int[][] y, int[][] z) {
        return BloodPressure.estimate_bp_new(magnification, acc_accuracy, ecg, times, x, y, z);
    }


    // calibration
    public static void estimate_init_calibrate(int magnification, int acc_accuracy, int[][] ecg, int[][] times, int[][] x, int[][] y, int[][] z, int bp_sys, int bp_dia, int age, int gender, int ethnicity, int height, int weight) {
        // Forwards to BloodPressure.init_calibrate with the reference systolic and diastolic
        // readings and the subject details in the same order.
        BloodPressure.init_calibrate(magnification, acc_accuracy, ecg, times, x, y, z, bp_sys, bp_dia, age, gender, ethnicity, height, weight);
    }


    /**
     * -1000 is the status before afib_init runs, so afib_predict returns -1000 until then.
     */
    private static int afib_init_code = -1000;

    /**
     * Same starting status for the pause model, kept apart from the afib one.
     */
    private static int pause_init_code = -1000;

    //**************afibDetector**************
    // initial Afib model
    public static int afib_init(String RRI_Bigmodel, String RRI_Mediuemmodel) {
        // Stores the status for afib_predict and logs it as a warning on every init.
        afib_init_code = AfibDetector.afib_init(RRI_Bigmodel, RRI_Mediuemmodel);
        LogUtils.w("afib_init_code = " + afib_init_code);
        return afib_init_code;
    }

    //AFIB prediction
    public static int afib_predict(double[] rri_array) {
        // Exactly 50 intervals are required; null or any other length throws before the init
        // status is checked.
        if (rri_array == null || rri_array.length != 50) {
            throw new RuntimeException("error rri array");
        }
        // Only status 0 reaches the model; otherwise the stored code is returned as the result,
        // for example -1000 if afib_init was never called.
        if (afib_init_code == 0) {
            return AfibDetector.afib_predict(rri_array);
        } else {
            return afib_init_code;
        }
    }

    //pause prediction model
    public static int pause_init(String rris_bigModel, String rris_smallModel) {
        // Same scheme as afib_init with its own status field, so each model is initialised
        // separately.
        pause_init_code = AfibDetector.pause_init(rris_bigModel, rris_smallModel);

        LogUtils.w("pause_init_code = " + pause_init_code);

        return pause_init_code;
    }

    //pause prediction
    public static int pause_predict(double[] rris) {
        if (rris == null || rris.length != 50) {
            throw new RuntimeException("error rri array");
        }
        // The pause model is called only after a successful pause_init; afib_init has no effect
        // here.
        if (pause_init_code == 0) {
            return AfibDetector.pause_predict(rris);
        } else {
            return pause_init_code;
        }

    }

    public static int[] detectAfib(double[] rris) {
        // Unlike the predict methods, this skips both the length check and the init status check.
        return AfibDetector.detectAfib(rris);
    }

    //**************batteryUtils**************
    public static int calculatePercentage(int num, BatteryInfo.ChargeStatus chgStatus) {
        // Mode defaults to 0.
        return BatteryUtils.calculatePercentage(num, chgStatus, 0);
    }

    public static int calculatePercentage(int num, BatteryInfo.ChargeStatus chgStatus, int mode) {
        return BatteryUtils.calculatePercentage(num, chgStatus, mode);
    }
}
