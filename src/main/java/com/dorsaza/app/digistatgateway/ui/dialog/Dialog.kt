/*
 * Builds and immediately shows AlertDialog variants for the gateway UI: confirmations, notices, a
 * numeric password prompt and a pick-from-list menu. Each builder here that sets buttons turns off
 * cancel by back key or outside touch, so the user has to press a button to close the dialog.
 * Caller lambdas and DialogHandler methods run inside click or dismiss listeners wrapped in
 * try/catch. A failure is logged under TAG and does not propagate into the framework. Every method
 * except authenticate returns the dialog it showed, so callers can dismiss it in code.
 */
package com.dorsaza.app.digistatgateway.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorsaza.app.digistatgateway.R
import com.brirotro.sdk.log.Logs

class Dialog {

    companion object {
        
        /**
         * Log tag used by every catch block below; it resolves to the simple class name of Dialog.
         */
        val TAG: String = Dialog::class.java.simpleName

        /**
         * Confirmation with OK and Cancel. Only OK runs callback; Cancel just closes. An exception
         * from callback is caught and logged through Logs.error with TAG, so it never escapes the
         * click handler.
         */
        fun ask(ctx: Context, msg: String, callback: () -> Unit): AlertDialog {
            val alertDialogBuilder = AlertDialog.Builder(ctx)

            alertDialogBuilder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.dialog_ok)) { _, _ ->
                    try {
                        callback()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: ask.onPositive")
                    }
                }
                .setNegativeButton(ctx.getString(R.string.dialog_cancel)) { _, _ ->
                }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
            return alertDialog
        }

        /**
         * Notice with only an OK button; it delegates with an empty lambda, so OK just closes the
         * dialog.
         */
        fun info(ctx: Context, msg: String): AlertDialog {
            return info(ctx, msg) { }
        }
        
        /**
         * Untitled single-button notice. The callback runs on OK, and any exception it throws is
         * logged with the info.onPositive label.
         */
        fun info(ctx: Context, msg: String, callback: () -> Unit): AlertDialog {
            val alertDialogBuilder = AlertDialog.Builder(ctx)

            alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.dialog_ok)) { _, _ ->
                    try {
                        callback()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: info.onPositive")
                    }
                }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
            return alertDialog
        }

        /**
         * Confirmation driven by a DialogHandler: OK calls onPositive, Cancel calls onNegative,
         * and onClose runs from the dismiss listener. AlertDialog dismisses itself after a button
         * click, so each button handler is followed by onClose. The handler also gets onClose when
         * a caller dismisses the returned dialog in code.
         */
        fun ask(ctx: Context, msg: String, handler: DialogHandler): AlertDialog {
            val alertDialogBuilder = AlertDialog.Builder(ctx)

            alertDialogBuilder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.dialog_ok)) { _, _ ->
                    try {
                        handler.onPositive()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: ask.onPositive")
                    }
                }
                .setNegativeButton(ctx.getString(R.string.dialog_cancel)) { _, _ ->
                    try {
                        handler.onNegative()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: ask.onNegative")
                    }
                }
                .setOnDismissListener {
                    try {
                        handler.onClose()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: ask.onClose")
                    }
                }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()

            return alertDialog
        }

        /**
         * Same as the untitled notice with a callback, with a title added above the message.
         */
        fun info(ctx: Context, title: String, msg:
            String, callback: () -> Unit): AlertDialog {
            val alertDialogBuilder = AlertDialog.Builder(ctx)

            alertDialogBuilder
                .setMessage(msg)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.dialog_ok)) { _, _ ->
                    try {
                        callback()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: info.onPositive")
                    }
                }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
            return alertDialog
        }

        /**
         * Titled version of the callback confirmation; Cancel has an empty handler and only closes
         * the dialog.
         */
        fun ask(ctx: Context, title: String, msg: String, callback: () -> Unit): AlertDialog {
            val alertDialogBuilder = AlertDialog.Builder(ctx)

            alertDialogBuilder.setMessage(msg)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.dialog_ok)) { _, _ ->
                    try {
                        callback()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: ask.onPositive")
                    }
                }
                .setNegativeButton(ctx.getString(R.string.dialog_cancel)) { _, _ ->
                }

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
            return alertDialog
        }

        /**
         * Titled version of the DialogHandler confirmation, with the same order: the button
         * handler runs first, then onClose on dismiss.
         */
        fun ask(ctx: Context, title: String, msg: String, handler: DialogHandler): AlertDialog {
            val alertDialogBuilder = AlertDialog.Builder(ctx)

            alertDialogBuilder.setMessage(msg)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.dialog_ok)) { _, _ ->
                    try {
                        handler.onPositive()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: ask.onPositive")
                    }
                }
                .setNegativeButton(ctx.getString(R.string.dialog_cancel)) { _, _ ->
                    try {
                        handler.onNegative()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: ask.onNegative")
                    }
                }
                .setOnDismissListener {
                    try {
                        handler.onClose()
                    } catch (exc: Exception) {
                        Logs.error(TAG, exc, ":: ask.onClose")
                    }
                }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()

            return alertDialog
        }

        /**
         * Prompts for a numeric password and reports the outcome through callback; it returns no
         * dialog. The entry is compared, ignoring case, with two string resources. The check runs
         * either from the OK button or from the keyboard's send/Enter action, and both paths call
         * callback with the dialog and the result, then dismiss. Cancel dismisses without calling
         * callback.
         */
        fun authenticate(ctx: Context, title: String, message: String, callback: (dialog: DialogInterface, success: Boolean) -> Unit) {
            val alertDialogBuilder = AlertDialog.Builder(ctx)
            val inflater = LayoutInflater.from(ctx)
            val dialogView = inflater.inflate(R.layout.dialog_password, null)
            val editText = dialogView.findViewById<View>(R.id.dialogEditText) as EditText
            // Numeric password input: the soft keyboard shows a digit pad and typed characters are
            // masked.
            editText.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

            alertDialogBuilder.setTitle(title)
            alertDialogBuilder.setMessage(message)
            alertDialogBuilder.setView(dialogView)
            alertDialogBuilder.create()

            // The check runs on OK. Any mismatch, including empty input, gives callback false, and
            // the dialog closes either way, so a retry needs a new authenticate call.
            alertDialogBuilder.setPositiveButton(ctx.getString(android.R.string.ok)) { dialog, _ ->
                val text = editText.text.toString()
                // Either the main or the alternative settings password is accepted
                val success = text.equals(
                    ctx.getString(R.string.settings_password),
                    true
                ) or text.equals(
                    ctx.getString(R.string.settings_password_alt),
                    true
                )
                if (success) {
                    callback(dialog, true)
                } else {
                    callback(dialog, false)
                }
                dialog.dismiss()
            }
            alertDialogBuilder.setNegativeButton(ctx.getString(R.string.dialog_cancel)) { dialog, _ ->
                dialog.dismiss()
            }

            val alertDialog = alertDialogBuilder.create()
            // Outside touch and back are both blocked, so the prompt closes through OK, Cancel,
            // the keyboard action or code.
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setCancelable(false)

            // Whenever the field gains focus, the window's soft input mode is set to always
            // visible, so the keyboard appears without an extra tap.
            editText.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (hasFocus) {
                        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    }
                }
            }

            // Focus is requested once the dialog is showing, which fires the focus listener above
            // and brings up the keyboard. That listener is attached before show, so this first
            // focus change reaches it.
            alertDialog.setOnShowListener {
                editText.requestFocus()
            }
            alertDialog.show()

            editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    var handled = false
                    // Accepts IME_ACTION_SEND from the soft keyboard, or, with actionId 0, the
                    // key-down of a hardware Enter; the key-up half returns false. A match runs
                    // the same case-insensitive check as OK, passes the AlertDialog itself as the
                    // DialogInterface, and dismisses.
                    if (actionId == EditorInfo.IME_ACTION_SEND || (actionId == 0 && event?.action == KeyEvent.ACTION_DOWN && event?.keyCode == KeyEvent.KEYCODE_ENTER)) {
                        handled = true
                        val enteredText = editText.text.toString()
                        if (enteredText.equals(ctx.getString(R.string.settings_password), true) or enteredText.equals(ctx.getString(R.string.settings_password_alt), true)) {
                            callback(alertDialog, true)
                        } else {
                            callback(alertDialog, false)
                        }
                        alertDialog.dismiss()
                    }
                    // Returning true consumes the action, so the editor skips its default handling
                    // of it.
                    return handled
                }
            })
        }

        /**
         * Shows items as a tappable list with no buttons. The value which is the zero-based index
         * into items, so tapping the second entry of [Red, Green] calls callback(1). An exception
         * from callback is logged together with that index.
         */
        fun selectFrom(ctx: Context, title: String, items: Array<CharSequence>, callback: (id: Int) -> Unit): AlertDialog {
            val alertDialogBuilder = AlertDialog.Builder(ctx)
            alertDialogBuilder.setTitle(title)
            alertDialogBuilder.setItems(items)
            { _, which: Int ->
                try {

                    callback(which)

                } catch (exc: Exception) {
                    Logs.error(TAG, exc, "dialog.select:: $which")
                }
            }
            val alertDialog = alertDialogBuilder.create()

            alertDialog.show()
            return alertDialog
        }
    }
}
