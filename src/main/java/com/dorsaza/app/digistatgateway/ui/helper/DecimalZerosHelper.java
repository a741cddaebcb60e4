/*
 * TextWatcher that only collapses the exact text "00" into "0" and leaves every other input
 * unchanged.
 */
package com.dorsaza.app.digistatgateway.ui.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import org.jetbrains.annotations.NotNull;

public final class DecimalZerosHelper implements TextWatcher {

    @NotNull
    private final EditText text;

    public DecimalZerosHelper(@NotNull EditText text) {
        this.text = text;
    }

    @NotNull
    public final EditText getText() {
        return text;
    }

    @Override
    public void onTextChanged(@NotNull CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(@NotNull CharSequence s, int start, int count, int after) {
        //DO NOTHING
    }

    @Override
    public void afterTextChanged(@NotNull Editable s) {

        synchronized (this) {

            // Detached for the whole check so the setText below does not re-enter this watcher; it
            // is reattached on every path.
            text.removeTextChangedListener(this);

            String currentInput = text.getText().toString();

            if (currentInput.equals("00")) {
                text.setText("0");

                // Moves the cursor to the end, which is position 1 after "00" becomes "0".
                text.setSelection(text.getText().length());
            }

            text.addTextChangedListener(this);
        }
    }
}
