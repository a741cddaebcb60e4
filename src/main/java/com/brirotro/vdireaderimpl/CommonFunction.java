/*
 * Keeps one application SharedPreferences and its editor in static fields, and offers typed get
 * and save helpers over them, plus Celsius and Fahrenheit conversion.
 * setApplicationSharedPreference must run first. Until then every getter returns its default
 * argument and every save does nothing. The key names and offset values are shared constants for
 * callers.
 */
package com.brirotro.vdireaderimpl;

import android.content.SharedPreferences;

public class CommonFunction {

    private static final String TAG = "@@@CommonFunc";

    public static final String PREFERENCE__NONCE = "Nonce";
    public static final String PREFERENCE_PASSWORD_PREFIX = "Password";

    public static final String PREFERENCE_OFFEST_PREFIX  = "V200OffsetPrefix";
    public static final float DEFAULT_OFFEST  = 0.28f;
    public static final float OFFEST_UNIT  = 0.0001f;

    private static SharedPreferences m_spMain = null;
    private static SharedPreferences.Editor m_editor = null;

    public static void setApplicationSharedPreference(SharedPreferences sp) {
        m_spMain = sp;
        // One editor is taken here and reused by every save method. Passing a new
        // SharedPreferences replaces both the store and the editor.
        m_editor = sp.edit();
    }

    public static SharedPreferences getApplicationSharedPreference() {
        return m_spMain;
    }


    public static boolean getBooleanPreferenceValue(final String strKey, final boolean bDef) {
        // The null check lets reads happen before setup, returning the caller's default instead of
        // failing.
        return (m_spMain != null) ? m_spMain.getBoolean(strKey, bDef) : bDef;
    }
    public static void saveBooleanPreferenceValue(final String strKey, boolean bValue) {
        if (m_editor != null) {
            m_editor.putBoolean(strKey, bValue);
            // commit writes synchronously on the calling thread, and its success result is
            // ignored. Each save is written on its own rather than batched.
            m_editor.commit();
        }
    }

    public static int getIntPreferenceValue(final String strKey, final int iDef) {
        return (m_spMain != null) ? m_spMain.getInt(strKey, iDef) : iDef;
    }
    public static void saveIntPreferenceValue(final String strKey, int iValue) {
        if (m_editor != null) {
            m_editor.putInt(strKey, iValue);
            m_editor.commit();
        }
    }
    public static float getFloatPreferenceValue(final String strKey, final float fDef) {
        return (m_spMain != null) ? m_spMain.getFloat(strKey, fDef) : fDef;
    }
    public static void saveFloatPreferenceValue(final String strKey, float fValue) {
        if (m_editor != null) {
            m_editor.putFloat(strKey, fValue);
            m_editor.commit();
        }
    }
    public static long getLongPreferenceValue(final String strKey, final long lDef) {
        return (m_spMain != null) ? m_spMain.getLong(strKey, lDef) : lDef;
    }
    public static void saveLongPreferenceValue(final String strKey, long lValue) {
        if (m_editor != null) {
            m_editor.putLong(strKey, lValue);
            m_editor.commit();
        }
    }
    public static String getStringPreferenceValue(final String strKey, final String strDef) {
        return (m_spMain != null) ? m_spMain.getString(strKey, strDef) : strDef;
    }
    public static void saveStringPreferenceValue(final String strKey, final String strValue) {
        if (m_editor != null) {
            m_editor.putString(strKey, strValue);
            m_editor.commit();
        }
    }
    public static float C2F(float fCelcius) {
        // Example: 37 °C gives 37 × 1.8 + 32 = 98.6 °F.
        return fCelcius*1.8f+32.0f;
    }

    public static float F2C(float fF) {
        // Inverse of C2F: 98.6 °F gives (98.6 − 32) / 1.8 = 37 °C. Float rounding can leave a
        // small error after a round trip.
        return (fF-32.0f)/1.8f;
    }
}
