/*
 * Holds the immutable attributes that describe how a Java type is used, such as flexibility,
 * rawness and the default type. equals and hashCode are overridden so that visitedTypeParameters
 * never affects comparison. Two instances that differ only in the visited set therefore behave as
 * one key in hashed collections. Each modifier returns a new copy through the data-class copy, and
 * every other field is carried over unchanged.
 */
package com.brirotro.sdk.types

import com.brirotro.sdk.typemodel.TypeParameterMarker
import com.brirotro.sdk.typesystem.SimpleType
import com.brirotro.sdk.typesystem.TypeAttributes
import com.brirotro.sdk.typesystem.TypeUsage

data class JavaTypeAttributes(
    override val howThisTypeIsUsed: TypeUsage,
    val flexibility: JavaTypeFlexibility = JavaTypeFlexibility.INFLEXIBLE,
    val isRaw: Boolean = false,
    val isForAnnotationParameter: Boolean = false,
    override val visitedTypeParameters: Set<TypeParameterMarker>? = null,
    override val defaultType: SimpleType? = null
) : TypeAttributes(
        howThisTypeIsUsed,
        visitedTypeParameters,
        defaultType
    ) {
    // Equality and hash ignore visitedTypeParameters.
    override fun equals(other: Any?): Boolean {
        // Any other TypeAttributes subtype is never equal to this, even if it has the same usage
        // and default type.
        if (other !is JavaTypeAttributes) return false
        return other.defaultType == defaultType &&
            other.howThisTypeIsUsed == howThisTypeIsUsed &&
            other.flexibility == flexibility &&
            other.isRaw == isRaw &&
            other.isForAnnotationParameter == isForAnnotationParameter
    }

    override fun hashCode(): Int {
        var result = defaultType?.hashCode() ?: 0
        // Each step computes 32 * result + next, not the usual 31 * result + next. For example,
        // with a null default type (0) and usage hash h, result becomes h, and after adding
        // flexibility hash f it becomes 32h + f.
        result += 31 * result + howThisTypeIsUsed.hashCode()
        result += 31 * result + flexibility.hashCode()
        // Each boolean contributes 1 or 0, which matches the fields that equals compares.
        result += 31 * result + if (isRaw) 1 else 0
        result += 31 * result + if (isForAnnotationParameter) 1 else 0
        return result
    }

    fun makeRaw(raw: Boolean): JavaTypeAttributes {
        return copy(isRaw = raw)
    }

    override fun withDefaultType(defaultType: SimpleType?): JavaTypeAttributes {
        return copy(defaultType = defaultType)
    }


    fun withFlexibility(flexibility: JavaTypeFlexibility): JavaTypeAttributes {
        return copy(flexibility = flexibility)
    }

    override fun addVisitedTypeParameter(typeParameter: TypeParameterMarker): JavaTypeAttributes {
        // A null visited set is treated as empty, so the first call yields a one-element set.
        // Later calls build a new set, and adding a parameter that is already present leaves the
        // contents unchanged.
        return copy(visitedTypeParameters = visitedTypeParameters?.plus(typeParameter) ?: setOf(typeParameter))
    }
}
