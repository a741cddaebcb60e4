/*
 * Describes a property known only by declaring class, name and raw class: it has no field or
 * member, so getValue and setValue always throw IllegalArgumentException, and getType resolves the
 * stored class through the inherited typeResolver. Equality is by declaring class identity plus
 * name, and the hash code uses the name alone.
 */
package com.brirotro.sdk.introspect;

import com.brirotro.sdk.serial.JavaType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;

/**
 * Property without a backing field or accessor; its value can be
 * neither read nor written.
 */
public class VirtualProperty
		extends BeanProperty
		implements Serializable
{
	public static final long serialVersionUID = 1L;

	public final Class<?> declaringClass;
	public final Class<?> propertyType;
	public final String name;

	/**
	 * @param clazz Class that declares this property
	 * @param name Logical name of this property
	 * @param type Full type of the property
	 */
	public VirtualProperty(JavaTypeResolver typeResolver, Class<?> clazz, String name, Class<?> type)
	{
		// Passes null as the second argument, matching getField and getMember, which both return
		// null.
		super(typeResolver, null);
		declaringClass = clazz;
		propertyType = type;
		this.name = name;
	}

	/*
    /**********************************************************************
    /* Extended MemberDescriptor API
    /**********************************************************************
     */

	@Override
	public MemberDescriptor withAnnotations(AnnotationMap anns) {
		// Annotations are dropped: the same instance comes back unchanged, so none can be attached
		// this way.
		return this;
	}

	/*
    /**********************************************************************
    /* Override of generic BeanProperty API
    /**********************************************************************
     */

	public int getPropertyIndex() { return 0; }

	@Override
	public Class<?> getDeclaringClass() {
		return declaringClass;
	}

	@Override
	public Field getField() { return null; }

	@Override
	public Member getMember() { return null; }

	@Override
	public Object getValue(Object bean) throws IllegalArgumentException {
		// The name appears in the message so a failed read points to the exact virtual property;
		// the bean argument is never inspected.
		throw new IllegalArgumentException("Can not get virtual property '"+name+"'");
	}

	@Override
	public void setValue(Object bean, Object value) throws IllegalArgumentException {
		throw new IllegalArgumentException("Can not set virtual property '"+name+"'");
	}

	@Override
	public int getOrdinal() { return 0; }

	@Override
	public String getName() { return name; }

	@Override
	public Class<?> getRawType() {
		return propertyType;
	}

	@Override
	public JavaType getType() {
		// Resolved again on each call rather than cached, so the result follows whatever the
		// resolver returns at that time.
		return typeResolver.resolveJavaType(propertyType);
	}

	public String describe() {
		return getDeclaringClass().getName()+"#"+getName();
	}

	/*
    /**********************************************************************
    /* Standard methods
    /**********************************************************************
     */

	@Override public String toString() { return "[field "+describe()+"]"; }
	/**
	 * Hashing on the name alone stays consistent with equals, which also requires equal names;
	 * same-named properties of different classes share a hash but are not equal.
	 */
	@Override public int hashCode() { return name.hashCode(); }

	@Override
	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (o == null) return false;
		// Requires an exact class match, so a subclass instance never equals a VirtualProperty,
		// even with the same class and name.
		if (o.getClass() != getClass()) return false;
		VirtualProperty other = (VirtualProperty) o;
		// Declaring classes are compared by identity, names by value.
		return (other.declaringClass == declaringClass) && other.name.equals(name);
	}
}
