/*
 * Normalises decimal input in an EditText as a TextWatcher. It turns a trailing '.' or ',' into
 * the chosen separator, clears a lone separator and collapses "00" to "0". It restores the last
 * accepted text when the input holds more than one separator or unwanted leading zeros. While it
 * edits, the watcher detaches itself so its own setText calls do not re-enter it, and afterwards
 * it records the result in lastInput for the next revert.
 */
package com.dorsaza.app.digistatgateway.ui.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import org.jetbrains.annotations.NotNull;

public final class DecimalHelper implements TextWatcher {

    @NotNull
    private final EditText text;

    private final char separator;

    /**
     * Text left after the previous pass; it starts empty, so a rejected first edit clears the
     * field.
     */
    @NotNull
    private String lastInput = "";

    public DecimalHelper(@NotNull EditText text, char separator) {
        this.text = text;
        this.separator = separator;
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

            // Detached because each setText below would otherwise call afterTextChanged again
            // recursively.
            text.removeTextChangedListener(this);

            String input = text.getText().toString();

            // Captured before any setText, since setting the text moves the cursor.
            int selected = text.getSelectionStart();

            // A '.' or ',' just typed (the last character) is replaced by the separator, e.g. "3,"
            // with separator '.' becomes "3.".
            if (input.endsWith(".") || input.endsWith(",")) {
                text.setText(input.substring(0, input.length() - 1) + separator);

                text.setSelection(text.getText().length());
            }

            String currentInput = text.getText().toString();

            // A lone separator is cleared; for example, typing "," with separator '.' becomes "."
            // and then "".
            if (currentInput.equals(String.valueOf(separator))) {

                text.setText("");
            } else if (currentInput.equals("00")) {
                text.setText("0");

                text.setSelection(text.getText().length());
            } else if (!currentInput.startsWith("00") && !(selected < 2 && currentInput.startsWith("0") && currentInput.length() > 2)) {

                int separatersFound = 0;

                for (int i = 0; i < currentInput.length(); i++)

                    if (currentInput.charAt(i) == separator) separatersFound++;

                // With separator '.', "1.2." has two separators and reverts to "1.2"; the cursor
                // goes to 4 - 1 = 3, clamped to the length.
                if (separatersFound > 1) {

                    //too many separators
                    text.setText(lastInput);

                    text.setSelection(Math.min(Math.max(0, selected - 1), text.getText().length()));

                } else if (currentInput.length() > 0) {

                    // The same text is set again, so the cursor is put back at its captured
                    // position, clamped to the length.
                    text.setText(currentInput);

                    text.setSelection(Math.min(Math.max(0, selected), text.getText().length()));
                }
            } else {
                text.setText(lastInput);

                text.setSelection(Math.min(Math.max(0, selected - 1), text.getText().length()));
            }

            text.addTextChangedListener(this);

            // Updated after every pass, including reverts, so it always holds the text now shown.
            lastInput = text.getText().toString();
        }
    }
}
