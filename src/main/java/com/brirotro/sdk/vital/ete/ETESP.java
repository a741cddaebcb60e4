package com.brirotro.sdk.vital.ete;

import com.brirotro.sdk.open.VivaLINKMMKV;

/**
 * The values the ETE analytics learns about an account (lowest and highest heart rate, highest
 * MET, best sleep quality, mean MAD), kept in the SDK's key-value store under the account id
 * followed by one of the keys below.
 */
public final class ETESP {
    public static final String ETE_SP_MIN_HR = "_ete_min_hr";
    public static final String ETE_SP_maximalHr = "_ete_maximal_hr";
    public static final String ETE_SP_maximalMET = "_ete_maximal_met";
    public static final String ETE_SP_maxSleepQualityIndex = "_ete_max_sleep_quality_index";
    public static final String ETE_SP_meanMAD = "_ete_mean_mad";

    private static final ETESP INSTANCE = new ETESP();

    public static ETESP getInstance() {
        return INSTANCE;
    }

    private ETESP() {
    }

    /** The stored value, or defaultValue when the key was never written. */
    public Object get(String key, Object defaultValue) {
        Object value = VivaLINKMMKV.defaultMMKV().getAll().get(key);
        return value != null ? value : defaultValue;
    }

    public void put(String key, Integer value) {
        VivaLINKMMKV.defaultMMKV().putInt(key, value);
    }
}
