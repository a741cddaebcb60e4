/*
 * Adapts a text field and its surrounding layout to a manual parameter of string, integer or
 * double type. value converts the raw text according to the parameter's type. valid depends on
 * whether the layout currently shows an error, and update writes a stored value back into the
 * field.
 */
package com.dorsaza.app.digistatgateway.ui.data

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.StringUtilsKt
import java.math.BigDecimal
import java.text.NumberFormat

class EditTextParamInput(
    override val param: ManualParameter,
    private val input: EditText,
    private val layout: TextInputLayout) : BaseParamInput() {

    companion object {
        val TAG: String = EditTextParamInput::class.java.simpleName
    }

    override val persist = when(param.persist) {
        "1", "true" -> true
        else -> false
    }

    private val inputString get() = input.text.toString()
    private fun toInt() = inputString.toInt()
    /**
     * Parses with the default locale's number format, so "3,5" reads as 3.5 where comma is the
     * decimal separator; unparsable text is logged and yields 0.0.
     */
    private fun toDouble(): Double {
        return try {
            NumberFormat.getInstance().parse(inputString).toDouble()
        } catch (err: Exception) {
            Logs.error(TAG, err, "EditTextParamInput.toDouble:: cannot parse $inputString")
            0.0
        }
    }

    override val changed: Boolean get() {
        return input.text.isNotEmpty()
    }

    override val valid: Boolean get() {
        val res = layout.error
        return res == null || res.isEmpty()
    }

    override val value: String
        get() {
            val res = input.text.toString()
            return when {
                res.isEmpty() -> "" // not set
                param.isString -> res
                // toInt is not guarded, so non-integer text throws out of this getter.
                param.isInteger -> toInt().toString()
                // Going through BigDecimal avoids exponent notation: 1.0E-7 becomes "0.00000010".
                param.isDouble -> BigDecimal(toDouble().toString()).toPlainString()
                else -> ""
            }
        }

    override fun update(value: String) {
        try {
            if (param.isDouble && value.isNotEmpty()) {
                val bd = BigDecimal(value)
                input.setText(StringUtilsKt.formatNumber(bd, 20))
            } else {
                input.setText(value)
            }
        } catch (err: Exception) {
            Logs.error(TAG, err, "EditTextParamInput.update:: error on $value")
        }
    }

}
