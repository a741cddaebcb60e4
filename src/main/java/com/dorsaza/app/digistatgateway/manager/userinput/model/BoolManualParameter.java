/*
 * Describes a yes/no manual input and decides how to draw it. getStyle reads the free-text config
 * together with the positive and negative labels and maps them to one of three Style values. All
 * three strings start empty and are set after construction. getStyle reads them on every call, so
 * a setter change affects the next result.
 */
package com.dorsaza.app.digistatgateway.manager.userinput.model;

import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

import kotlin.enums.EnumEntries;

import org.jetbrains.annotations.NotNull;

public final class BoolManualParameter
        extends ManualParameter {

    /**
     * This is the style hint that getStyle matches without regard to case; empty or unknown text
     * falls through to the default branch.
     */
    @NotNull private String config = "";

    @NotNull private String positive = "";

    @NotNull private String negative = "";

    public BoolManualParameter(@NotNull String id, @NotNull String label, @NotNull Type type) {
        super(id, label, type);
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(type, "type");
    }

    @NotNull
    public final String getConfig() {
        return this.config;
    }

    @NotNull
    public final String getNegative() {
        return this.negative;
    }

    @NotNull
    public final String getPositive() {
        return this.positive;
    }

    @NotNull
    public final Style getStyle() {
        // Locale.ROOT keeps the upper-casing independent of the device language, so "choice" still
        // becomes "CHOICE" under a Turkish locale.
        String upperCase = this.config.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");

        switch (upperCase) {
            case "CHECK":
                return Style.CHECK;

            case "ONOFF":
            case "TOGGLE":
                return Style.TOGGLE;

            // Example: config "choice" with positive "Yes" and an empty negative gives CHECK.
            case "CHOICE":
                if (this.positive.length() <= 0 || this.negative.length() <= 0) {
                    return Style.CHECK;
                }
                return Style.CHOICE;

            case "YESNO":
                return Style.CHECK;

            // Example: config "" with positive "On" and negative "Off" gives CHOICE, as does any
            // config with exactly two entries from getChoices.
            default:
                if (getChoices().size() == 2 || (this.positive.length() > 0 && this.negative.length() > 0)) {
                    return Style.CHOICE;
                }
                return Style.CHECK;
        }
    }

    public final void setConfig(@NotNull String config) {
        Intrinsics.checkNotNullParameter(config, "<set-?>");
        this.config = config;
    }

    public final void setNegative(@NotNull String negative) {
        Intrinsics.checkNotNullParameter(negative, "<set-?>");
        this.negative = negative;
    }

    public final void setPositive(@NotNull String positive) {
        Intrinsics.checkNotNullParameter(positive, "<set-?>");
        this.positive = positive;
    }

    public enum Style {
        CHECK,
        TOGGLE,
        CHOICE;

        /**
         * Built once from values(), so getEntries returns the same list on every call.
         */
        private static final EnumEntries<Style> ENTRIES = EnumEntriesKt.enumEntries(values());

        @NotNull
        public static EnumEntries<Style> getEntries() {
            return ENTRIES;
        }
    }
}
