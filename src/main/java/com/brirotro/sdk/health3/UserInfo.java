/*
 * Holds a user's birth date as day, month and year, plus gender, height and weight, all plain
 * ints. copy builds a separate instance field by field, so changing the copy leaves the original
 * untouched.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    public static final int GENDER_FEMALE = 0;// 女
    public static final int GENDER_MALE = 1;// 男

    public int day;// day of month
    public int month;
    public int year;
    public int gender;// GENDER_FEMALE / GENDER_MALE
    public int height;// 身高
    public int weight;// 体重

    @Override
    public String toString() {
        return "UserInfo{" +
                "height=" + height +
                ", weight=" + weight +
                ", gender=" + gender +
                ", year=" + year +
                ", month=" + month +
                ", day=" + day +
                '}';
    }

    /**
     * Every field is a primitive int, so this field-by-field copy shares no state with the
     * original; a field added to the class also needs a line here, or the copy gets its default.
     */
    public UserInfo copy(){
        UserInfo userInfo = new UserInfo();
        userInfo.day = day;
        userInfo.month = month;
        userInfo.year = year;
        userInfo.gender = gender;
        userInfo.height = height;
        userInfo.weight = weight;
        return userInfo;
    }
}
