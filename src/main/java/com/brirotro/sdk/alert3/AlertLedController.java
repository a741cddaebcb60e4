/*
 * Drives the device indicator LED through an AlertIndicator created from the given context,
 * showing red for a raised alert and turning the LED off when the alert is cleared. The off, red
 * and green actions are each wrapped in a DelayedTask. raiseAlert and clearAlert invoke the red
 * and off tasks, and the constructor invokes the off task once so a new controller starts with the
 * LED off. The show methods call the indicator directly, without going through a task.
 */
package com.brirotro.sdk.alert3;

import android.content.Context;

import com.ralvenex.myco.alertindicator.AlertIndicator;
import com.ralvenex.myco.alertindicator.AscomLedColors;
import com.brirotro.sdk.core3.DelayedTask;

import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Controls device LEDs, including color and blinking frequency
 *
 */
public final class AlertLedController implements AlertController {

    public AlertLedController(@NotNull Context context) {
        this.indicator = AlertIndicator.createInstance(context);
        final AlertLedController self = this;
        // Each action is wrapped with 300 as the task's first argument. The lambdas return
        // Unit.INSTANCE because the task takes a Kotlin function whose return type is Unit.
        this.offTimer = new DelayedTask(300L, () -> {
            self.indicator.turnOffLed();
            return Unit.INSTANCE;
        });
        this.redTimer = new DelayedTask(300L, () -> {
            self.showColor(AscomLedColors.RED);
            return Unit.INSTANCE;
        });
        this.greenTimer = new DelayedTask(300L, () -> {
            self.showColor(AscomLedColors.GREEN);
            return Unit.INSTANCE;
        });
        // This runs only after all three tasks exist, so every new controller begins by turning
        // the LED off.
        this.offTimer.invoke();
        // A read-only two-entry map built with Kotlin's mapOf: key 0 maps to 0 and key 999 maps to
        // the red color.
        this.colorMap = MapsKt.mapOf(
                new Pair<>(0, 0),
                new Pair<>(999, AscomLedColors.RED));
    }

    @NotNull
    public final AlertIndicator indicator;
    @NotNull
    public final DelayedTask offTimer;
    @NotNull
    public final DelayedTask redTimer;
    @NotNull
    public final DelayedTask greenTimer;
    @NotNull
    public final Map<Integer, Integer> colorMap;

    @NotNull
    public final DelayedTask getGreenTimer() {
        return this.greenTimer;
    }

    @NotNull
    public final DelayedTask getOffTimer() {
        return this.offTimer;
    }

    @NotNull
    public final DelayedTask getRedTimer() {
        return this.redTimer;
    }

    /**
     * Show multi-color LED
     */
    public final void showMultiColor(int red, int green, int blue) {
        this.indicator.setMultiColorLed(red, green, blue, blue);
    }

    /**
     * Show Single Color LED (e.g., Green), using the pulse rate also as the duty cycle
     *
     * @param color AscomLedColor
     * @param pulseRate Frequency
     */
    public final void showSingleColor(int color, int pulseRate) {
        this.indicator.setSingleColorLed(color, pulseRate, pulseRate);
    }

    /**
     * Show Single Color LED (e.g., Green)
     *
     * @param color AscomLedColor
     */
    public final void showColor(int color) {
        // The fixed arguments 1 and 0 replace the pulse values that showSingleColor passes for
        // both of these positions.
        this.indicator.setSingleColorLed(color, 1, 0);
    }

    /**
     * Clear alert
     */
    @Override
    public void clearAlert() {
        // This goes through the off task rather than calling the indicator directly, the same path
        // the constructor takes.
        this.offTimer.invoke();
    }

    /**
     * Raise alert
     */
    @Override
    public void raiseAlert() {
        // Only the red task is used for alerts; the green task is reachable from outside only
        // through getGreenTimer.
        this.redTimer.invoke();
    }

}
