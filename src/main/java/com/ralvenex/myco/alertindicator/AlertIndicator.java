package com.ralvenex.myco.alertindicator;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Sets and clears the handset's alert LED by sending {@link LedConfiguration}s to the platform.
 */
public final class AlertIndicator
{
    private final Context mContext;

    private AlertIndicator(@NonNull final Context context)
    {
        mContext = context.getApplicationContext();
    }

    @NonNull
    public static AlertIndicator createInstance(@NonNull final Context context)
    {
        return new AlertIndicator(context);
    }

    /**
     * Shows one colour, lit for onPeriodMs and dark for offPeriodMs in turn.
     */
    public void setSingleColorLed(final int rgb, final int onPeriodMs, final int offPeriodMs)
    {
        setMultiColorLed(rgb, LedConfiguration.NOT_USED, onPeriodMs, offPeriodMs);
    }

    /**
     * Shows rgb for onPeriodMs, then alternateRgb for offPeriodMs, in turn.
     */
    public void setMultiColorLed(final int rgb, final int alternateRgb, final int onPeriodMs, final int offPeriodMs)
    {
        final LedConfiguration configuration = new LedConfiguration();
        configuration.configureRgb(rgb);
        configuration.configureAlternateRgb(alternateRgb);
        configuration.configureOnPeriodMs(onPeriodMs);
        configuration.configureOffPeriodMs(offPeriodMs);
        LedConfiguration.sendLedConfigurations(mContext, configuration);
    }

    public void turnOffLed()
    {
        LedConfiguration.sendLedConfigurations(mContext, new LedConfiguration());
    }
}
