/*
 * TextWatcher that empties the EditText when its whole content is exactly "0"; texts such as "10"
 * or "0.5" are left alone.
 */
package com.dorsaza.app.digistatgateway.ui.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import org.jetbrains.annotations.NotNull;

public final class NumericNoZeroHelper implements TextWatcher {

    @NotNull
    private final EditText text;

    public NumericNoZeroHelper(@NotNull EditText text) {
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

            if (text.getText().toString().equals("0")) {

                // The watcher is detached only around setText so that clearing the text does not
                // call afterTextChanged again.
                text.removeTextChangedListener(this);

                text.setText("");

                text.addTextChangedListener(this);
            }
        }
    }
}
