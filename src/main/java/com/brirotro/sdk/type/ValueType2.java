/*
 * Describes a type's shape (name, elements, dimensions, and component, super and owner types),
 * plus flags for its modifiers and kind. Subclasses supply every method except getEnclosingType
 * and hasOwner.
 */
package com.brirotro.sdk.type;

/**
 * Abstract description of the structure of a type.
 */
public abstract class ValueType2 {
    public abstract String getName();

    public abstract ValueType2 getElement(int index);

    public abstract int getDimensions();

    public abstract String getElementName(int index);

    public abstract ValueType2 getComponentType();

    public abstract ValueType2 getSuperType();

    @Deprecated
    public Class<?> getEnclosingType() {
        return null;
    }

    public abstract Class<?> getRawType();

    public abstract ValueType2 getOwnerType();

    public abstract boolean isPrimitive();

    public abstract boolean isAssignableFrom(Class<?> param);

    public abstract boolean isArray();

    public abstract boolean isInterface();

    public abstract boolean isAbstract();

    public abstract boolean isFinal();

    public abstract boolean isStatic();

    public abstract boolean isNullable();

    public abstract boolean isSealed();

    public abstract boolean isSynthetic();

    public abstract boolean isVolatile();

    public abstract boolean isAnnotation();

    public boolean hasOwner() {
        // True exactly when getOwnerType returns non-null, so it follows whatever the subclass
        // reports.
        return getOwnerType() != null;
    }

    public abstract boolean isEnum();

}
