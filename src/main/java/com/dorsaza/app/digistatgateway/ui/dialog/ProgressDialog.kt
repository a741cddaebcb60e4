/*
 * Wraps a vertical LinearLayout in an AlertDialog, with the message TextView stacked above the
 * progress bar. The layout is built once in init. Callers keep the instance and update `bar` and
 * `msg` directly between show() and close().
 */
package com.dorsaza.app.digistatgateway.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * Non-cancelable dialog with a layout containing a [TextView] for progress
 * messages and a horizontal [ProgressBar].
 */
class ProgressDialog @SuppressLint("InflateParams") constructor(ctx: Context) {

    val dialog : AlertDialog
    val bar : ProgressBar
    val msg : TextView

    init {

        // Main layout
        val main = LinearLayout(ctx)
        main.orientation = LinearLayout.VERTICAL
        // Padding values are raw pixels, not dp, so the visible spacing changes with screen
        // density.
        main.setPadding(30, 30, 30, 30)
        main.gravity = Gravity.CENTER
        val mainParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        mainParams.gravity = Gravity.CENTER
        main.layoutParams = mainParams

        // Progress bar
        bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal)
        bar.setPadding(30, 0, 30, 0)
        // The bar shares the same LayoutParams instance as the main layout, so any later change to
        // mainParams affects both views.
        bar.layoutParams = mainParams

        // Text message
        val textParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textParams.gravity = Gravity.CENTER
        msg = TextView(ctx)
        msg.layoutParams = textParams

        // Add the TextView and the ProgressBar
        main.addView(msg)
        // The message is added first, so it sits above the bar in the vertical layout.
        main.addView(bar)

        // Main builder
        val builder = AlertDialog.Builder(ctx)
        // The back button and outside touches do not dismiss the dialog, so the caller has to call
        // close().
        builder.setCancelable(false)
        builder.setView(main)
        dialog = builder.create()
    }

    fun close () = dialog.dismiss()
    fun show () = dialog.show()

    companion object {

        fun new(ctx: Context) : ProgressDialog {
            return ProgressDialog(ctx)
        }
    }
}
