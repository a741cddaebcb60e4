package com.dorsaza.app.digistatgateway.ui.data

import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter

/**
 * One input of the manual-parameter form. An input may hold child inputs (the forms shown under a
 * choice); index is the choice a child belongs to.
 */
interface IParamInput {
    val param: ManualParameter
    val changed: Boolean
    val valid: Boolean
    val persist: Boolean
    val value: String
    val paramsChilds: MutableList<IParamInput>
    var index: Int

    fun update(value: String)

    fun isChanged(): Boolean

    fun isValid(): Boolean

    /** The inputs to send: this one and the changed inputs under it. */
    fun toChangedList(): List<IParamInput>

    /** This input and every input under it. */
    fun all(): List<IParamInput>
}
