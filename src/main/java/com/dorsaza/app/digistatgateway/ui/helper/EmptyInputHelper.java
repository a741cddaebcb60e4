/*
 * TextWatcher that puts the settings_error_empty message on the TextInputLayout whenever the
 * EditText becomes empty.
 */
package com.dorsaza.app.digistatgateway.ui.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.dorsaza.app.digistatgateway.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EmptyInputHelper implements TextWatcher {

    @NotNull
    private final EditText text;
    @NotNull
    private final TextInputLayout layout;

    public EmptyInputHelper(@NotNull EditText text, @NotNull TextInputLayout layout) {
        this.text = text;
        this.layout = layout;
    }

    @NotNull
    public final EditText getText() {
        return text;
    }

    @NotNull
    public final TextInputLayout getLayout() {
        return layout;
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

        synchronized (this) {

            // Reads the EditText rather than the callback argument and never calls setText, so the
            // watcher need not detach itself. The error is only set here and is never cleared, so
            // it stays after text is typed again unless other code clears it.
            if (text.getText().toString().length() == 0) layout.setError(text.getContext().getString(R.string.settings_error_empty));
        }
    }
}
