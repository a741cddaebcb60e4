package com.brirotro.sdk.common.utils;

public class VersionUtils {

    /**
     * Compares dotted versions part by part as numbers ("2.10.0" is above "2.9.1", "1.2.1.0027" above
     * "1.2.1"); missing or non-numeric parts count as 0, and a null or empty version is the lowest.
     * Negative, zero or positive as version is below, equal to or above other.
     */
    public static int compareVersion(String version, String other) {
        String[] a = version == null ? new String[0] : version.trim().split("\\.");
        String[] b = other == null ? new String[0] : other.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int left = i < a.length ? parsePart(a[i]) : 0;
            int right = i < b.length ? parsePart(b[i]) : 0;
            if (left != right) {
                return Integer.compare(left, right);
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
