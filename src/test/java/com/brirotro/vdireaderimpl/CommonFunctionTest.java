/*
 * Checks the shared-preference helpers and the temperature conversions under Robolectric. An
 * unsaved patch offset key reads back as the default, a saved float lands in the application's
 * default preferences, and C2F and F2C convert 37 °C and 98.6 °F into each other.
 */
package com.brirotro.vdireaderimpl;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonFunctionTest {

    @Test
    public void patchOffsetsPersistAndTemperaturesConvertBothWays() {
        // Points the helper at the application's default preferences, the same store that is read
        // directly further down.
        CommonFunction.setApplicationSharedPreference(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        String key = CommonFunction.PREFERENCE_OFFEST_PREFIX + "A1B2";
        assertEquals(CommonFunction.DEFAULT_OFFEST, CommonFunction.getFloatPreferenceValue(key, CommonFunction.DEFAULT_OFFEST), 0f);
        CommonFunction.saveFloatPreferenceValue(key, 0.31f);
        // Reads the store directly rather than through the helper, so the check proves the save
        // reached the default preferences.
        assertEquals(0.31f, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getFloat(key, 0f), 0f);

        // 37 × 9/5 + 32 = 98.6; the 0.001 tolerance absorbs float rounding in both directions.
        assertEquals(98.6f, CommonFunction.C2F(37.0f), 0.001f);
        assertEquals(37.0f, CommonFunction.F2C(98.6f), 0.001f);
    }
}
