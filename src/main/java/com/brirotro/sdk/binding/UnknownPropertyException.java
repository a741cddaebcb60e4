package com.brirotro.sdk.binding;

import com.brirotro.sdk.core.TypeDescriptor;
import com.brirotro.sdk.core.ConfigContext;
import com.brirotro.sdk.serial.BindingException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Exception type used to indicate a case where a property is not known or found.
 */
public abstract class UnknownPropertyException extends BindingException
{
    /**
     * Maximum limit for generated description of known properties. To protect
     * against unmanageable (too long) messages, if maximum length gets
     * exceeded, stop adding names and mark the description as truncated.
     */
    public static final int MAX_DESCRIPTION_LENGTH = 1000;

    /**
     * Class that was being constructed or parsed
     */
    public final Class<?> beanClass;

    public final String propertyName;

    /**
     * Collection of names of known properties
     */
    public final Collection<Object> knownProperties;

    /**
     * Description of known properties; cached after being lazily constructed
     * (if needed)
     */
    public transient String cachedDescription;

    @Deprecated // use variant with ConfigContext
    public UnknownPropertyException(String message, TypeDescriptor type,
            Class<?> valueClass, String propertyName, Collection<Object> knownProps) {
        // Delegates with a null context.
        this(null, message, type, valueClass, propertyName, knownProps);
    }

    public UnknownPropertyException(ConfigContext context, String message, TypeDescriptor type,
            Class<?> valueClass, String propertyName, Collection<Object> knownProps) {
        super(context, message, type);
        beanClass = valueClass;
        this.propertyName = propertyName;
        knownProperties = knownProps;
    }

    /**
     * Returns an unmodifiable view of the known property names, or null if
     * none were given.
     */
    public Collection<Object> getKnownProperties()
    {
        // Null stays null rather than becoming an empty collection.
        if (knownProperties == null) {
            return null;
        }
        return Collections.unmodifiableCollection(knownProperties);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class<?> getBeanClass() { return beanClass; }

    @Override
    public String describeProperties()
    {
        // Built once and cached. Later changes to knownProperties are not reflected. With no known
        // properties this returns null on every call.
        if ((cachedDescription == null) && (knownProperties != null)) {
            final StringBuilder sb = new StringBuilder(100);
            final int count = knownProperties.size();
            // A count of 0 takes the plural branch and gives " (0 known properties: ])".
            if (count == 1) {
                sb.append(" (one known property: \"");
                sb.append(knownProperties.iterator().next());
                sb.append('\"');
            } else {
                sb.append(" (").append(count).append(" known properties: ");
                final Iterator<Object> it = knownProperties.iterator();
                while (it.hasNext()) {
                    sb.append('\"');
                    sb.append(it.next());
                    sb.append('\"');
                    // stop once the description gets too long
                    if (sb.length() > MAX_DESCRIPTION_LENGTH) {
                        sb.append(" [truncated]");
                        break;
                    }
                    if (it.hasNext()) {
                        sb.append(", ");
                    }
                }
            }
            // Closes both branches, e.g. " (2 known properties: "a", "b"])".
            sb.append("])");
            cachedDescription = sb.toString();
        }
        return cachedDescription;
    }
}
