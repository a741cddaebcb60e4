/*
 * Serializable selectable option: a display label, a value and nested manual parameters.
 */
package com.dorsaza.app.digistatgateway.manager.userinput.model

import kotlinx.serialization.Serializable

@Serializable
data class ManualChoice(
    val label: String,
    val value: String
) {
    /**
     * Declared outside the constructor, so data-class equals, hashCode and copy ignore it, and
     * copy starts empty.
     */
    val childs: MutableList<ManualParameter> = ArrayList()
}
