/*
 * Builds a form of manual parameters from the manager's userInputManager, choosing a widget by the
 * parameter's kind: a checkbox, switch or two chips for booleans, single-select chips for choice
 * lists, and a text field for numeric and string values. Each top-level input goes into
 * parameters, and that one list drives the back-press check, validation, sending and persistence.
 * Sub-parameters under each choice are built into hidden sub-layouts owned by their
 * ListParamInput, not by parameters. onCreate must register the fragment as a connection-state
 * observer and onDestroy removes it; connection and send callbacks update the UI on the UI thread.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.manager.userinput.model.BoolManualParameter
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualMeasure
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter
import com.dorsaza.app.digistatgateway.manager.userinput.model.NumericManualParameter
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.dorsaza.app.digistatgateway.ui.data.BoolParamInput
import com.dorsaza.app.digistatgateway.ui.data.EditTextParamInput
import com.dorsaza.app.digistatgateway.ui.data.IParamInput
import com.dorsaza.app.digistatgateway.ui.data.ListParamInput
import com.dorsaza.app.digistatgateway.ui.dialog.Dialog
import com.dorsaza.app.digistatgateway.ui.dialog.DialogHandler
import com.dorsaza.app.digistatgateway.ui.helper.DecimalHelper
import com.dorsaza.app.digistatgateway.ui.helper.NumericNoZeroHelper
import com.dorsaza.app.digistatgateway.ui.helper.RangeInputHelper
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.channel.WriterListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message.NotificationMessage
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.telephony.Telephony
import com.brirotro.sdk.util5.StringUtilsKt
import java.math.BigDecimal
import java.text.DecimalFormatSymbols

/**
 * Builds one input per entry of userInputManager.manualParams. It sends only the changed values,
 * and stores every valid, non-empty persisted value so it can be restored the next time the form
 * opens.
 */
class UserInputFragment : DigistatGatewayBaseFragment(), WriterListener, MessageCallback {

    /**
     * Used by the fragment's own log calls; the connection and send callbacks log under
     * DigistatGatewayBaseFragment.TAG instead.
     */
    companion object {
        val TAG: String = UserInputFragment::class.java.simpleName
    }

    /**
     * Non-null while a confirmation dialog is held, so confirmExit never builds a second one;
     * cleared by the dialog's onClose and dismissed in onDestroy.
     */
    private var confirmDialog: AlertDialog? = null
    /**
     * Set at the end of button wiring in onCreateView; before that it is null, and the safe calls
     * in the connection callbacks simply do nothing.
     */
    private var sendBtn: Button? = null
    /**
     * Holds only top-level inputs, in manualParams order; inputs built with addToList = false live
     * in their parent ListParamInput's paramsChilds.
     */
    private val parameters = mutableListOf<IParamInput>()

    /**
     * Returns true, consuming the back press, when any input reports a change, and opens the
     * confirmation; false lets normal back handling go on, including after a logged exception.
     */
    override fun handleBackPress(): Boolean {
        try {
            parameters.forEach {
                if (it.isChanged()) {
                    // forEach is inline, so this return leaves handleBackPress itself at the first
                    // changed input.
                    confirmExit()
                    return true
                }
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "::onBackPressed")
        }
        return false
    }

    /**
     * Throws for an unknown style; addSubChoices catches and logs that, but in onCreateView's
     * top-level loop it propagates out of the view creation.
     */
    private fun addBooleanParam(container: LinearLayout, parameter: BoolManualParameter, addToList: Boolean = true): IParamInput {
        val margins = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Margins are in pixels: 18 left, 36 top, 0 right, 10 bottom.
        margins.setMargins(18, 36, 0, 10)

        return when (parameter.style) {
            BoolManualParameter.Style.CHECK -> {
                val check = CheckBox(container.context)
                check.layoutDirection = View.LAYOUT_DIRECTION_RTL
                check.setTextAppearance(R.style.CompoundText)
                check.text = parameter.label
                check.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                container.addView(check, margins)
                addLine(container)
                val input = BoolParamInput(parameter, check)
                if (addToList) parameters.add(input)
                input
            }
            BoolManualParameter.Style.TOGGLE -> {
                val check = SwitchMaterial(container.context)
                check.setTextAppearance(R.style.CompoundText)
                check.text = parameter.label
                check.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                container.addView(check, margins)
                addLine(container)
                val input = BoolParamInput(parameter, check)
                if (addToList) parameters.add(input)
                input
            }
            // A boolean shown as two chips, negative added first, in a single-select group where
            // selection is not required, so neither chip may be checked.
            BoolManualParameter.Style.CHOICE -> {
                // Replaces the margins for this style; the same object is then shared by the label
                // and the chip group.
                margins.setMargins(18, 8, 0, 0)
                val label = TextView(container.context)
                label.text = parameter.label
                label.setTextAppearance(R.style.CompoundText)
                container.addView(label, margins)

                val choice = ChipGroup(container.context)
                // Material's chip group lays children out from the right when RTL, so the negative
                // chip ends at the right; each chip is set back to LTR for its own content.
                choice.layoutDirection = View.LAYOUT_DIRECTION_RTL
                choice.isSingleSelection = true
                choice.isSelectionRequired = false

                val chipInputNegative = Chip(choice.context)
                chipInputNegative.layoutDirection = View.LAYOUT_DIRECTION_LTR
                chipInputNegative.text = parameter.negative
                chipInputNegative.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                chipInputNegative.isCheckable = true
                chipInputNegative.isClickable = true
                choice.addView(chipInputNegative)

                val chipInputPositive = Chip(choice.context)
                chipInputPositive.layoutDirection = View.LAYOUT_DIRECTION_LTR
                chipInputPositive.text = parameter.positive
                chipInputPositive.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                chipInputPositive.isCheckable = true
                chipInputPositive.isClickable = true
                choice.addView(chipInputPositive)
                container.addView(choice, margins)

                addLine(container)

                // Registered before addSubChoices runs, so the parent sits in parameters ahead of
                // any child wiring.
                val input = ListParamInput(parameter, choice)
                if (addToList) parameters.add(input)
                addSubChoices(container, parameter, input)
                input
            }
            else -> {
                throw Exception("invalid boolean style exception")
            }
        }
    }

    /**
     * Draws a 2-pixel separator in semi-transparent black, with 50 pixels of space below it before
     * the next widget.
     */
    private fun addLine(container: LinearLayout) {
        val margins = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2)
        margins.setMargins(0, 8, 4, 50)
        val line = View(context)
        line.setBackgroundColor(Color.parseColor("#88000000"))
        container.addView(line, margins)
    }

    /**
     * One checkable chip per choice, in list order; addSubChoices then adds one hidden sub-layout
     * per choice in the same order.
     */
    private fun addList(container: LinearLayout, parameter: ManualParameter, addToList: Boolean = true): IParamInput {
        val margins = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        margins.setMargins(18, 8, 0, 0)
        val label = TextView(container.context)
        label.text = parameter.label
        label.setTextAppearance(R.style.CompoundText)
        container.addView(label, margins)

        val choice = ChipGroup(container.context)
        choice.isSingleSelection = true
        choice.isSelectionRequired = false

        // labelWithValue only feeds the warning below; the chip shows entry.label.
        parameter.choices.forEach { entry ->
            var labelWithValue: String = ""
            // A failure on one entry skips only that chip. For example, a double parameter with a
            // non-numeric value makes BigDecimal throw before the chip is created, and the warning
            // logs an empty labelWithValue because the assignment never finished.
            try {
                labelWithValue = if (parameter.isInteger) {
                    "${entry.label} [${entry.value}]"
                } else if (parameter.isDouble) {
                    "${entry.label} [${StringUtilsKt.formatNumber(BigDecimal(entry.value), 20)}]"
                } else {
                    entry.value
                }

                val chipInput = Chip(choice.context)
                chipInput.text = entry.label
                chipInput.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                chipInput.isCheckable = true
                chipInput.isClickable = true
                choice.addView(chipInput)

            } catch (e: Exception) {
                Logs.warn(TAG, "Error handling: $labelWithValue :: ${e.message}")
            }
        }
        container.addView(choice, margins)
        addLine(container)
        val input = ListParamInput(parameter, choice)
        if (addToList) parameters.add(input)
        addSubChoices(container, parameter, input)
        return input
    }

    /**
     * Used for numeric and string parameters; the layout has error display on, so a helper given
     * the layout can show a message under the field.
     */
    private fun addNumericParam(container: LinearLayout, parameter: ManualParameter, addToList: Boolean = true): IParamInput {
        // context!! throws if the fragment is not attached when the form is built.
        val layout = TextInputLayout(context!!)
        val margins = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layout.setErrorTextAppearance(R.style.TextView_Error)
        layout.isErrorEnabled = true

        margins.setMargins(0, 5, 0, 10)

        layout.layoutParams = margins

        val lparams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        val input = TextInputEditText(layout.context)
        input.setBackgroundColor(Color.WHITE)
        input.imeOptions = EditorInfo.IME_ACTION_GO

        // Range checking applies only to NumericManualParameter with hasRange; the helper gets
        // both the field and its layout.
        if (parameter is NumericManualParameter) {
            if (parameter.hasRange) {
                val min = parameter.min
                val max = parameter.max
                input.addTextChangedListener(RangeInputHelper(input, layout, min, max))
            }
        }

        // Checked in this order: integer, double, string. A parameter that is none of these keeps
        // the field's default input type.
        if (parameter.isInteger) {
            input.addTextChangedListener(NumericNoZeroHelper(input))
            input.inputType = InputType.TYPE_CLASS_NUMBER
        } else if (parameter.isDouble) {
            // Taken from the default locale, for example ',' in many European locales and '.' in
            // US English; the same character feeds the key listener and DecimalHelper, so both
            // accept the same separator.
            val separator = DecimalFormatSymbols.getInstance().decimalSeparator
            input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            val activity = activity
            // On Samsung devices no key listener is set, so entry is limited only by the decimal
            // input type and DecimalHelper; elsewhere only the ten digits and the separator can be
            // typed.
            if (activity != null && Telephony.getManufacturer(activity) != Telephony.Device.Manufacturer.SAMSUNG) {
                input.keyListener = DigitsKeyListener.getInstance("0123456789$separator")
            }
            input.addTextChangedListener(DecimalHelper(input, separator))
        } else if (parameter.isString) {
            input.isSingleLine = true
        }

        layout.addView(input, lparams)
        // The hint is set on the layout, so the parameter label shows as the field's floating
        // label.
        layout.hint = parameter.label
        container.addView(layout)

        val paramInput = EditTextParamInput(parameter, input, layout)
        if (addToList) parameters.add(paramInput)

        return paramInput
    }

    /**
     * For choice i, a vertical, initially GONE layout holds that choice's childs. Each child input
     * is built with addToList = false, added to input.paramsChilds and tagged with index = i.
     * addBooleanParam and addList both call back here, so nesting can go to any depth, and each
     * level's inputs belong to the ListParamInput directly above them.
     */
    private fun addSubChoices(container: LinearLayout, parameter: ManualParameter, input: ListParamInput) {
        parameter.choices.forEachIndexed { index, choice ->
            val subLayout = LinearLayout(context!!)
            subLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            subLayout.visibility = View.GONE
            subLayout.orientation = LinearLayout.VERTICAL
            choice.childs.forEach { subParam ->
                try {
                    // Uses the same dispatch order as onCreateView, so a parameter gets the same
                    // kind of widget at any depth.
                    val handler = when {
                        // If isBoolean is set on a parameter that is not a BoolManualParameter,
                        // the cast throws; the catch below logs it and that child is skipped.
                        subParam.isBoolean -> addBooleanParam(subLayout, subParam as BoolManualParameter, false)
                        subParam.choices.isNotEmpty() -> addList(subLayout, subParam, false)
                        subParam is NumericManualParameter || subParam.isString -> addNumericParam(subLayout, subParam, false)
                        else -> null
                    }
                    if (handler != null) {
                        input.paramsChilds.add(handler)
                        handler.index = index
                    }
                } catch (e: Exception) {
                    Logs.error(TAG, e, "cannot add parameter")
                }
            }
            // Each sub-layout is added after the parent's chips and separator, one per choice even
            // when the choice has no childs.
            container.addView(subLayout)
            input.addChildView(subLayout)
        }
    }

    /**
     * onPositive navigates back and drops the edits; onClose clears the field so a later back
     * press can build the dialog again.
     */
    private fun confirmExit() {
        if (confirmDialog == null) {
            confirmDialog = Dialog.ask(context!!,
                getString(R.string.unsaved_data_title),
                getString(R.string.unsaved_data_txt), object : DialogHandler() {
                    override fun onPositive() {
                        gatewayActivity.goBack()
                    }
                    override fun onClose() {
                        confirmDialog = null
                    }
                })
        }
    }

    override fun getMainContainer() = R.id.content_manual_parameters

    /**
     * Wires both buttons, builds the inputs, then restores saved values; the restore must come
     * last because it walks the finished parameters list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_user_input, container, false)

        // Uses the same change check as handleBackPress, but when nothing changed it navigates
        // back itself.
        rootView.findViewById<View>(R.id.fabBack)?.setOnClickListener {
            try {
                parameters.forEach {
                    if (it.isChanged()) {
                        confirmExit()
                        return@setOnClickListener
                    }
                }
                gatewayActivity.goBack()
            } catch (e: Exception) {
                Logs.error(TAG, e, "::onBackPressed")
            }
        }

        // The local name shadows the field and is copied into it once wiring is done.
        val sendBtn = rootView.findViewById<Button>(R.id.btnSend)

        sendBtn?.let {
            // The starting state comes from the manager's connected flag, or false without a
            // manager; onConnected and onDisconnected toggle it later.
            it.isEnabled = manager?.connected ?: false
            it.setOnClickListener { _ ->
                try {
                    // Every input must be valid, changed or not, before anything is sent; the
                    // labeled return leaves the whole click handler.
                    parameters.forEach {
                        if (!it.isValid()) {
                            gatewayActivity.showMessage(getString(R.string.invalid_data))
                            return@setOnClickListener
                        }
                    }

                    val changedParams = parameters.filter {
                        it.isChanged()
                    }

                    if (changedParams.isEmpty()) {
                        gatewayActivity.showMessage(getString(R.string.empty_data))
                        return@setOnClickListener
                    }

                    // Each changed input may yield several entries; all are flattened into one
                    // ManualMeasure list in parameters order.
                    val res = changedParams.flatMap { it.toChangedList() }.map {
                        ManualMeasure(it.param, it.value)
                    }

                    // The outcome comes back through onMessageSent or onMessageFailed. With no
                    // manager nothing is sent, but the settings below are still written.
                    manager?.userInputManager?.sendMeasures(res, this@UserInputFragment)

                    // Persisting happens right after the send call, whatever its outcome, and
                    // covers every input's all(), not only changed ones. For example, with two
                    // persist inputs where one is empty, only one measure is written.
                    val measures = parameters.flatMap {
                        it.all().filter { item -> item.persist && item.valid && item.value.isNotEmpty() }.map { item ->
                            ManualMeasure(item.param, item.value)
                        }
                    }
                    UserInputSettings(it.context).write(measures)
                } catch (e: Exception) {
                    Logs.error(TAG, e, "cannot send input")
                }
            }
        }

        this.sendBtn = sendBtn

        val container = rootView.findViewById<LinearLayout>(R.id.manualParams)

        container?.let {
            // If the manager or its userInputManager is null, no inputs are built and the form
            // stays empty.
            val params = manager?.userInputManager?.manualParams

            params?.forEach { manual ->
                when {
                    manual.isBoolean -> addBooleanParam(it, manual as BoolManualParameter)
                    manual.choices.isNotEmpty() -> addList(it, manual)
                    manual is NumericManualParameter || manual.isString -> addNumericParam(it, manual)
                    else -> ""
                }
            }

            try {
                context?.let {ctx ->
                    val saved = UserInputSettings(ctx).read().associateBy { item -> item.param.id }
                    parameters.forEach {
                        val savedInputs = it.all().filter { input -> input.persist }
                        savedInputs.forEach { saveInput ->
                            val savedValue = saved[saveInput.param.id]
                            // Inputs whose id has no saved reading keep the state they were built
                            // with.
                            savedValue?.let { reading -> saveInput.update(reading.value) }
                        }
                    }
                }
            } catch (e: Exception) {
                Logs.error(TAG, e, "UserInput:: cannot load saved data")
            }
        }

        return rootView
    }

    /**
     * Dismisses a pending confirmation, ignoring any failure, and removes the observer added in
     * onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            confirmDialog?.dismiss()
        } catch (ignore: Exception) {}

        manager?.connectionManager?.stateListeners?.removeObserver(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the manager, its connectionManager or its stateListeners is null, the elvis branch
        // hands over to handleMissingManager.
        manager?.connectionManager?.stateListeners?.addObserver(this) ?: run {
            gatewayActivity.handleMissingManager()
        }
    }

    /**
     * The change is posted with runOnUiThread so the button is touched on the UI thread whatever
     * thread delivers the callback; with no activity it is skipped.
     */
    override fun onConnected(chan: IWriter) {
        try {
            activity?.runOnUiThread {
                try {
                    sendBtn?.isEnabled = true
                } catch (e: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, e, "error executing callback on ui thread")
                }
            }
        } catch (e: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, e, "cannot run on ui thread")
        }
    }

    /**
     * Disables sending while disconnected; the button is touched the same way as in onConnected.
     */
    override fun onDisconnected(chan: IWriter) {
        try {
            activity?.runOnUiThread {
                try {
                    sendBtn?.isEnabled = false
                } catch (e: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, e, "error executing callback on ui thread")
                }
            }
        } catch (e: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, e, "cannot run on ui thread")
        }
    }

    /**
     * Navigates back first, then shows the confirmation using the activity captured beforehand,
     * not the fragment, and removes messages of NotificationMessage.messageType from MessageBus.
     */
    override fun onMessageSent() {
        try {
            activity?.let {ctx ->
                gatewayActivity.goBack()

                try {
                    activity?.runOnUiThread {
                        try {
                            Dialog.info(ctx, ctx.getString(R.string.input_ok))
                            MessageBus.removeById(NotificationMessage.messageType)
                        } catch (e: Exception) {
                            Logs.error(DigistatGatewayBaseFragment.TAG, e, "error executing callback on ui thread")
                        }
                    }
                } catch (e: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, e, "cannot run on ui thread")
                }
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "onMessageSent")
        }
    }

    /**
     * The form stays open so the user can try again; the persisted values were already written
     * when sending started.
     */
    override fun onMessageFailed() {
        try {
            activity?.let {ctx ->
                try {
                    activity?.runOnUiThread {
                        try {
                            Dialog.info(ctx, ctx.getString(R.string.input_failed))
                        } catch (e: Exception) {
                            Logs.error(DigistatGatewayBaseFragment.TAG, e, "error executing callback on ui thread")
                        }
                    }
                } catch (e: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, e, "cannot run on ui thread")
                }
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "manual input send error, hidden activity?")
        }
    }
}
