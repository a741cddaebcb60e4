/*
 * Binding exception that records the rejected value and a Class next to the message, so handlers
 * can read both back through getValue and getValueType. The two deprecated constructors give the
 * superclass a null context. The ConfigContext constructor and the create factory pass the
 * caller's context on.
 */
package com.brirotro.sdk.binding;

import com.brirotro.sdk.core.TypeDescriptor;
import com.brirotro.sdk.core.ConfigContext;
import com.brirotro.sdk.serial.BindingException;

/**
 * Exception type used to indicate that a property has an invalid value.
 */
public class InvalidValueException extends BindingException
{
    public static final long SERIAL_VERSION = 1L;

    public final Object value;

    public final Class<?> valueType;

    @Deprecated // use version with ConfigContext argument
    public InvalidValueException(String message, Object value, Class<?> valueType) {
        // No context is available in this constructor, so the superclass gets null, and any code
        // that reads the context from this exception must allow for that.
        super(null, message);
        this.value = value;
        this.valueType = valueType;
    }

    @Deprecated // use version with ConfigContext argument
    public InvalidValueException(String message, TypeDescriptor type, Object value, Class<?> valueType) {
        super(null, message, type);
        this.value = value;
        this.valueType = valueType;
    }

    public InvalidValueException(ConfigContext context,
            String message, Object value, Class<?> valueType)
    {
        super(context, message);
        this.value = value;
        this.valueType = valueType;
    }

    public static InvalidValueException create(ConfigContext context, String message,
            Object value, Class<?> valueType) {
        return new InvalidValueException(context, message, value, valueType);
    }

    public Class<?> getValueType() { return valueType; }

    public Object getValue() { return value; }
}
