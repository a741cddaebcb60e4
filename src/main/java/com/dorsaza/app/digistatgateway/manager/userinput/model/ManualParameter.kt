/*
 * Models a user-entered parameter and builds the right subclass from a loose type code: newParam
 * maps the code through Type.convert, then creates NumericManualParameter for integer or double,
 * BoolManualParameter for bool, or the base class otherwise. The type flags and valueType are
 * fixed at construction, while choices and persist stay mutable.
 */
package com.dorsaza.app.digistatgateway.manager.userinput.model

import kotlinx.serialization.Serializable

@Serializable
open class ManualParameter(
    val id: String,
    val label: String,
    val type: Type
) {
    /* convenience */
    val isInteger: Boolean = type == Type.INTEGER
    val isDouble: Boolean = type == Type.DOUBLE
    val isBoolean: Boolean = type == Type.BOOL
    val isString: Boolean = type == Type.STRING
    val isNumeric: Boolean = isInteger || isDouble

    /**
     * Every type except STRING gives "NM", so BOOL counts as "NM" here even though isNumeric is
     * false for it.
     */
    val valueType: String = when (type) {
        Type.INTEGER -> "NM"
        Type.DOUBLE -> "NM"
        Type.BOOL -> "NM"
        Type.STRING -> "ST"
    }

    val choices: MutableList<ManualChoice> = mutableListOf()

    var persist: String = ""

    enum class Type {
        INTEGER, DOUBLE, BOOL, STRING;

        companion object {
            /**
             * Matching is exact and case-sensitive, so an unknown code such as "Integer" or "4"
             * falls back to STRING instead of failing.
             */
            internal fun convert(type: String) = when (type) {
                "integer", "int", "0" -> INTEGER
                "float", "double", "1" -> DOUBLE
                "bool", "boolean", "2" -> BOOL
                "string", "3" -> STRING
                else -> STRING
            }
        }
    }

    companion object {
        fun newParam(id: String, label: String, type: String): ManualParameter {
            val type = Type.convert(type)

            return when (type) {
                Type.INTEGER, Type.DOUBLE -> NumericManualParameter(id, label, type)
                Type.BOOL -> BoolManualParameter(id, label, type)
                else -> ManualParameter(id, label, type)
            }
        }
    }
}
