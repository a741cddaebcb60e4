package com.brirotro.sdk.core.hr;

/**
 * Filled by the native calculate_hr_from_rri: the corrected RR intervals, and whether they differ
 * from the input.
 */
public class HRResult {
    public int[] dest_rri;
    public boolean is_modified;
}
