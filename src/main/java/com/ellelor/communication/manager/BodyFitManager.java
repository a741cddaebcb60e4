/*
 * Keeps the latest two-leg body-fat result from the Holtek library in one shared instance.
 * setBasicInfo runs a new calculation and replaces that result, and the getters read from it,
 * returning an empty string before the first calculation.
 */
package com.ellelor.communication.manager;

import com.holtek.libHTBodyfat.HTBodyBasicInfo;
import com.holtek.libHTBodyfat.HTBodyResultTwoLegs;

public class BodyFitManager {

    private static BodyFitManager sInstance;
    private HTBodyResultTwoLegs bodyResult;
    private HTBodyBasicInfo basicInfo;

    public static BodyFitManager instance() {
        if (sInstance == null) {
            synchronized (BodyFitManager.class) {
                if (sInstance == null) {
                    sInstance = new BodyFitManager();
                }
            }
        }
        return sInstance;
    }

    public HTBodyResultTwoLegs getBodyFitModel() {
        return bodyResult;
    }

    public String getHtBodyAge() {
        if (null == bodyResult) {
            return "";
        } else {
            return "" + bodyResult.htBodyAge;
        }
    }

    public String getHtVFAL() {
        if (null == bodyResult) {
            return "";
        } else {
            return "" + bodyResult.htVFAL;
        }
    }

    public int setBasicInfo(int sex, int high, int age, double weight, int level) {
        // The library constructor takes age, weight and height in that order, so high is passed
        // fourth here, not second.
        basicInfo = new HTBodyBasicInfo(sex, age, weight, high, level);
        bodyResult = new HTBodyResultTwoLegs();
        // A new result object is made on each call, and the library's return value is passed back
        // unchanged.
        return bodyResult.getBodyfatWithBasicInfo(basicInfo);
    }

}
