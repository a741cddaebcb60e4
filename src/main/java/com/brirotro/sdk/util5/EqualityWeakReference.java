/*
 * WeakReference whose equality follows the referent rather than reference identity, so two
 * wrappers of the same object match, for example in a collection lookup.
 */
package com.brirotro.sdk.util5;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.Nullable;

public final class EqualityWeakReference<V> extends WeakReference<V> {
    public EqualityWeakReference(V referent) {
        super(referent);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else {
            // A cleared reference has a null referent, so it equals another cleared reference.
            Object thisReferent = this.get();
            // Compares referents through Intrinsics.areEqual, so this also equals a plain object
            // that matches the referent.
            return other instanceof WeakReference ? Intrinsics.areEqual(thisReferent, ((WeakReference)other).get()) : Intrinsics.areEqual(thisReferent, other);
        }
    }

    @Override
    public int hashCode() {
        // The same for every instance: the referent can be collected and change what equals sees,
        // so the hash cannot depend on it, and a constant keeps equal references hashing alike.
        return EqualityWeakReference.class.hashCode();
    }
}
