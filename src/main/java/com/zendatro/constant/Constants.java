/*
 * Holds plain int constants plus marker annotation types. The annotations declare no members and
 * use SOURCE retention, so the compiler discards them and they do not appear in class files. The
 * constants are ordinary ints, so equal values are interchangeable: MODE_0 and VALUE_0 are both 0,
 * and MODE_1 and VALUE_1 are both 1. Nothing in this class restricts which values may be used
 * where.
 */
package com.zendatro.constant;

import com.zendatro.utils.KeepNotProguard;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@KeepNotProguard
public class Constants {

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;

    /**
     * The levels start at 2, not 0 or 1.
     */
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;

    public static final int CODE_201 = 201;
    public static final int CODE_401 = 401;
    public static final int CODE_402 = 402;
    public static final int CODE_701 = 701;
    public static final int CODE_702 = 702;

    public static final int CODE_501 = 501;
    public static final int CODE_502 = 502;
    public static final int CODE_101 = 101;
    public static final int CODE_102 = 102;

    /**
     * Each FLAG_ value that ends in a power of two is a single bit (for example 524288 is 2 to the
     * 19th). FLAG_524289 is that bit plus bit 0.
     */
    public static final int FLAG_524288 = 524288;

    public static final int FLAG_524289 = 524289;

    public static final int FLAG_65536 = 65536;

    public static final int FLAG_1048576 = 1048576;

    public static final int FLAG_33554432 = 33554432;

    public static final int FLAG_16777216 = 16777216;


    public static final int FLAG_262144 = 262144;

    /**
     * Equal to FLAG_262144 with bit 0 also set, following the same pattern as FLAG_524289 and
     * FLAG_4194305.
     */
    public static final int FLAG_262145 = 262145;

    public static final int FLAG_4194304 = 4194304;

    public static final int FLAG_4194305 = 4194305;

    public static final int FLAG_2097152 = 2097152;

    public static final int FLAG_131072 = 131072;

    /**
     * VALUE_125, VALUE_250 and VALUE_500 each double the previous one.
     */
    public static final int VALUE_125 = 125;

    public static final int VALUE_250 = 250;

    public static final int VALUE_500 = 500;

    public static final int VALUE_0 = 0;

    public static final int VALUE_1 = 1;


    // 定义PPG采样率相关接口
    @Retention(RetentionPolicy.SOURCE)
    public @interface PPGSamplingRate {
    }

    // 定义ECG压力等级相关接口
    @Retention(RetentionPolicy.SOURCE)
    public @interface ECGStressLevel {
    }

    // 定义ECG信号质量相关接口
    @Retention(RetentionPolicy.SOURCE)
    public @interface ECGSignalQuality {
    }

    /**
     * Like the other annotations here, it is source-only and has no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ECGKey {
    }

    // 定义ECG算法描述信息相关接口
    @Retention(RetentionPolicy.SOURCE)
    public @interface ECGAlgoKey {
    }
}
