/*
 * Reads a bean written as a JSON array: the element at position i is assigned through
 * properties[i], and a null slot means that element is skipped. deserialize is the entry point.
 * Input that does not start an array goes to the error in deserializeFromNonArray; otherwise
 * arrayPropertiesEnabled chooses between deserializeArray and a simpler in-line loop.
 * deserializeArray switches to deserializeWithFallback when nonStandardCreation is set, and that
 * method may use a delegate deserializer or a property-based creator. Results of deserialize and
 * deserializeInto pass through runFinalizer, whose return value replaces the bean.
 */
package com.brirotro.sdk.deser;

import java.io.IOException;
import java.util.HashSet;

import com.brirotro.sdk.deserialize.BaseBeanDeserializer;
import com.brirotro.sdk.deserialize.SettableProperty;
import com.brirotro.sdk.introspect.AnnotatedMethod;
import com.brirotro.sdk.json.ConfigContext;
import com.brirotro.sdk.json.JsonToken;
import com.brirotro.sdk.serial.BindingException;
import com.brirotro.sdk.serial.ObjectReader;
import com.brirotro.sdk.serial.ValueDeserializer;
import com.brirotro.sdk.transform.NameTransformer;

public class ArrayBeanDeserializer
        extends BaseBeanDeserializer {
    public static final long serialVersionUID = 1L;

    /**
     * Deserializer the base state is copied from; the with... methods derive new delegates from
     * it, and findDeserializer forwards to it.
     */
    public final BaseBeanDeserializer delegate;

    /**
     * Properties in the order of the array elements.
     */
    public final SettableProperty[] properties;

    /**
     * Method invoked reflectively on each finished bean by runFinalizer; its return value is what
     * deserialize and deserializeInto hand back.
     */
    public final AnnotatedMethod finalizer;

    public ArrayBeanDeserializer(BaseBeanDeserializer delegate,
                                 SettableProperty[] properties, AnnotatedMethod finalizer) {
        super(delegate);
        this.delegate = delegate;
        this.properties = properties;
        this.finalizer = finalizer;
    }

    /**
     * Always ends by throwing, with a message naming the bean type and the current token; it never
     * returns a value.
     */
    public Object deserializeFromNonArray(ConfigContext p, ObjectReader ctxt)
            throws IOException {
        throw ctxt.mappingException(
                "Can not deserialize a POJO (of type %s) from non-Array representation "
                        + "(token: %s): type/property designed to be serialized as JSON Array",
                valueType.getRawClass().getName(), p.getCurrentToken());
    }

    /**
     * Instantiates with the default creator, injects values, then sets properties by position,
     * skipping those not visible in the active view when views are in use. With 2 properties and
     * input [1, 2, 3], acceptExtraTokens decides whether the third value is skipped or a mapping
     * error is thrown. The finalizer is not applied here.
     */
    public Object deserializeArray(ConfigContext p, ObjectReader ctxt)
            throws IOException {
        if (nonStandardCreation) {
            return deserializeWithFallback(p, ctxt);
        }
        Object bean = instantiator.createUsingDefault(ctxt);
        if (injectables != null) {
            injectValues(ctxt, bean);
        }
        Class<?> activeView = useActiveView ? ctxt.getActiveView() : null;

        SettableProperty[] props = properties;
        int i = 0;
        final int propCount = props.length;

        for (; p.nextToken() != JsonToken.END_ARRAY; ++i) {
            if (i == propCount) { // no more props?
                if (!acceptExtraTokens) {
                    throw ctxt.mappingException("Unexpected JSON values; expected at most %d properties (in JSON Array)",
                            propCount);
                }
                // skip the remaining values
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    p.skipChildren();
                }
                return bean;
            }
            // Ok, let's get the prop
            SettableProperty prop = props[i];
            if (prop == null) {
                p.skipChildren();
                continue;
            }
            if (activeView != null && !prop.visibleInView(activeView)) {
                p.skipChildren();
                continue;
            }
            // A failure is wrapped with the property name by wrapAndThrowProperty; if that call
            // returns, the loop goes on with the bean unchanged.
            try {
                bean = prop.deserializeSetAndReturn(p, ctxt, bean);
            } catch (Exception e) {
                wrapAndThrowProperty(e, bean, prop.getName(), ctxt);
            }
        }
        return bean;
    }


    /**
     * Creates the value through the delegate deserializer or the property-based creator.
     */
    public Object deserializeWithFallback(ConfigContext p, ObjectReader ctxt)
            throws IOException {
        // Tried in order: delegate deserializer, then property-based creator, then an error whose
        // message depends on whether the type is abstract.
        if (delegateDeserializer != null) {
            return instantiator.createUsingDelegate(ctxt, delegateDeserializer.deserialize(p, ctxt));
        }
        if (propertyBasedCreator != null) {
            return deserializeUsingCreator(p, ctxt);
        }
        if (valueType.isAbstract()) {
            throw BindingException.from(p,
                    "Can not instantiate abstract type " + valueType
                            + " (need to add/enable type information?)");
        }
        throw BindingException.from(p,
                "No suitable constructor found for type " + valueType
                        + ": can not instantiate from JSON object (need to add/enable type information?)");
    }

    @Override
    public ArrayBeanDeserializer asArrayDeserializer() {
        return this;
    }


    /**
     * Invokes the finalizer with no arguments (the null argument array counts as none) and returns
     * its result. Any failure goes to wrapInstantiationProblem, and null is returned if that call
     * does not throw.
     */
    public final Object runFinalizer(ObjectReader ctxt, Object bean)
            throws IOException {
        try {
            return finalizer.getMethod().invoke(bean, null);
        } catch (Exception e) {
            wrapInstantiationProblem(e, ctxt);
            return null;
        }
    }

    /**
     * Both with... methods keep the property order and finalizer and only swap in a reconfigured
     * delegate.
     */
    @Override
    public ArrayBeanDeserializer withIgnorableProperties(HashSet<String> ignorableProps) {
        return new ArrayBeanDeserializer(delegate.withIgnorableProperties(ignorableProps), properties, finalizer);
    }

    @Override
    public ArrayBeanDeserializer withFilter(ObjectIdReader filterId) {
        return new ArrayBeanDeserializer(delegate.withFilter(filterId),
                properties, finalizer);
    }

    /**
     * Buffers values for creator parameters until the bean can be built, then sets the rest directly.
     */
    @Override
    public final Object deserializeUsingCreator(ConfigContext p, ObjectReader ctxt)
            throws IOException {
        PropertyBasedCreator creator = propertyBasedCreator;
        PropertyValueBuffer buffer = creator.startBuilding(p, ctxt, objectIdReader);
        SettableProperty[] props = properties;
        final int propCount = props.length;
        int i = 0;
        Object bean = null;

        for (; p.nextToken() != JsonToken.END_ARRAY; ++i) {
            // Positions past the end of properties are treated like null slots, so extra elements
            // are skipped here without the acceptExtraTokens check.
            SettableProperty prop = (i < propCount) ? props[i] : null;
            if (prop == null) {
                p.skipChildren();
            } else if (bean != null) {
                try {
                    bean = prop.deserializeSetAndReturn(p, ctxt, bean);
                } catch (Exception e) {
                    wrapAndThrowProperty(e, bean, prop.getName(), ctxt);
                }
            } else {
                // Example with properties [a, b, c], where a and b are creator parameters: for [1,
                // 2, 3], 1 is assigned to a; if assigning 2 to b completes the parameters, the
                // bean is built and 3 is then set directly on it. A non-creator value met before
                // the build is buffered unless readIdProperty takes it as the object id.
                final String propName = prop.getName();
                SettableProperty creatorProp = creator.findCreatorProperty(propName);
                if (creatorProp != null) {
                    // last creator parameter assigned: build the bean
                    if (buffer.assignParameter(creatorProp, creatorProp.deserialize(p, ctxt))) {
                        try {
                            bean = creator.build(ctxt, buffer);
                        } catch (Exception e) {
                            wrapAndThrowProperty(e, valueType.getRawClass(), propName, ctxt);
                            // If the wrapped build failure returns, bean stays null and later
                            // elements keep going through the buffer.
                            continue;
                        }
                        // The built object must have exactly the nominal class; a subclass is
                        // rejected.
                        if (bean.getClass() != valueType.getRawClass()) {
                            throw ctxt.mappingException("Can not support implicit polymorphic deserialization for POJOs-as-Arrays style: nominal type %s, actual type %s",
                                    valueType.getRawClass().getName(), bean.getClass().getName());
                        }
                    }
                } else if (!buffer.readIdProperty(propName)) {
                    buffer.bufferProperty(prop, prop.deserialize(p, ctxt));
                }
            }
        }
        try {
            // If the array ended before the bean was built, the creator is built from whatever was
            // buffered, leaving missing creator parameters to the creator.
            return bean == null ? creator.build(ctxt, buffer) : bean;
        } catch (Exception e) {
            wrapInstantiationProblem(e, ctxt);
            return null;
        }
    }

    @Override
    public Object deserializeFromOther(ConfigContext p, ObjectReader ctxt)
            throws IOException {
        return deserializeFromNonArray(p, ctxt);
    }

    @Override
    public Object deserialize(ConfigContext p, ObjectReader ctxt)
            throws IOException {
        if (!p.isStartArrayToken()) {
            return runFinalizer(ctxt, deserializeFromNonArray(p, ctxt));
        }

        if (!arrayPropertiesEnabled) {
            return runFinalizer(ctxt, deserializeArray(p, ctxt));
        }
        // With arrayPropertiesEnabled set, this loop creates the bean with the default creator and
        // sets properties by position. Unlike deserializeArray, it does no value injection, no
        // active-view filtering and no fallback creation.
        Object bean = instantiator.createUsingDefault(ctxt);
        SettableProperty[] props = properties;
        int i = 0;
        final int propCount = props.length;

        for (; p.nextToken() != JsonToken.END_ARRAY; ++i) {
            if (i == propCount) { // no more props?
                if (!acceptExtraTokens) {
                    throw ctxt.mappingException("Unexpected JSON values; expected at most %d properties (in JSON Array)",
                            propCount);
                }
                // skip the remaining values
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    p.skipChildren();
                }
                return runFinalizer(ctxt, bean);
            }
            SettableProperty prop = props[i];
            if (prop == null) {
                p.skipChildren();
                continue;
            }
            try {
                bean = prop.deserializeSetAndReturn(p, ctxt, bean);
            } catch (Exception e) {
                wrapAndThrowProperty(e, bean, prop.getName(), ctxt);
            }
        }
        return runFinalizer(ctxt, bean);
    }

    /**
     * Fills a bean the caller already created. Values are injected first, then properties are set
     * by position with the same extra-element rule, and the finalizer's result is returned instead
     * of the passed bean.
     */
    @Override
    public Object deserializeInto(ConfigContext p, ObjectReader ctxt,
                                  Object bean)
            throws IOException {
        if (injectables != null) {
            injectValues(ctxt, bean);
        }
        SettableProperty[] props = properties;
        int i = 0;
        final int propCount = props.length;

        for (; p.nextToken() != JsonToken.END_ARRAY; ++i) {
            if (i == propCount) { // no more props?
                if (!acceptExtraTokens) {
                    throw ctxt.mappingException("Unexpected JSON values; expected at most %d properties (in JSON Array)",
                            propCount);
                }
                // skip the remaining values
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    p.skipChildren();
                }
                return runFinalizer(ctxt, bean);
            }
            SettableProperty prop = props[i];
            if (prop == null) {
                p.skipChildren();
                continue;
            }
            try {
                bean = prop.deserializeSetAndReturn(p, ctxt, bean);
            } catch (Exception e) {
                wrapAndThrowProperty(e, bean, prop.getName(), ctxt);
            }
        }
        return runFinalizer(ctxt, bean);
    }

    @Override
    public ValueDeserializer<Object> findDeserializer(NameTransformer propName) {
        return delegate.findDeserializer(propName);
    }
}
