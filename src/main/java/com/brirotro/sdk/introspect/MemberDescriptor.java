/*
 * Abstract description of a reflected member that exposes its name, annotations, modifier bits,
 * raw class, a vvk type key and a vvj provider. Subclasses supply all of these and define
 * equality. The final helpers only derive results from those abstract accessors.
 */
package com.brirotro.sdk.introspect;

import com.brirotro.sdk.introspect.vvk;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public abstract class MemberDescriptor {

    public abstract String getName();

    public abstract AnnotatedElement getAnnotatedElement();

    public abstract <A extends Annotation> A getAnnotation(Class<A> type);

    public abstract Iterable<Annotation> getAnnotations();

    /**
     * Returns the raw Class, so any generic type arguments are not reported here.
     */
    @Deprecated
    public Type getType() {
        return getRawType();
    }

    public abstract int getModifiers();

    public abstract Class<?> getRawType();

    public abstract vvk getTypeKey();

    public abstract com.brirotro.sdk.o3.vvj getProvider();

    /**
     * The bindings argument is ignored, so the result is whatever getProvider returns.
     */
    @Deprecated
    public final com.brirotro.sdk.o3.vvj getProviderFor(com.brirotro.sdk.g4.vvl bindings) {
        return getProvider();
    }

    public abstract boolean isAssignableTo(Class<?> type);

    public abstract boolean hasAnnotations(Class<? extends Annotation>[] annotationClasses);

    public final boolean isPublic() {
        return Modifier.isPublic(getModifiers());
    }

    public abstract MemberDescriptor withTypeKey(vvk key);

    /**
     * Only the secondary descriptor's type key is used. This key goes first and the secondary's
     * second into vvk.vvh, and withTypeKey builds the result around the combined key.
     */
    public final MemberDescriptor mergeWith(MemberDescriptor secondary) {
        return withTypeKey(vvk.vvh(getTypeKey(), secondary.getTypeKey()));
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract String toString();
}
