/*
 * Unchecked exception that GapCalculator throws when last counters are needed but have not been
 * loaded, or when storage returns none.
 */
package com.quasanix.android.gaphandler;

public class GapCalculatorNotInitializedException extends RuntimeException
{
    public GapCalculatorNotInitializedException()
    {
        super("You should generate new gaps by calling calculateGaps() before updating last counters");
    }
}
