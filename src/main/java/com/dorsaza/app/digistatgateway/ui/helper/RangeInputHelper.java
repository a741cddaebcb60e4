/*
 * TextWatcher that checks the EditText value against an inclusive range and sets or clears an
 * error on the TextInputLayout without changing the text. The constructor converts the bounds once
 * from any Number to BigDecimal. Empty text clears the error; text that fails to parse leaves the
 * current error in place.
 */
package com.dorsaza.app.digistatgateway.ui.helper;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.dorsaza.app.digistatgateway.R;
import com.brirotro.sdk.util5.StringUtilsKt;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RangeInputHelper<T extends Number> implements TextWatcher {

    @NotNull
    private final EditText text;
    @NotNull
    private final TextInputLayout layout;

    @NotNull
    private final BigDecimal min;
    @NotNull
    private final BigDecimal max;

    public RangeInputHelper(@NotNull EditText text, @NotNull TextInputLayout layout, @NotNull T min, @NotNull T max) {
        this.text = text;
        this.layout = layout;

        // Converted through toString, so Integer 5 becomes BigDecimal 5 and Double 0.1 becomes
        // 0.1.
        this.min = new BigDecimal(min.toString());
        this.max = new BigDecimal(max.toString());
    }

    @NotNull
    public final EditText getText() {
        return text;
    }

    @NotNull
    public final TextInputLayout getLayout() {
        return layout;
    }

    @NotNull
    public final BigDecimal getMin() {
        return min;
    }

    @NotNull
    public final BigDecimal getMax() {
        return max;
    }

    @Override
    public void onTextChanged(@Nullable CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(@Nullable CharSequence s, int start, int count, int after) {
        //DO NOTHING
    }

    @Override
    public void afterTextChanged(@NotNull Editable s) {

        String text = this.text.getText().toString();

        if (text.length() == 0) {
            //allow empty content

            layout.setError(null);
        } else {

            try {
                // Parsed with the default locale's NumberFormat, so the decimal separator follows
                // the locale. Parsing reads a leading number, so "12abc" gives 12, while "abc"
                // throws into the catch.
                Number number = NumberFormat.getInstance().parse(text);
                BigDecimal value = new BigDecimal(number.toString());

                // Both bounds are inclusive; with min 1 and max 10, "10" passes and "10.5" is an
                // error.
                boolean hasError = !(value.compareTo(max) <= 0 && value.compareTo(min) >= 0);

                // A bound whose longValue equals Long.MIN_VALUE or Long.MAX_VALUE counts as
                // absent, so only the other bound is named in the message.
                boolean hasMin = min.longValue() != Long.MIN_VALUE;

                boolean hasMax = max.longValue() != Long.MAX_VALUE;

                Context context = this.text.getContext();

                String error = null;

                if (hasError) {

                    if (hasMin && hasMax) {
                        // Only the two-bound message formats bounds through formatNumber with 2;
                        // single-bound messages pass the BigDecimal directly.
                        error = context.getString(R.string.input_range_err, StringUtilsKt.formatNumber(min, 2), StringUtilsKt.formatNumber(max, 2));
                    } else if (hasMin) {
                        // When the value is out of range but neither bound counts as present,
                        // error stays null and the error is cleared.
                        error = context.getString(R.string.input_min_err, min);
                    } else if (hasMax) {
                        error = context.getString(R.string.input_max_err, max);
                    }
                }

                // A null error, as when the value is in range, removes any earlier message.
                layout.setError(error);
            }
            catch (Exception ex) {
                //ignore
            }
        }
    }
}
