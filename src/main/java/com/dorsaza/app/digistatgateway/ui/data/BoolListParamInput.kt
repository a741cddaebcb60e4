/*
 * Binds a boolean manual parameter to a chip group whose chips carry the parameter's positive and
 * negative labels. Selecting a chip runs the group listener, which records the chip id, marks the
 * input changed and stores "1" for the positive label or "0" for any other label. update goes the
 * other way, checking the chip whose label matches a true or false string. value therefore holds
 * the last selection as text, and stays empty until a chip is chosen.
 */
package com.dorsaza.app.digistatgateway.ui.data

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.dorsaza.app.digistatgateway.manager.userinput.model.BoolManualParameter
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter
import com.brirotro.sdk.log.Logs
import java.util.Locale

class BoolListParamInput(
    override val param: ManualParameter,
    val items: ChipGroup) : BaseParamInput() {

    companion object {
        val TAG: String = BoolListParamInput::class.java.simpleName
    }

    /**
     * Throws at construction when param is not a BoolManualParameter.
     */
    private val boolParam = param as BoolManualParameter

    override var changed: Boolean = false

    var checkedID = 0
    override val valid = true

    /**
     * Only the exact strings "1" or "true" turn persistence on; any other value, including "TRUE",
     * gives false.
     */
    override val persist = when(param.persist) {
        "1", "true" -> true
        else -> false
    }

    override var value: String = ""
        set(sq) {
            field = sq
        }

    init {
        // handle new selection
        items.setOnCheckedChangeListener { group, checkedID ->
            try {
                this.checkedID = checkedID
                val views = group.findViewById<Chip>(checkedID)
                // A null lookup means the selection was cleared, so the input counts as unchanged
                // and value becomes empty.
                changed = views != null
                value = if (views == null) "" else {
                    if (views.text == boolParam.positive) {
                        "1"
                    } else if (views.text == boolParam.negative) {
                        "0"
                    } else {
                        "0"
                    }
                }
            } catch (err: Exception) {
                Logs.error(TAG, err, "BoolListParamInput.onChange:: error selecting value")
            }
        }
    }

    override fun update(value: String) {
        try {
            // Lower-casing lets "TRUE" or "True" match; any other string, including an empty one,
            // leaves the chips untouched.
            when (value.toLowerCase(Locale.ROOT)) {
                true.toString(), 1.toString() -> {
                    // set to true
                    val itemsCount = items.childCount
                    for (i in 0 until itemsCount) {
                        val views = items.getChildAt(i) as Chip
                        if (views.text == boolParam.positive) {
                            views.isChecked = true
                        }
                    }
                }
                false.toString(), 0.toString() -> {
                    // set to false
                    val itemsCount = items.childCount
                    for (i in 0 until itemsCount) {
                        val views = items.getChildAt(i) as Chip
                        if (views.text == boolParam.negative) {
                            views.isChecked = true
                        }
                    }
                }
                else -> {
                    // ignore
                }
            }
        } catch (err: Exception) {
            Logs.error(TAG, err, "BoolListParamInput.update:: error on $value")
        }
    }

}
