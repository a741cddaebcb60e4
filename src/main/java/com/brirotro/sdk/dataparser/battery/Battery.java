package com.brirotro.sdk.dataparser.battery;

/**
 * Charge curve of the patch's lithium cell: the share of charge left at a cell voltage.
 */
public class Battery {

    /** Empty cell, in volts. */
    public static final double VOLTAGE_MIN = 3.4;
    /** Full cell, in volts. */
    public static final double VOLTAGE_MAX = 4.2;

    /** Cell voltages (volts) and the charge left at each, from empty to full. */
    private static final double[][] CURVE = {
            {3.4, 0.0}, {3.6, 0.1}, {3.7, 0.3}, {3.8, 0.5}, {3.9, 0.65}, {4.0, 0.8}, {4.1, 0.9}, {4.2, 1.0}
    };

    /** The charge left, 0..1, at the given voltage, read off the curve between its points. */
    public static double getPercent(double volts) {
        if (volts <= VOLTAGE_MIN) {
            return 0;
        }
        if (volts >= VOLTAGE_MAX) {
            return 1;
        }
        int i = 1;
        while (CURVE[i][0] < volts) {
            i++;
        }
        double[] low = CURVE[i - 1];
        double[] high = CURVE[i];
        return low[1] + (volts - low[0]) / (high[0] - low[0]) * (high[1] - low[1]);
    }
}
