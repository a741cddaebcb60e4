package com.dorsaza.app.digistatgateway.ui.data

/** The plain input: no children of its own unless added; changed and valid as its state says. */
abstract class BaseParamInput : IParamInput {

    override val paramsChilds: MutableList<IParamInput> = mutableListOf()

    override var index: Int = -1

    override fun isChanged(): Boolean = changed

    override fun isValid(): Boolean = valid

    override fun toChangedList(): List<IParamInput> =
        (if (isChanged()) listOf(this) else emptyList()) + paramsChilds.flatMap { it.toChangedList() }

    override fun all(): List<IParamInput> = listOf(this) + paramsChilds.flatMap { it.all() }
}
