/*
 * Wraps a checkable button as a boolean parameter input that always reports itself changed and
 * valid. value is read from the button each time as "1" or "0". update sets the button from "true"
 * or "1", clears it from "false" or "0" in any letter case, and also clears it on an empty string.
 */
package com.dorsaza.app.digistatgateway.ui.data

import android.widget.CompoundButton
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter
import com.brirotro.sdk.log.Logs
import java.util.Locale

class BoolParamInput(
    override val param: ManualParameter,
    private val check: CompoundButton) : BaseParamInput() {

    companion object {
        val TAG: String = BoolParamInput::class.java.simpleName
    }

    override val changed: Boolean get() = true

    override val valid = true

    /**
     * Persistence is on only for the exact strings "1" or "true".
     */
    override val persist = when(param.persist) {
        "1", "true" -> true
        else -> false
    }

    override val value: String
        get() {
            return if (check.isChecked) "1" else "0"
        }

    override fun update(value: String) {
        try {
            // Strings other than those listed, such as "yes", leave the button as it was.
            when (value.toLowerCase(Locale.ROOT)) {
                true.toString(), 1.toString() -> {
                    // set to true
                    check.isChecked = true
                }
                false.toString(), 0.toString() -> {
                    // set to false
                    check.isChecked = false
                }
                "" -> {
                    // init
                    check.isChecked = false
                }
                else -> {
                    // ignore
                }
            }
        } catch (err: Exception) {
            Logs.error(TAG, err, "BoolParamInput.update:: error on $value")
        }
    }

}
