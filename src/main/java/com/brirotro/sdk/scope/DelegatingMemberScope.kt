package com.brirotro.sdk.scope

import com.brirotro.sdk.descriptors.ClassifierDescriptor
import com.brirotro.sdk.descriptors.DeclarationDescriptor
import com.brirotro.sdk.descriptors.PropertyDescriptor
import com.brirotro.sdk.descriptors.SimpleFunctionDescriptor
import com.brirotro.sdk.lookup.LookupLocation
import com.brirotro.sdk.names.Name

/**
 * A base class to simplify implementation of the [MemberScope] delegation pattern. Derived classes must provide
 * the `delegate` to which almost all the operations are forwarded.
 */
abstract class DelegatingMemberScope: MemberScope {
    /**
     * The scope to which all work is delegated.
     */
    abstract fun getDelegate(): MemberScope

    /**
     * getDelegate() is called on every operation rather than cached, so a delegate that changes
     * takes effect on the next call.
     */
    override fun getContributedFunctions(name: Name, location: LookupLocation): Collection<SimpleFunctionDescriptor> {
        return getDelegate().getContributedFunctions(name, location)
    }

    /**
     * Name sets come straight from the delegate, with no filtering by this scope.
     */
    override fun getFunctionNames() = getDelegate().getFunctionNames()

    override fun getVariableNames() = getDelegate().getVariableNames()

    override fun getContributedVariables(name: Name, location: LookupLocation): Collection<PropertyDescriptor> {
        return getDelegate().getContributedVariables(name, location)
    }

    /**
     * Lookups are recorded on the delegate, so going through this wrapper leaves the same record
     * as querying the delegate directly.
     */
    override fun recordLookup(name: Name, location: LookupLocation) {
        getDelegate().recordLookup(name, location)
    }

    override fun getClassifierNames() = getDelegate().getClassifierNames()

    override fun getContributedClassifier(name: Name, location: LookupLocation): ClassifierDescriptor? {
        return getDelegate().getContributedClassifier(name, location)
    }

    override fun getContributedDescriptors(
            kindFilter: DescriptorKindFilter,
            nameFilter: (Name) -> Boolean
    ): Collection<DeclarationDescriptor> {
        return getDelegate().getContributedDescriptors(kindFilter, nameFilter)
    }

    /**
     * Unwraps nested delegating scopes down to the innermost delegate.
     */
    fun getWorkerScope(): MemberScope = (getDelegate() as? DelegatingMemberScope)?.getWorkerScope() ?: getDelegate()

}
