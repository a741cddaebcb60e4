package com.brirotro.sdk.gps;

public class NmeaCoordinateParser {

    // Converts a (d)ddmm.mmmm value with a trailing hemisphere letter to decimal degrees;
    // the result is negative when the letter differs from the given one.
    public static double parseCoordinate(String coordinateStr, String sign) {
        if (coordinateStr.equalsIgnoreCase("0.0E") || coordinateStr.equalsIgnoreCase("0.0N")) {
            return 0.0;
        } else {
            // Minutes are the two digits before the dot onward, e.g. "4807.038N" gives 48 +
            // 7.038/60 = 48.1173.
            int i = coordinateStr.indexOf(".") - 2;
            // Fewer than three characters before the dot, or no dot at all, yields 0.0.
            if (i <= 0) {
                return 0.0;
            } else {
                String degreeStr = coordinateStr.substring(0, i);
                String minutesStr = coordinateStr.substring(i, coordinateStr.length() - 1);
                int degree = Integer.parseInt(degreeStr);
                double minutes = Double.parseDouble(minutesStr) / 60.0;
                String tmpSign = coordinateStr.substring(coordinateStr.length() - 1);
                double value = degree + minutes;
                return tmpSign.equalsIgnoreCase(sign) ? value : -value;
            }
        }
    }
}
