/*
 * A member scope combines several member scopes into one view. Contributed lookups ask each scope
 * in array order and merge the answers, name queries return unions, and recordLookup goes to every
 * scope. The constructor is private, and it is only called from create when there are at least two
 * scopes, so every instance holds two or more. The factory functions decide the shape: chain
 * flattens nested chains and drops MemberScope.Empty, while create returns Empty for no scopes,
 * the scope itself for one, and a new chain otherwise.
 */
package com.brirotro.sdk.scope

import com.brirotro.sdk.collections.concat
import com.brirotro.sdk.descriptors.ClassDescriptor
import com.brirotro.sdk.descriptors.ClassifierDescriptor
import com.brirotro.sdk.descriptors.DeclarationDescriptor
import com.brirotro.sdk.descriptors.PropertyDescriptor
import com.brirotro.sdk.descriptors.SimpleFunctionDescriptor
import com.brirotro.sdk.lookup.LookupLocation
import com.brirotro.sdk.names.Name
import com.brirotro.sdk.utils.CompactList

class ChainedMemberScope private constructor(
        private val debugName: String,
        private val scopes: Array<MemberScope>
) : MemberScope {
    /**
     * The debug name is only used for toString.
     */
    override fun toString(): String { return this.debugName }

    /**
     * The fold starts from null and concatenates results in scope order. The elvis turns a null
     * outcome into an empty set.
     */
    override fun getContributedFunctions(name: Name, location: LookupLocation): Collection<SimpleFunctionDescriptor> {
        return when (scopes.size) {
            0 -> emptyList()
            1 -> scopes[0].getContributedFunctions(name, location)
            else -> scopes.fold(null as? Collection<SimpleFunctionDescriptor>) { acc, t -> concat(acc, t.getContributedFunctions(name, location)) }
                    ?: emptySet()
        }
    }

    override fun getFunctionNames(): Set<Name> {
        // A name that appears in several scopes collapses to one entry, because the result is a
        // set.
        val result = mutableSetOf<Name>()

        for (scope in scopes) {
            result.addAll(scope.getFunctionNames())
        }

        return result
    }

    override fun getVariableNames(): Set<Name> {
        val result = mutableSetOf<Name>()

        for (scope in scopes) {
            result.addAll(scope.getVariableNames())
        }

        return result
    }

    /**
     * This merges results the same way as getContributedFunctions, but for properties.
     */
    override fun getContributedVariables(name: Name, location: LookupLocation): Collection<PropertyDescriptor> {
        return when (scopes.size) {
            0 -> emptyList()
            1 -> scopes[0].getContributedVariables(name, location)
            else -> scopes.fold(null as? Collection<PropertyDescriptor>) { acc, t -> concat(acc, t.getContributedVariables(name, location)) }
                    ?: emptySet()
        }
    }

    override fun recordLookup(name: Name, location: LookupLocation) {
        // Every scope is told about the lookup, not just the one that answers it.
        scopes.forEach {
            it.recordLookup(name, location)
        }
    }

    override fun getClassifierNames(): Set<Name>? {
        // Unlike the other name queries, this result is nullable; combining is left to
        // flatMapClassifierNamesOrNull.
        return flatMapClassifierNamesOrNull(scopes.asList())
    }

    override fun getContributedClassifier(name: Name, location: LookupLocation): ClassifierDescriptor? {

        // Prefer a non-expected classifier; fall back to the first expected one.
        var expectedDescriptor: ClassifierDescriptor? = null
        for (scope in scopes) {
            val classifier = scope.getContributedClassifier(name, location) ?: continue
            // Example: if scope A yields an expect class X and scope B yields a plain class Y, X
            // is kept and Y is returned. If only expect classes are found, the first one wins; if
            // none are found, the result is null.
            if (classifier !is ClassDescriptor || !classifier.isExpect) return classifier
            if (expectedDescriptor == null) expectedDescriptor = classifier
        }

        return expectedDescriptor
    }

    override fun getContributedDescriptors(
            kindFilter: DescriptorKindFilter,
            nameFilter: (Name) -> Boolean
    ): Collection<DeclarationDescriptor> {
        return when  (scopes.size) {
            0 -> emptyList()
            1 -> scopes[0].getContributedDescriptors(kindFilter, nameFilter)
            else -> scopes.fold(null as? Collection<DeclarationDescriptor>) { acc, t -> concat(acc, t.getContributedDescriptors(kindFilter, nameFilter)) }
                    ?: emptySet()
        }
    }

    companion object ChainedMemberScopeFactory {

        fun chain(debugName: String, scopes: Iterable<MemberScope>): MemberScope {
            val actualScopes = CompactList<MemberScope>()
            scopes.forEach {
                // MemberScope.Empty is skipped here, so it never takes up a slot in the chain.
                if (it != MemberScope.Empty) {
                    // Nested chains are spliced in as their inner scopes, so chaining [A,B] with C
                    // gives one chain of A, B, C instead of a nested chain.
                    if (it is ChainedMemberScope) {
                        actualScopes.addAll(it.scopes)
                    } else {
                        actualScopes.add(it)
                    }
                }
            }
            return create(debugName, actualScopes)
        }

        fun create(debugName: String, scopes: List<MemberScope>): MemberScope {
            return when (scopes.size) {
                0 -> MemberScope.Empty
                // A single scope is returned unwrapped, so its own toString is used and debugName
                // is dropped.
                1 -> scopes[0]
                else -> ChainedMemberScope(debugName, scopes.toTypedArray())
            }
        }
    }
}
