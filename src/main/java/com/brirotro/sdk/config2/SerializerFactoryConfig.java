package com.brirotro.sdk.config2;

import com.brirotro.sdk.serializer.BeanSerializerModifier;
import com.brirotro.sdk.d4.SerializerModule;
import com.brirotro.sdk.util.ArrayBuilders;
import com.brirotro.sdk.util.ArrayIterable;

import java.io.Serializable;

/**
 * Class that contains configuration information from modules;
 * mostly in how configurations "stacked" (based on registration
 * order)
 */
public final class SerializerFactoryConfig
    implements Serializable
{
    public final static long SERIAL_VERSION = 1L;

    /**
     * These shared empty arrays stand in for null, so the array fields are never null.
     */
    public final static SerializerModule[] NO_SERIALIZERS = new SerializerModule[0];

    public final static BeanSerializerModifier[] NO_MODIFIERS = new BeanSerializerModifier[0];

    /**
     * Additional serializers.
     */
    public final SerializerModule[] _additionalSerializers;

    /**
     * Additional key serializers.
     */
    public final SerializerModule[] _additionalKeySerializers;

    /**
     * Optional modifiers that may change default bean serializer
     * construction functionality
     */
    public final BeanSerializerModifier[] _modifiers;

    public SerializerFactoryConfig() {
        this(null, null, null);
    }

    public SerializerFactoryConfig(SerializerModule[] allAdditionalSerializers,
                                      SerializerModule[] allAdditionalKeySerializers,
                                      BeanSerializerModifier[] modifiers)
    {
        // A null argument becomes an empty array, so the length checks and the iterables need no
        // null tests.
        _additionalSerializers = allAdditionalSerializers == null ?
            NO_SERIALIZERS : allAdditionalSerializers;
        _additionalKeySerializers = allAdditionalKeySerializers == null ?
            NO_SERIALIZERS : allAdditionalKeySerializers;
        
        _modifiers = modifiers == null ? NO_MODIFIERS : modifiers;
    }

    public boolean hasSerializers() {
        return _additionalSerializers.length > 0;
    }

    public boolean hasSerializerModifiers() {
        return _modifiers.length > 0;
    }

    public boolean hasKeySerializers() {
        return _additionalKeySerializers.length > 0;
    }

    /**
     * Iteration follows array order, as stored.
     */
    public Iterable<SerializerModule> getKeySerializers() {
        return new ArrayIterable<SerializerModule>(_additionalKeySerializers);
    }

    public Iterable<BeanSerializerModifier> getSerializerModifiers() {
        return new ArrayIterable<BeanSerializerModifier>(_modifiers);
    }

    public Iterable<SerializerModule> getSerializers() {
        return new ArrayIterable<SerializerModule>(_additionalSerializers);
    }

    /*
    /**********************************************************
    /* Factory methods for modifying and constructing instances
    /**********************************************************
     */

    /**
     * Method for creating an instance that will consider specified
     * key serializers after any other additional key serializers that are
     * currently configured.
     * 
     * @param additional Additional key serializers to register
     * 
     * @return Newly configured instance
     */
    public SerializerFactoryConfig withAdditionalKeySerializers(SerializerModule additional)
    {
        // A null argument is rejected with IllegalArgumentException. The result is a new instance
        // that shares the other two arrays with this one, and this instance is left unchanged.
        if (additional == null) throw new IllegalArgumentException("Can not pass null Serializers");
        SerializerModule[] s = ArrayBuilders.insertNoDup(_additionalKeySerializers, additional);
        return new SerializerFactoryConfig(_additionalSerializers, s, _modifiers);
    }

    /**
     * Method for creating an instance that will consider specified
     * Serializers after any other additional serializers that are
     * currently configured.
     * 
     * @param additional Additional serializers to register
     * 
     * @return Newly configured instance
     */
    public SerializerFactoryConfig withAdditionalSerializers(SerializerModule additional)
    {
        // A null argument is rejected with IllegalArgumentException. The key serializer and
        // modifier arrays are passed unchanged to the new instance.
        if (additional == null) throw new IllegalArgumentException("Can not pass null Serializers");
        SerializerModule[] s = ArrayBuilders.insertNoDup(_additionalSerializers, additional);
        return new SerializerFactoryConfig(s, _additionalKeySerializers, _modifiers);
    }
    
    public SerializerFactoryConfig withSerializerModifier(BeanSerializerModifier modifier)
    {
        // A null argument is rejected with IllegalArgumentException. Both serializer arrays are
        // passed unchanged to the new instance.
        if (modifier == null) throw new IllegalArgumentException("Can not pass null modifier");
        BeanSerializerModifier[] s = ArrayBuilders.insertNoDup(_modifiers, modifier);
        return new SerializerFactoryConfig(_additionalSerializers, _additionalKeySerializers, s);
    }
}
