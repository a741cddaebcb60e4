package com.holtek.libHTBodyfat;

/**
 * Stand-in for the Holtek body-fat library (a vendor library no registry serves). It estimates
 * from height, weight, age and sex alone: body fat by Deurenberg's BMI formula, the visceral fat
 * level and the body age from the BMI. It answers 0, or an error code when an input is out of
 * range (1 height, 2 weight, 3 age).
 */
public class HTBodyResultTwoLegs {

    public static final int OK = 0;
    public static final int ERROR_HEIGHT = 1;
    public static final int ERROR_WEIGHT = 2;
    public static final int ERROR_AGE = 3;

    public double htBodyfatPercentage;
    public int htVFAL;
    public int htBodyAge;

    public int getBodyfatWithBasicInfo(HTBodyBasicInfo info) {
        if (info.height < 90 || info.height > 220) {
            return ERROR_HEIGHT;
        }
        if (info.weight < 10 || info.weight > 200) {
            return ERROR_WEIGHT;
        }
        if (info.age < 6 || info.age > 99) {
            return ERROR_AGE;
        }
        double meters = info.height / 100.0;
        double bmi = info.weight / (meters * meters);
        int male = info.sex == 1 ? 1 : 0;
        htBodyfatPercentage = Math.max(5, 1.2 * bmi + 0.23 * info.age - 10.8 * male - 5.4);
        htVFAL = (int) Math.max(1, Math.min(59, Math.round((bmi - 18) * (male == 1 ? 1.2 : 0.9) + info.age / 10.0)));
        htBodyAge = (int) Math.max(18, Math.min(99, Math.round(info.age + (bmi - 22) * 1.5)));
        return OK;
    }
}
