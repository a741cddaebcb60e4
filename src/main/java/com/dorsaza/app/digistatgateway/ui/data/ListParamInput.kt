/*
 * Presents a manual parameter's choices as a chip group, where each choice may own a nested layout
 * of child inputs that is shown only while that choice is selected. The chip listener hides every
 * nested layout, matches the checked chip to a choice by label, and records that choice's position
 * in checkedIndex. It then reveals and focuses the matching layout and derives value from the
 * choice. isChanged, isValid and toChangedList combine this selection with the child inputs whose
 * index equals checkedIndex. Layouts added through addChildView, the chips and the choices must
 * therefore share one order.
 */
package com.dorsaza.app.digistatgateway.ui.data

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter
import com.brirotro.sdk.log.Logs

class ListParamInput(override val param: ManualParameter,
                     val items: ChipGroup
) : BaseParamInput() {

    companion object {
        val TAG: String = ListParamInput::class.java.simpleName
    }
    override var changed: Boolean = false

    private var subviews = mutableListOf<LinearLayout>()

    /**
     * -2 marks that no choice is matched; it differs from any position indexOf can return.
     */
    var checkedIndex: Int = -2
    override val valid = true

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
            // hide all subviews
                for (view in subviews) {
                    view.visibility = View.GONE
                }
                checkedIndex = -2

                    val views = group.findViewById<Chip>(checkedID)
                    changed = views != null
                    if (views == null) {
                        value = ""
                    } else {
                        val sel = param.choices.find {
                            it.label == views.text.toString()
                        }
                        // set visible index
                        sel?.apply {
                            // sel came from choices, so indexOf here is never -1.
                            checkedIndex = param.choices.indexOf(sel)
                        }

                        // show selected subview
                        if (sel != null && checkedIndex < subviews.size) {
                            subviews[checkedIndex].visibility = View.VISIBLE
                            // bring the selected subview into view
                            subviews[checkedIndex].parent.requestChildFocus(subviews[checkedIndex], subviews[checkedIndex])
                        }


                        // manage value
                        value = when (param.type) {
                            ManualParameter.Type.BOOL -> {
                                // Boolean choices are normalized, so a value of "true" or "1" both
                                // become "1"; any other value, such as "TRUE", becomes empty.
                                when (sel?.value) {
                                    0.toString()-> "0"
                                    false.toString()-> "0"
                                    1.toString()-> "1"
                                    true.toString()-> "1"
                                    else -> ""
                                }
                            }
                            else -> sel?.value ?: ""
                        }
                    }
                    // Hides the soft keyboard after every selection change, including a cleared
                    // one.
                    val imm = items.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(items.windowToken, 0)
            } catch (err: Exception) {
                Logs.error(TAG, err, "ListParamInput.onChange:: error selecting value")
            }
        }
    }

    fun addChildView(data: LinearLayout) {
        subviews.add(data)
    }

    override fun isChanged(): Boolean {
        // changed condition is kind of complex
        // have a "self" state (the top level selection) and
        // a children state
        // the children state is computed only if the parent is not
        // changed
        return if (!changed)
            // Example: with checkedIndex 1, a changed child at index 1 makes this true, while a
            // changed child at index 0 is ignored.
            paramsChilds.any { checkedIndex == it.index && it.isChanged() }
        else
            true
    }

    override fun isValid(): Boolean {
        return if (valid)
            // Children belonging to unselected choices never make the input invalid.
            paramsChilds.all { checkedIndex != it.index || it.isValid() }
        else
            false
    }

    override fun toChangedList(): List<IParamInput> {
        var res = mutableListOf<IParamInput>()
        // Nothing is reported unless the top-level selection changed; in that case this input
        // comes first, followed by the changed inputs of the selected choice's children.
        if (valid && changed) {
            res.add(this)
            paramsChilds.forEach {
                if (it.index == checkedIndex) {
                    res.addAll(it.toChangedList())
                }
            }
        }
        return res
    }

    override fun update(value: String) {
        try {
            // A value matching no choice leaves chips and nested layouts untouched.
            val sel = param.choices.find {
                it.value == value
            }

            sel?.apply {
                // hide all subviews
                for (view in subviews) {
                    view.visibility = View.GONE
                }

                // show selection
                val itemsCount = items.childCount
                for (i in 0 until itemsCount) {
                    val views = items.getChildAt(i) as Chip
                    if (views.text == sel.label) {
                        views.isChecked = true
                        // Here the layout is chosen by chip position rather than by choice index,
                        // which relies on chips, choices and layouts sharing one order.
                        if (i < subviews.size) {
                            subviews[i].visibility = View.VISIBLE
                        }
                    }
                }
            }
        } catch (err: Exception) {
            Logs.error(TAG, err, "ListParamInput.update:: error on $value")
        }
    }

}
