package com.ralvenex.myco.alertindicator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** <pre>
 * This class holds LED configuration settings.
 *
 * The settings are stored in a {@link Bundle} using the keys defined in {@link ConfigurationKeys}:
 * the RGB value, an alternate RGB value and the on and off periods in milliseconds.
 *
 * Example: Configure a LED with 100ms/500ms on/off duration and an alternate color. Code snippet:
 *
 * {@code
 *     AppCompatActivity activity = ...;
 *     
 *     LedConfiguration ledConfiguration = new LedConfiguration();
 *     ledConfiguration.configureRgb(rgb);
 *     ledConfiguration.configureAlternateRgb(alternateRgb);
 *     ledConfiguration.configureOnPeriodMs(100);
 *     ledConfiguration.configureOffPeriodMs(500);
 *     
 *     // Send the configuration as a broadcast.
 *     LedConfiguration.sendLedConfigurations(activity, ledConfiguration);
 * }
 * </pre>
 */
class LedConfiguration
{
    /**
     * Value denoting an unused setting.
     */
    protected static final int NOT_USED = 0x0;

    /**
     * Intent purpose.
     */
    protected static final String ACTION_CONFIGURE_LED = "com.ralvenex.myco.alertindicator.action.CONFIGURE_LED";

    /**
     * Package of the intent receiver.
     */
    protected static final String PACKAGE_NAME = "com.ralvenex.myco.extensions";

    /**
     * Permission required to receive the intent.
     */
    protected static final String PERMISSION_RECEIVE_LED_CONFIGURATION =
            "com.ralvenex.myco.alertindicator.permission.RECEIVE_LED_CONFIGURATIONS";

    /**
     * Hold configuration values from provided {@link Bundle}.
     */
    private Bundle mBundle;

    /**
     * Creates a configuration with an empty payload.
     */
    public LedConfiguration()
    {
        // Every getter returns 0 until a setter runs, which equals NOT_USED.
        this.mBundle = new Bundle();
    }

    /**
     * Creates a configuration backed by the given bundle.
     * @param bundle values provided in this bundle are used to configure LED settings. The keys are
     *               defined in {@link LedConfiguration.ConfigurationKeys}.
     * @see LedConfiguration#sendLedConfigurations(Context, LedConfiguration) for sending this data via a broadcast.
     */
    public LedConfiguration(final Bundle bundle)
    {
        // The bundle is kept by reference, not copied. Setters write into the caller's bundle, and
        // toBundle returns that same bundle. A null bundle makes every setter and getter throw a
        // NullPointerException.
        mBundle = bundle;
    }

    /**
     * Sends the provided LED configuration to the corresponding broadcast receiver.
     *
     * @param context the sending application context.
     * @param ledConfiguration LED configurations to be sent.
     * @return always {@code true}.
     */
    public static boolean sendLedConfigurations(@NonNull final Context context,
                                                @NonNull final LedConfiguration ledConfiguration)
    {
        // A receiver must first read the nested bundle under KEY_LED_CONFIGURATION before it can
        // read the individual keys.
        final Intent ledConfigurationsIntent = new Intent(ACTION_CONFIGURE_LED);
        ledConfigurationsIntent.putExtra(ConfigurationKeys.KEY_LED_CONFIGURATION, ledConfiguration.toBundle());
        // This limits delivery to receivers in PACKAGE_NAME. Because of the permission argument
        // below, such a receiver must also hold PERMISSION_RECEIVE_LED_CONFIGURATION to get the
        // broadcast.
        ledConfigurationsIntent.setPackage(PACKAGE_NAME);
        context.sendBroadcast(ledConfigurationsIntent, PERMISSION_RECEIVE_LED_CONFIGURATION);

        // sendBroadcast returns nothing and delivers asynchronously, so true does not confirm that
        // any receiver got the configuration.
        return true;
    }

    /**
     * Sets a second RGB value of the LED.
     *
     * @param alternateRgb a 32 bit color definition.
     */
    public void configureAlternateRgb(final int alternateRgb)
    {
        mBundle.putInt(ConfigurationKeys.KEY_LED_ALTERNATE_RGB, alternateRgb);
    }

    /**
     * Sets the off period duration.
     *
     * @param offPeriodMs off period of LED.
     */
    public void configureOffPeriodMs(final int offPeriodMs)
    {
        // The value is stored as given with no range check, so zero or negative periods pass
        // unchanged. A later call overwrites the earlier value.
        mBundle.putInt(ConfigurationKeys.KEY_LED_OFF_PERIOD_MS, offPeriodMs);
    }

    /**
     * Sets the on period duration.
     *
     * @param onPeriodMs on period of LED.
     */
    public void configureOnPeriodMs(final int onPeriodMs)
    {
        mBundle.putInt(ConfigurationKeys.KEY_LED_ON_PERIOD_MS, onPeriodMs);
    }

    /**
     * Sets the LED color.
     *
     * @param rgb color value as int of LED.
     */
    public void configureRgb(final int rgb)
    {
        mBundle.putInt(ConfigurationKeys.KEY_LED_RGB, rgb);
    }

    /**
     * @return the alternate RGB value or 0 if not set.
     */
    public int getConfiguredAlternateRgb()
    {
        // Bundle.getInt returns 0 both for a missing key and for a key holding another type, so an
        // unset value cannot be told apart from an explicit 0.
        return mBundle.getInt(ConfigurationKeys.KEY_LED_ALTERNATE_RGB);
    }

    /**
     * @return off period of LED [ms] or 0 if not set.
     */
    public int getConfiguredOffPeriodMs()
    {
        return mBundle.getInt(ConfigurationKeys.KEY_LED_OFF_PERIOD_MS);
    }

    /**
     * @return on period of LED [ms] or 0 if not set.
     */
    public int getConfiguredOnPeriodMs()
    {
        return mBundle.getInt(ConfigurationKeys.KEY_LED_ON_PERIOD_MS);
    }

    /**
     * @return RGB value for LED/Alert indicator color or 0 if not set.
     */
    public int getConfiguredRgb()
    {
        return mBundle.getInt(ConfigurationKeys.KEY_LED_RGB);
    }

    /**
     * Simple getter.
     * @return the LED configurations as {@link Bundle}.
     */
    public Bundle toBundle()
    {
        // This returns the live bundle, so changes made through the result also change this
        // configuration.
        return mBundle;
    }

    /**
     * Defines the available keys denoting the payload of {@link #toBundle()}.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConfigurationKeys
    {
        /**
         * Defines a key for obtaining an alternate RGB value of the LED.
         */
        String KEY_LED_ALTERNATE_RGB = "key_led_alternate_rgb";

        /**
         * Key assigning the configuration as Bundle as part of an Intent.
         */
        String KEY_LED_CONFIGURATION = "key_led_configurations";

        /**
         * Defines a key for obtaining the time of the off period of the LED in ms.
         */
        String KEY_LED_OFF_PERIOD_MS = "key_led_off";

        /**
         * Defines a key for obtaining the time of the on period of the LED in ms.
         */
        String KEY_LED_ON_PERIOD_MS = "key_led_on";

        /**
         * Defines a key for obtaining the RGB value of the first color of the LED.
         */
        String KEY_LED_RGB = "key_led_rgb";
    }
}
