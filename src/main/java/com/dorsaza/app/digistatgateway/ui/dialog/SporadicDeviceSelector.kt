/*
 * Bottom sheet that shows one row for each configured sporadic measurement device. Clicking a row
 * asks the hosting DigistatGateway activity to open the matching measurement fragment, then
 * dismisses the sheet. On older platform versions, onCreateDialog paints the area below the
 * display height white. onCreateView always makes the dialog window non-focusable until it is
 * shown, then adjusts system bar appearance depending on the platform version. It then inflates
 * the layout and wires each row whose device name the wearable configuration reports. The host
 * activity must be a DigistatGateway.
 */
package com.dorsaza.app.digistatgateway.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorsaza.app.digistatgateway.DigistatGateway
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.manager.app.AppManager

class SporadicDeviceSelector : BottomSheetDialogFragment() {

    /**
     * These row views are assigned in onCreateView. Reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pressure: View
    lateinit var spo2: View
    lateinit var spirometer: View
    lateinit var weightScale: View
    lateinit var glucometer: View
    lateinit var thermometer: View
    lateinit var ecg: View
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val metrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(metrics)

            // No colour is set on this layer, so it draws nothing.
            val dimDrawable = GradientDrawable()

            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)

            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)
            val windowBackground = LayerDrawable(layers)
            // The white layer starts at the display height reported by getMetrics, so only the
            // window area below that height is painted white. For example, with heightPixels 2000
            // and a 2130 px window, the bottom 130 px are white.
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)

            window.setBackgroundDrawable(windowBackground)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // From Vanilla Ice Cream onward this background is skipped. onCreateView then handles the
        // bars through the insets controller instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            setWhiteNavigationBar(dialog)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Throws if no dialog or window exists, for example when the fragment is not shown as a
        // dialog.
        val window = dialog!!.window!!
        // The window stays non-focusable while it appears. The show listener below removes the
        // flag so the sheet can take input once it is visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.getInsetsController(window, window.decorView)?.apply {
                show(WindowInsetsCompat.Type.systemBars())
            }
            // This changes the activity's window, not the dialog's, so it still applies after the
            // sheet is dismissed.
            WindowCompat.getInsetsController(requireActivity().window, requireActivity().window.decorView)?.apply {
                isAppearanceLightStatusBars = false // light status bar icons
            }
        } else {
            // Copies the activity's system UI visibility flags onto the dialog, so the bars keep
            // the same state while the sheet is open.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = requireActivity().window.decorView.systemUiVisibility
        }

        // Setting this replaces any earlier show listener on the same dialog.
        dialog!!.setOnShowListener {
            // Remove the NOT_FOCUSABLE flag after dialog is shown
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            val wm = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Pushes the window attributes, now without the non-focusable flag, to the window
            // manager for the dialog's decor view.
            wm.updateViewLayout(window.decorView, window.attributes)
        }

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_measure_selection, container, false)

        pressure = view.findViewById(R.id.selector_pressure_row)
        spo2 = view.findViewById(R.id.selector_spo2_row)
        spirometer = view.findViewById(R.id.selector_spirometer_row)
        weightScale = view.findViewById(R.id.selector_weight_scale_row)
        glucometer = view.findViewById(R.id.selector_glucometer_row)
        thermometer = view.findViewById(R.id.selector_thermometer_row)
        ecg = view.findViewById(R.id.selector_ecg_row)


        // Throws ClassCastException if the host is not a DigistatGateway.
        val mw = activity as DigistatGateway
        val manager : AppManager? = mw.appManager

        // When appManager is null, no row is made visible or given a click listener here.
        if (manager != null) {
            // Each block below follows the same pattern: the row is shown and made clickable only
            // when the configuration has a device name for that measurement type.
            if (manager.wearableManager.config.hasPressureDeviceName()) {
                pressure.visibility = View.VISIBLE
                pressure.setOnClickListener {
                    mw.showPressureFragment()
                    // Dismissal follows the navigation request, so the sheet closes after the
                    // fragment has been requested.
                    dismiss()
                }
            }

            if (manager.wearableManager.config.hasSpo2DeviceName()) {
                spo2.visibility = View.VISIBLE
                spo2.setOnClickListener {
                    mw.showPulseOximeterFragment()
                    dismiss()
                }
            }

            if (manager.wearableManager.config.hasSpirometerDeviceName()) {
                spirometer.visibility = View.VISIBLE
                spirometer.setOnClickListener {
                    mw.showSpirometerFragment()
                    dismiss()
                }
            }

            if (manager.wearableManager.config.hasWeightScaleDeviceName()) {
                weightScale.visibility = View.VISIBLE
                weightScale.setOnClickListener {
                    mw.showWeightScaleFragment()
                    dismiss()
                }
            }

            if (manager.wearableManager.config.hasGlucometerDeviceName()) {
                glucometer.visibility = View.VISIBLE
                glucometer.setOnClickListener {
                    mw.showGlucometerFragment()
                    dismiss()
                }
            }

            if (manager.wearableManager.config.hasTempDeviceName()) {
                thermometer.visibility = View.VISIBLE
                thermometer.setOnClickListener {
                    mw.showTemperatureFragment()
                    dismiss()
                }
            }

            if (manager.wearableManager.config.hasEcgDeviceName()) {
                ecg.visibility = View.VISIBLE
                ecg.setOnClickListener {
                    mw.showSporadicEcgFragment()
                    dismiss()
                }
            }


        }

        // Rows without a configured device keep the visibility set in the layout.
        return view
    }
}
