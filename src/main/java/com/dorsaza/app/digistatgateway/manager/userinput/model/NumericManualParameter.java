/*
 * Holds the bounds of a numeric manual input. min and max default to the ends of the long range,
 * and getHasRange treats those defaults as meaning that no bound was set.
 */
package com.dorsaza.app.digistatgateway.manager.userinput.model;

import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

public final class NumericManualParameter
        extends ManualParameter {

    @NotNull private BigDecimal min = new BigDecimal(Long.MIN_VALUE);

    @NotNull private BigDecimal max = new BigDecimal(Long.MAX_VALUE);

    public NumericManualParameter(@NotNull String id, @NotNull String label, @NotNull Type type) {
        super(id, label, type);
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(type, "type");
    }

    /**
     * True when either bound differs from its default; for example, setMin(BigDecimal.ZERO) with
     * max left alone gives true.
     */
    public final boolean getHasRange() {
        // longValue drops any fraction, so a bound of 3.7 is compared as 3.
        return this.max.longValue() != Long.MAX_VALUE || this.min.longValue() != Long.MIN_VALUE;
    }

    @NotNull
    public final BigDecimal getMax() {
        return this.max;
    }

    @NotNull
    public final BigDecimal getMin() {
        return this.min;
    }

    public final void setMax(@NotNull BigDecimal max) {
        Intrinsics.checkNotNullParameter(max, "<set-?>");
        this.max = max;
    }

    public final void setMin(@NotNull BigDecimal min) {
        Intrinsics.checkNotNullParameter(min, "<set-?>");
        this.min = min;
    }
}
