/*
 * Fixed table of 50 doubles whose count matches length. The values are mirror-symmetric, with
 * entry i equal to entry 49 minus i. They peak at the two middle entries, 0.09923, and have small
 * negative stretches on each side.
 */
package com.brirotro.sdk.util2;

public class FilterCoefficients {

    /**
     * Must stay equal to coefficients.length if the table is edited.
     */
    public static final int length = 50;
    public static final double[] coefficients = new double[]{//50
            0.001024,
            0.001008,
            0.000948,
            0.000762,
            0.000337,
            -0.000436,
            -0.001633,
            -0.003248,
            -0.005169,
            -0.007157,
            -0.008847,
            -0.009776,
            -0.009433,
            -0.007321,
            -0.003038,
            0.003653,
            0.012764,
            0.02404,
            0.036957,
            0.050754,
            0.064489,
            0.077136,
            0.087688,
            0.095268,
            0.09923,
            0.09923,
            0.095268,
            0.087688,
            0.077136,
            0.064489,
            0.050754,
            0.036957,
            0.02404,
            0.012764,
            0.003653,
            -0.003038,
            -0.007321,
            -0.009433,
            -0.009776,
            -0.008847,
            -0.007157,
            -0.005169,
            -0.003248,
            -0.001633,
            -0.000436,
            0.000337,
            0.000762,
            0.000948,
            0.001008,
            0.001024
    };

}
